/*
 * Lets a network TV play sources it cannot fetch itself by serving them over HTTP from this
 * device. prepareForDlna returns http(s) URLs with a non-local host unchanged. Otherwise it starts
 * a ServerSocket on a free port with a daemon accept thread the first time, registers the URL and
 * MIME type in SOURCES under a short key, and returns host:port/key/name. Each connection gets its
 * own thread, which looks up the key and then either proxies an http(s) source with the TV's Range
 * header or streams the URI through the ContentResolver. The server, resolver and map are static
 * and shared by every caller.
 */
package com.dradaria.com;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Relay for URLs a TV can't fetch itself (this device's loopback, files, content): a tiny HTTP server on the LAN. */
final class LocalVideoProxyServer {
    /** The address the relay gives the TV: this device's LAN address unless a run sets another. */
    static final String KEY_RELAY_HOST = "dlna_relay_host";
    /**
     * Maps key to {url, mimeType}. Concurrent because client threads read it while prepareForDlna
     * writes.
     */
    private static final Map<String, String[]> SOURCES = new ConcurrentHashMap<>();
    private static ServerSocket server;
    private static ContentResolver resolver;

    private LocalVideoProxyServer() {
    }

    static synchronized String prepareForDlna(Context context, String url, String mimeType) {
        Uri uri = Uri.parse(url);
        // String.valueOf turns a missing scheme or host into "null", which the local test below
        // treats as local, e.g. a bare file path.
        String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.US);
        String host = String.valueOf(uri.getHost()).toLowerCase(Locale.US);
        boolean local = host.equals("null") || host.equals("localhost") || host.startsWith("127.") || host.equals("0.0.0.0") || host.contains("::1");
        if ((scheme.equals("http") || scheme.equals("https")) && !local) return url;
        // The application context's resolver outlives the caller, so client threads can still open
        // content URIs later.
        resolver = context.getApplicationContext().getContentResolver();
        try {
            if (server == null) {
                // Port 0 lets the system pick a free port. Because the method is synchronized, the
                // server is created once and reused by later calls.
                server = new ServerSocket(0);
                Thread accept = new Thread(LocalVideoProxyServer::acceptLoop, "dlna-relay");
                accept.setDaemon(true);
                accept.start();
            }
        } catch (IOException e) {
            // If the socket cannot be opened, the caller gets its original URL back.
            return url;
        }
        // The same URL always yields the same key, so registering it again overwrites its entry; a
        // hashCode of 255 gives the key "ff".
        String key = Integer.toHexString(url.hashCode());
        SOURCES.put(key, new String[]{url, mimeType});
        String name = uri.getLastPathSegment();
        String relayHost = context.getSharedPreferences(DlnaCastManager.PREFS, Context.MODE_PRIVATE).getString(KEY_RELAY_HOST, null);
        return "http://" + (relayHost != null ? relayHost : lanAddress()) + ":" + server.getLocalPort() + "/" + key + "/" + Uri.encode(name == null ? "video" : name);
    }

    private static void acceptLoop() {
        while (true) {
            try {
                // Each client gets its own thread, so one long stream does not block others; an
                // IOException from accept ends the loop.
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "dlna-relay-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers GET/HEAD /key/...: http sources are fetched with the TV's Range, others streamed whole. */
    private static void serve(Socket socket) {
        try (Socket s = socket) {
            // ISO-8859-1 maps each byte to one char, which keeps header lines byte-exact.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // "GET /ff/clip.mp4 HTTP/1.1" splits into method, path and version; a closed stream
            // yields "null", which finds no source.
            String[] request = String.valueOf(in.readLine()).split(" ");
            String range = null;
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) range = line.substring(6).trim();
            }
            // split("/", 3) on "/ff/clip.mp4" gives ["", "ff", "clip.mp4"], so path[1] is the key
            // and the name part is ignored.
            String[] path = request.length > 1 ? request[1].split("/", 3) : new String[0];
            String[] source = path.length > 1 ? SOURCES.get(path[1]) : null;
            OutputStream out = s.getOutputStream();
            if (source == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            boolean head = "HEAD".equals(request[0]);
            String type = source[1] == null ? "video/mp4" : source[1];
            StringBuilder answer = new StringBuilder();
            InputStream body;
            if (source[0].startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source[0]).openConnection();
                connection.setRequestMethod(head ? "HEAD" : "GET");
                // Passing Range on lets the TV seek; the upstream status, such as 206, and the
                // four content headers are copied back.
                if (range != null) connection.setRequestProperty("Range", range);
                int code = connection.getResponseCode();
                answer.append("HTTP/1.1 ").append(code).append(" ").append(connection.getResponseMessage()).append("\r\n");
                for (String name : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
                    String value = connection.getHeaderField(name);
                    if (value == null && name.equals("Content-Type")) value = type;
                    if (value != null) answer.append(name).append(": ").append(value).append("\r\n");
                }
                // For status 400 and above, the error body is relayed instead of failing.
                body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            } else {
                // Non-http sources always answer 200 with no Content-Length and no range support;
                // any Range header is ignored.
                answer.append("HTTP/1.1 200 OK\r\nContent-Type: ").append(type).append("\r\n");
                body = resolver.openInputStream(Uri.parse(source[0]));
            }
            // Connection: close makes the end of the body the point where the socket closes, which
            // matters when no length is sent.
            out.write(answer.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (body == null) return;
            try (InputStream stream = body) {
                byte[] buffer = new byte[64 * 1024];
                // For HEAD the loop never reads; otherwise it copies in 64 KiB chunks until read
                // returns -1.
                for (int n; !head && (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException ignored) {
            // The TV closed the connection or the source failed; the TV asks again if it wants.
        }
    }

    /** This device's first IPv4 address on a network; the loopback one when it has none. */
    private static String lanAddress() {
        // Interfaces are taken in the order the system lists them; the first IPv4 address on an
        // up, non-loopback interface wins.
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!face.isUp() || face.isLoopback()) continue;
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) return address.getHostAddress();
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Falls back to loopback below.
        }
        return "127.0.0.1";
    }
}
