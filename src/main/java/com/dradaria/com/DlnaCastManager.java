/*
 * Discovery runs on a background thread. It starts a second thread that probes the configured TV
 * address, runs an SSDP search meanwhile, then joins the probe. Next it reads each announced
 * description URL and merges all renderers, keyed by control URL. cast sends SetAVTransportURI and
 * then Play on its own thread. Both operations post their single result to the main thread.
 */
package com.dradaria.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds UPnP MediaRenderers (SSDP and a direct probe of the TV address) and casts by AVTransport. */
final class DlnaCastManager {
    /** Prefs file and key of the TV address ("host" or "host:port"); unset means the caller's address. */
    static final String PREFS = "dlna";
    static final String KEY_TV_ADDRESS = "dlna_tv_address";
    /** Where the SSDP search goes: the UPnP multicast group unless a run points it elsewhere. */
    static final String KEY_SSDP_ADDRESS = "dlna_ssdp_address";
    private static final String SSDP_GROUP = "239.255.255.250:1900";
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    /**
     * Ports tried in this order when the TV address names no port.
     */
    private static final int[] PORTS = {9197, 49152, 49153, 52323, 1400, 8080};
    private static final String[] PATHS = {"/dmr", "/description.xml", "/dmr.xml", "/rootDesc.xml", "/DeviceDescription.xml"};
    /**
     * Total listening time for SSDP answers, across all replies.
     */
    private static final int SEARCH_MS = 1500;
    /**
     * Case-insensitive, multiline match on the LOCATION header, taking its first non-space token.
     */
    private static final Pattern LOCATION = Pattern.compile("(?im)^location:\\s*(\\S+)");

    private DlnaCastManager() {
    }

    interface DiscoveryCallback {
        void onResult(List<DlnaDevice> devices, String error);
    }

    interface CastCallback {
        void onResult(String error);
    }

    /**
     * controlUrl serves as the device's identity in the discovery maps.
     */
    static final class DlnaDevice {
        final String name;
        final String model;
        final String host;
        final String controlUrl;
        final String serviceType;

        DlnaDevice(String name, String model, String host, String controlUrl, String serviceType) {
            this.name = name;
            this.model = model;
            this.host = host;
            this.controlUrl = controlUrl;
            this.serviceType = serviceType;
        }

        String title() {
            return name.isEmpty() ? "TV " + host : name;
        }

        String subtitle() {
            return model.isEmpty() ? host : model + " · " + host;
        }
    }

    /** A TV's own refusal: an HTTP error answer, with its SOAP errorDescription when it sent one. */
    private static final class Refused extends IOException {
        Refused(String message) {
            super(message);
        }
    }

    static void discoverDevices(Context context, String preferredIp, DiscoveryCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A saved address overrides the caller's. With neither, this is null and probe returns at
        // once.
        String address = prefs.getString(KEY_TV_ADDRESS, preferredIp);
        String ssdp = prefs.getString(KEY_SSDP_ADDRESS, SSDP_GROUP);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // Written only by the probe thread; it is read after join(), which makes those writes
            // visible here.
            Map<String, DlnaDevice> probed = new LinkedHashMap<>();
            Thread probe = new Thread(() -> probe(address, probed));
            probe.start();
            List<String> locations = new ArrayList<>();
            String error = null;
            try {
                search(ssdp, locations);
            } catch (IOException e) {
                // An SSDP failure only matters if nothing at all is found; see the message choice
                // below.
                error = "Não deu para procurar TVs na rede: " + e.getMessage();
            }
            try {
                probe.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Probed devices come first. An SSDP device with the same control URL replaces its
            // entry but keeps its position.
            Map<String, DlnaDevice> found = new LinkedHashMap<>(probed);
            for (String location : locations) {
                try {
                    DlnaDevice device = describe(location);
                    if (device != null) found.put(device.controlUrl, device);
                } catch (IOException ignored) {
                    // Not a renderer we can read; the others still count.
                }
            }
            List<DlnaDevice> devices = new ArrayList<>(found.values());
            // A search error is reported only with an empty list; any found device suppresses it.
            String message = devices.isEmpty() ? error : null;
            main.post(() -> callback.onResult(devices, message));
        }, "dlna-discovery").start();
    }

    static void cast(DlnaDevice device, String url, String mimeType, String title, String imageUrl, CastCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String error = null;
            try {
                // No MIME type becomes the "*" wildcard in protocolInfo.
                String mime = mimeType == null || mimeType.isEmpty() ? "*" : mimeType;
                String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                        + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                        + "<dc:title>" + escape(title) + "</dc:title><upnp:class>object.item.videoItem</upnp:class>"
                        + (imageUrl == null || imageUrl.isEmpty() ? "" : "<upnp:albumArtURI>" + escape(imageUrl) + "</upnp:albumArtURI>")
                        + "<res protocolInfo=\"http-get:*:" + escape(mime) + ":*\">" + escape(url) + "</res></item></DIDL-Lite>";
                // The DIDL document is escaped again because it travels as text inside
                // CurrentURIMetaData.
                soap(device, "SetAVTransportURI", "<CurrentURI>" + escape(url) + "</CurrentURI><CurrentURIMetaData>" + escape(didl) + "</CurrentURIMetaData>");
                // Reached only if SetAVTransportURI succeeded, because a failure throws past it.
                soap(device, "Play", "<Speed>1</Speed>");
            } catch (Refused e) {
                error = "A TV recusou o vídeo: " + e.getMessage();
            } catch (IOException e) {
                error = "Sem resposta da TV: " + e.getMessage();
            }
            String result = error;
            main.post(() -> callback.onResult(result));
        }, "dlna-cast").start();
    }

    /** SSDP M-SEARCH for renderers; collects the LOCATION of every answer within SEARCH_MS. */
    private static void search(String ssdp, List<String> locations) throws IOException {
        int colon = ssdp.lastIndexOf(':');
        byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + ssdp + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                + RENDERER + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(ssdp.substring(0, colon)), Integer.parseInt(ssdp.substring(colon + 1))));
            // Each receive waits only for the time left, so the whole search ends within
            // SEARCH_MS.
            long end = System.currentTimeMillis() + SEARCH_MS;
            byte[] buffer = new byte[4096];
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                socket.setSoTimeout((int) left);
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // A timeout means the deadline has passed, so listening stops.
                    break;
                }
                Matcher m = LOCATION.matcher(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
                // A device can answer several times; each location is kept once.
                if (m.find() && !locations.contains(m.group(1))) locations.add(m.group(1));
            }
        }
    }

    /** Tries the usual description URLs of the address (only its own port when it names one). */
    private static void probe(String address, Map<String, DlnaDevice> found) {
        if (address == null || address.trim().isEmpty()) return;
        // The port is used only if it is 1–5 digits, e.g. "tv:8080" tries just 8080, while
        // "tv:abc" falls back to PORTS.
        String[] parts = address.trim().split(":");
        int[] ports = parts.length > 1 && parts[1].matches("\\d{1,5}") ? new int[]{Integer.parseInt(parts[1])} : PORTS;
        for (int port : ports) {
            for (String path : PATHS) {
                try {
                    DlnaDevice device = describe("http://" + parts[0] + ":" + port + path);
                    // A description without AVTransport: the next path is tried.
                    if (device == null) continue;
                    found.put(device.controlUrl, device);
                    // The first renderer found ends the probe.
                    return;
                } catch (ConnectException e) {
                    // Refused connection: the port is closed, so its remaining paths are skipped
                    // and the next port is tried.
                    break;
                } catch (SocketTimeoutException e) {
                    // A timeout suggests the host is unreachable, so the whole probe stops instead
                    // of waiting on every port.
                    return;
                } catch (IOException e) {
                    // No description at this path.
                }
            }
        }
    }

    /** The renderer at a device description URL, or null when it has no AVTransport service. */
    private static DlnaDevice describe(String location) throws IOException {
        String xml = http(location, null, null);
        // Services are scanned in document order; the first AVTransport service wins.
        Matcher service = Pattern.compile("(?s)<service>(.*?)</service>").matcher(xml);
        while (service.find()) {
            String type = tag(service.group(1), "serviceType");
            if (!type.contains(":service:AVTransport:")) continue;
            String base = tag(xml, "URLBase");
            // controlURL is resolved against URLBase when present, otherwise against the
            // description URL. For example, "/ctl" becomes a path on the description's host.
            URL control = new URL(new URL(base.isEmpty() ? location : base), tag(service.group(1), "controlURL"));
            String model = (tag(xml, "manufacturer") + " " + tag(xml, "modelName")).trim();
            return new DlnaDevice(tag(xml, "friendlyName"), model, new URL(location).getHost(), control.toString(), type);
        }
        return null;
    }

    private static void soap(DlnaDevice device, String action, String arguments) throws IOException {
        // The SOAPACTION header is "serviceType#action", and InstanceID 0 addresses the renderer's
        // default transport instance.
        http(device.controlUrl, device.serviceType + "#" + action, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + device.serviceType + "\"><InstanceID>0</InstanceID>" + arguments
                + "</u:" + action + "></s:Body></s:Envelope>");
    }

    /** GET, or a SOAP POST when body is set; an answer of 300 or more throws Refused. */
    private static String http(String url, String soapAction, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Short connect timeout, so dead ports fail fast during probing; the longer read timeout
        // gives slow TVs time to answer.
        connection.setConnectTimeout(1000);
        connection.setReadTimeout(8000);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                connection.setRequestProperty("SOAPACTION", "\"" + soapAction + "\"");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // For an error status the error stream is read, so the SOAP fault's description can be
            // reported.
            InputStream in = code < 300 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
                in.close();
            }
            String answer = text.toString("UTF-8");
            if (code >= 300) {
                String description = tag(answer, "errorDescription");
                // Prefers the TV's errorDescription; otherwise reports the status, e.g. "HTTP
                // 500".
                throw new Refused(description.isEmpty() ? "HTTP " + code : description);
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private static String tag(String xml, String name) {
        // Allows a namespace prefix and attributes on the tag; the non-greedy body takes the first
        // element only.
        Matcher m = Pattern.compile("(?s)<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">").matcher(xml);
        // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return m.find() ? m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : "";
    }

    private static String escape(String value) {
        // "&" is escaped first, so the entities added afterwards aren't escaped twice. Single
        // quotes are left as they are.
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
