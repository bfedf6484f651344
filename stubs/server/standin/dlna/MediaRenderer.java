// Stand-in for a TV's DLNA MediaRenderer, written for local runs and tests; not a real product.
// Serves a UPnP device description and an AVTransport control URL over HTTP on 127.0.0.1. Like a TV,
// it fetches the URI it is given and refuses (SOAP fault 716) one it can't read; it records the URI,
// its DIDL-Lite metadata and whether Play was called. Start: java standin.dlna.MediaRenderer [port].
package standin.dlna;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaRenderer {
    private static final String SERVICE = "urn:schemas-upnp-org:service:AVTransport:1";
    private final HttpServer server;
    private volatile String uri;
    private volatile String metadata;
    private volatile boolean playing;

    private MediaRenderer(HttpServer server) {
        this.server = server;
    }

    public static MediaRenderer start(int port) throws IOException {
        MediaRenderer renderer = new MediaRenderer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        // The description names an SCPD document and an event subscription URL, but this stub
        // creates no handler for either, so requests to them get a 404 from the JDK server. A real
        // renderer serves its service description there and accepts event subscriptions.
        renderer.server.createContext("/description.xml", ex -> renderer.send(ex, 200, "<?xml version=\"1.0\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>TV da Sala</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer><modelName>Renderer 1</modelName><UDN>uuid:standin-renderer</UDN>"
                + "<serviceList><service><serviceType>" + SERVICE + "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<controlURL>/upnp/control/AVTransport</controlURL><eventSubURL>/upnp/event/AVTransport</eventSubURL>"
                + "<SCPDURL>/AVTransport.xml</SCPDURL></service></serviceList></device></root>"));
        renderer.server.createContext("/upnp/control/AVTransport", renderer::control);
        renderer.server.start();
        return renderer;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Renderer at http://" + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).address() + "/description.xml");
    }

    /** "127.0.0.1:port", the form of the app's TV address setting. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String uri() {
        return uri;
    }

    public String metadata() {
        return metadata;
    }

    public boolean playing() {
        return playing;
    }

    public void stop() {
        server.stop(0);
    }

    private void control(HttpExchange ex) throws IOException {
        String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION")).replaceAll(".*#|\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (action.equals("SetAVTransportURI")) {
            String next = arg(body, "CurrentURI");
            if (!readable(next)) {
                fault(ex, 716, "Resource not found");
                return;
            }
            uri = next;
            metadata = arg(body, "CurrentURIMetaData");
            playing = false;
        } else if (action.equals("Play")) {
            if (uri == null) {
                fault(ex, 701, "Transition not available");
                return;
            }
            playing = true;
        } else {
            // Only SetAVTransportURI and Play are handled; every other action gets fault 401 here.
            // A real AVTransport service also answers required actions such as Stop, Seek,
            // GetTransportInfo and GetPositionInfo.
            fault(ex, 401, "Invalid Action");
            return;
        }
        send(ex, 200, envelope("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\"/>"));
    }

    /** Reads the first bytes of the media as a TV does before it accepts it. */
    private static boolean readable(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(5000);
            c.setRequestProperty("Range", "bytes=0-1023");
            int code = c.getResponseCode();
            if (code < 300) c.getInputStream().readNBytes(1024);
            c.disconnect();
            return code < 300;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("(?s)<" + name + ">(.*?)</" + name + ">").matcher(body);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : "";
    }

    private void fault(HttpExchange ex, int code, String description) throws IOException {
        send(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
                + description + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + content + "</s:Body></s:Envelope>";
    }

    private void send(HttpExchange ex, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
