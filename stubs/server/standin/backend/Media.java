// Stand-in for the app's backend (media part), written for local runs and tests; not the real service.
// Generates deterministic PNGs and MP4-shaped bodies from their names; serves bytes with Range support.
package standin.backend;

import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.regex.*;

final class Media {
    static final int VIDEO_BYTES = 320 * 1024;
    private static final Pattern RANGE = Pattern.compile("\\s*bytes=\\s*(\\d*)\\s*-\\s*(\\d*)\\s*");

    private Media() {
    }

    /** A vertical gradient PNG: poster 120x180, avatar 64x64, else 160x90; colour from the name's hash. */
    static byte[] png(String name) throws IOException {
        int w = name.startsWith("poster") ? 120 : name.startsWith("avatar") ? 64 : 160;
        int h = name.startsWith("poster") ? 180 : name.startsWith("avatar") ? 64 : 90, seed = name.hashCode();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            int k = 255 - y * 128 / h, rgb = (40 + (seed & 0x7f)) * k / 255 << 16 | (40 + (seed >> 7 & 0x7f)) * k / 255 << 8 | (40 + (seed >> 14 & 0x7f)) * k / 255;
            for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** An ISO-BMFF shaped body: an ftyp box, then an mdat box of xorshift noise seeded by the name. */
    static byte[] video(String name) {
        byte[] d = new byte[VIDEO_BYTES];
        int mdat = VIDEO_BYTES - 24, x = name.hashCode() | 1;
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
            (byte) (mdat >>> 24), (byte) (mdat >>> 16), (byte) (mdat >>> 8), (byte) mdat, 'm', 'd', 'a', 't'};
        System.arraycopy(head, 0, d, 0, head.length);
        for (int i = head.length; i < d.length; i++) {
            x ^= x << 13;
            x ^= x >>> 17;
            x ^= x << 5;
            d[i] = (byte) x;
        }
        return d;
    }

    /** PNG, JPEG, GIF or WebP by magic bytes; null for anything else. */
    static String imageType(byte[] b) {
        String head = new String(b, 0, Math.min(12, b.length), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u0089PNG")) return "image/png";
        if (head.startsWith("\u00ff\u00d8")) return "image/jpeg";
        if (head.startsWith("GIF8")) return "image/gif";
        return head.startsWith("RIFF") && head.endsWith("WEBP") ? "image/webp" : null;
    }

    /** Answers GET or HEAD with the bytes; one "bytes=a-b", "a-" or "-n" Range gives 206, or 416 when out of bounds. */
    static void send(HttpExchange ex, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long len = data.length, start = 0, end = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range);
        boolean partial = m.matches() && !(m.group(1) + m.group(2)).isEmpty() && (m.group(1) + m.group(2)).length() < 16;
        if (partial) {
            if (m.group(1).isEmpty()) start = Math.max(0, len - Long.parseLong(m.group(2)));
            else start = Long.parseLong(m.group(1));
            if (!m.group(1).isEmpty() && !m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            if (start >= len || start > end || m.group(2).equals("0") && m.group(1).isEmpty()) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        int status = partial ? 206 : 200, count = (int) (end - start + 1);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, count);
        ex.getResponseBody().write(data, (int) start, count);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The web player page: one video element playing the movie's or episode's first-quality file. */
    static byte[] playerPage(String title, String poster, String videoUrl) {
        return ("<!DOCTYPE html>\n<html lang=\"pt-BR\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
            + "<title>" + esc(title) + "</title></head>\n<body style=\"margin:0;background:#000\">\n<video id=\"player\" controls autoplay playsinline"
            + " style=\"width:100%;height:100vh\" poster=\"" + esc(poster) + "\"><source src=\"" + esc(videoUrl) + "\" type=\"video/mp4\"></video>\n"
            + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
    }
}
