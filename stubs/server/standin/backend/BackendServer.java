// Stand-in for the app's backend API, written for local runs and tests; not the real service.
// A JDK HttpServer answering the app's POST JSON endpoints from in-memory state and catalog.json,
// plus GET /media/... files and /player/... pages. Start: java standin.backend.BackendServer [port].
package standin.backend;

import static standin.backend.Catalog.norm;
import static standin.backend.Catalog.obj;
import static standin.backend.Catalog.s;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public final class BackendServer {
    /** A refusal, answered as {"success":false,"message":...}. */
    @SuppressWarnings("serial")
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }

        Fail(String message) {
            this(200, message);
        }
    }

    static final class User {
        int id, group;
        String email, name, pass, avatar = "", banner = "", created, lastTxid;
        final Map<String, JsonObject> watchlist = new LinkedHashMap<>();
    }

    static final class Part {
        String filename, type;
        byte[] data;
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-backend");
        t.setDaemon(true);
        return t;
    });
    private final Catalog catalog = Catalog.load();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final List<JsonObject> tickets = new ArrayList<>();
    private final Map<Integer, Integer> ticketOwner = new HashMap<>();
    private final Map<String, JsonObject> charges = new HashMap<>();
    /** Paid accounts (e-mail -> until). Billing never fills it; only test code, in this package, may. */
    final Map<String, String> paidUntil = new HashMap<>();
    private final Map<String, Part> uploads = new ConcurrentHashMap<>();
    private int userSeq, groupSeq, commentSeq, uploadSeq, updateVersion;
    private String updateMessage = "", updateUrl = "";

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        return new BackendServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8085).baseUrl());
    }

    /** Test hook: /app/config then reports a required update to this version (for clients below it). */
    public synchronized void setRequiredUpdate(int versionCode, String message, String url) {
        updateVersion = versionCode;
        updateMessage = message == null ? "" : message;
        updateUrl = url == null ? "" : url;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try (ex) {
            int status = 200;
            JsonObject out;
            try {
                String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
                String host = ex.getRequestHeaders().getFirst("Host");
                String base = host != null && host.matches("[A-Za-z0-9.\\-\\[\\]:]+") ? "http://" + host : baseUrl();
                boolean api = !path.startsWith("/media/") && !path.startsWith("/player/");
                if (!(api ? method.equals("POST") : method.matches("GET|HEAD"))) throw new Fail(405, "Método não permitido.");
                if (path.startsWith("/media/")) media(ex, path.substring(7));
                else if (!api) player(ex, path.substring(8), base);
                if (!api) return;
                JsonObject body = new JsonObject();
                Map<String, Part> parts = new HashMap<>();
                try {
                    byte[] raw = ex.getRequestBody().readAllBytes();
                    String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                    if (ctype.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) parts = multipart(raw, ctype);
                    else if (raw.length > 0) body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException bad) {
                    throw new Fail(400, "Requisição inválida.");
                }
                for (Map.Entry<String, Part> p : parts.entrySet())
                    if (p.getValue().filename == null) body.addProperty(p.getKey(), new String(p.getValue().data, StandardCharsets.UTF_8));
                synchronized (this) {
                    out = obj("success", true, "data", api(path, body, parts, base));
                }
            } catch (Fail f) {
                status = f.status;
                out = fail(f.getMessage());
            } catch (Exception e) {
                status = 500;
                out = fail("Erro interno do servidor: " + e);
            }
            sendJson(ex, status, out);
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    private static JsonObject fail(String message) {
        return obj("success", false, "message", message);
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    private void media(HttpExchange ex, String name) throws IOException {
        Part up = uploads.get(name.startsWith("upload/") ? name.substring(7) : "");
        if (up != null) Media.send(ex, up.data, up.type);
        else if (name.matches("[\\w.-]+\\.png")) Media.send(ex, Media.png(name), "image/png");
        else if (name.matches("[\\w.-]+\\.mp4")) Media.send(ex, Media.video(name), "video/mp4");
        else throw new Fail(404, "Arquivo não encontrado.");
    }

    /** /player/<type>/<tmdb_id>[/<season>/<episode>]: a series without numbers opens its first episode. */
    private void player(HttpExchange ex, String rest, String base) throws IOException {
        Matcher m = Pattern.compile("([\\w-]+)/([\\w-]+)(?:/(\\d{1,4})/(\\d{1,4}))?/?").matcher(rest);
        JsonObject t;
        synchronized (this) {
            t = m.matches() ? catalog.find(m.group(2), null, 0, m.group(1)) : null;
        }
        int s = t == null || m.group(3) == null ? 1 : Integer.parseInt(m.group(3)), e = t == null || m.group(4) == null ? 1 : Integer.parseInt(m.group(4));
        if (t == null || !Catalog.isMovie(t) && (e < 1 || catalog.episodeCount(t, s) < e)) throw new Fail(404, "Conteúdo não encontrado.");
        String title = s(t, "title") + (Catalog.isMovie(t) ? "" : " - T" + s + "E" + e);
        String video = base + "/media/" + Catalog.mediaName(t, s, e, Catalog.QUALITIES[0]);
        Media.send(ex, Media.playerPage(title, Catalog.abs(base, s(t, "backdrop")), video), "text/html; charset=utf-8");
    }

    /** Form fields and files of a multipart/form-data body, by field name. */
    static Map<String, Part> multipart(byte[] body, String contentType) {
        String delim = "\r\n--" + contentType.replaceAll("(?i)^.*;\\s*boundary=\"?([^\";]+)\"?.*$", "$1");
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        for (int pos = text.indexOf(delim), next; pos >= 0; pos = next) {
            int headEnd = text.indexOf("\r\n\r\n", pos + delim.length());
            next = text.indexOf(delim, pos + delim.length());
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = text.substring(pos + delim.length(), headEnd);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Part part = new Part();
            part.filename = file.find() ? file.group(1) : null;
            part.data = text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            if (name.find()) parts.put(name.group(1), part);
        }
        return parts;
    }

    // ---- state helpers ----

    static String str(JsonObject b, String... keys) {
        for (String k : keys) {
            JsonElement e = b.get(k);
            if (e != null && e.isJsonPrimitive() && !e.getAsString().isBlank()) return e.getAsString().trim();
        }
        return null;
    }

    static int num(JsonObject b, String key, int def) {
        try {
            return str(b, key) == null ? def : (int) Double.parseDouble(str(b, key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static List<String> strings(JsonObject b, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = b.get(key);
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(g -> out.add(g.isJsonPrimitive() ? g.getAsString().trim() : ""));
        else if (e != null && e.isJsonPrimitive()) out.addAll(Arrays.asList(e.getAsString().trim().split("\\s*,\\s*")));
        out.removeIf(String::isEmpty);
        return out;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private String randomHex(int bytes) {
        return String.format("%0" + bytes * 2 + "x", new BigInteger(bytes * 8, random));
    }

    private User user(JsonObject body, String key) {
        Integer id = str(body, key) == null ? null : sessions.get(str(body, key));
        if (id == null) throw new Fail("Sessão inválida ou expirada. Faça login novamente.");
        return users.get(id);
    }

    /** The password as sent, untrimmed; "" when absent. */
    private static String password(JsonObject b) {
        JsonElement e = b.get("password");
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private static String hash(String email, String password) {
        return UUID.nameUUIDFromBytes((norm(email) + ":" + password).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String validEmail(String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Informe um e-mail válido.");
        return email.toLowerCase(Locale.ROOT);
    }

    private User createUser(String email, String name, String password) {
        User u = new User();
        u.id = ++userSeq;
        u.group = ++groupSeq;
        u.email = email;
        u.name = name != null ? name : email.substring(0, email.indexOf('@'));
        u.pass = password == null ? null : hash(email, password);
        u.created = now();
        users.put(u.id, u);
        return u;
    }

    private static String url(String base, String path) {
        return path.isEmpty() ? "" : base + path;
    }

    private JsonObject profile(User u, String base) {
        JsonArray list = new JsonArray();
        for (JsonObject t : u.watchlist.values()) list.add(catalog.summary(t, base));
        String until = paidUntil.get(norm(u.email));
        return obj("id", u.id, "name", u.name, "email", u.email, "avatar_url", url(base, u.avatar), "banner_url", url(base, u.banner),
            "is_premium", until != null, "premium_until", until == null ? "" : until, "created_at", u.created, "watchlist", list);
    }

    private JsonObject auth(User u, String base) {
        String token = randomHex(20);
        sessions.put(token, u.id);
        return obj("token", token, "user", profile(u, base));
    }

    private JsonObject group(User u, String base) {
        JsonArray list = new JsonArray();
        for (User x : users.values())
            if (x.group == u.group) list.add(obj("id", x.id, "name", x.name, "email", x.email, "avatar_url", url(base, x.avatar)));
        return obj("current_id", u.id, "accounts", list);
    }

    private User linked(User u, JsonObject b) {
        User target = users.get(num(b, "account_id", 0));
        if (target == null || target.group != u.group) throw new Fail("Conta não vinculada a este perfil.");
        return target;
    }

    /** Paid only when test code has filled paidUntil; otherwise "pending" with the last charge, or "inactive". */
    private JsonObject premium(User u, JsonObject charge) {
        String until = paidUntil.get(norm(u.email));
        JsonObject o = obj("active", until != null, "plan", until != null ? "mensal" : charge != null ? s(charge, "plan") : "",
            "expires_at", until != null ? until : "", "status", until != null ? "active" : charge != null ? "pending" : "inactive");
        if (charge != null) for (String k : new String[]{"txid", "pix_code", "amount", "created_at"}) o.add(k, charge.get(k));
        return o;
    }

    private JsonObject ownTicket(User u, JsonObject b) {
        int id = num(b, "ticket_id", 0);
        if (!Integer.valueOf(u.id).equals(ticketOwner.get(id))) throw new Fail("Ticket não encontrado.");
        return tickets.get(id - 1);
    }

    private JsonObject page(List<JsonObject> all, JsonObject b, String base, boolean bare) {
        int limit = Math.max(1, Math.min(100, num(b, "limit", bare ? 100 : 20))), offset = Math.max(0, num(b, "offset", 0));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) items.add(catalog.summary(all.get(i), base));
        if (bare) return obj("items", items);
        return obj("items", items, "total", all.size(), "limit", limit, "offset", offset, "current_page", offset / limit + 1,
            "total_pages", Math.max(1, (all.size() + limit - 1) / limit), "has_next", offset + limit < all.size(), "has_prev", offset > 0);
    }

    private JsonObject title(JsonObject b) {
        JsonObject t = catalog.find(str(b, "tmdb_id"), null, 0, str(b, "type"));
        if (t == null) throw new Fail("Título não encontrado.");
        return t;
    }

    /** EMV "copia e cola" Pix code computed from the txid and amount, closed by its CRC16-CCITT. */
    static String pixCode(String txid, String amount) {
        String key = UUID.nameUUIDFromBytes(txid.getBytes(StandardCharsets.UTF_8)).toString();
        String p = emv("00", "01") + emv("26", emv("00", "br.gov.bcb.pix") + emv("01", key)) + emv("52", "0000") + emv("53", "986")
            + emv("54", amount) + emv("58", "BR") + emv("59", "DRADARIA STANDIN") + emv("60", "SAO PAULO") + emv("62", emv("05", txid)) + "6304";
        int crc = 0xFFFF;
        for (byte b : p.getBytes(StandardCharsets.US_ASCII)) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return p + String.format("%04X", crc & 0xFFFF);
    }

    private static String emv(String id, String value) {
        return id + String.format("%02d", value.length()) + value;
    }

    // ---- API: returns "data" or throws Fail ----

    private JsonElement api(String path, JsonObject b, Map<String, Part> parts, String base) throws Exception {
        boolean signedIn = path.matches("/auth/logout|/user/(get-profile|update-profile|upload-avatar|upload-banner|watchlist-toggle)"
            + "|/accounts/(list|switch|unlink)|/premium/(status|create-pix|verify-payment)|/ticket/(hub|create|comment|status)");
        User u = signedIn ? user(b, "token") : null;
        switch (path) {
            case "/app/config": {
                int client = num(b, "version_code", 0);
                JsonObject update = obj("version_code", updateVersion, "version_name", updateVersion > 0 ? String.valueOf(updateVersion) : "",
                    "message", updateMessage, "url", updateUrl, "required", updateVersion > 0 && (client <= 0 || client < updateVersion));
                return obj("index_url", base, "catalog_url", base, "watch_sync_url", base, "site_url", base,
                    "web_mode", false, "web_mode_url", "", "update", update);
            }
            case "/auth/login": {
                u = byEmail(String.valueOf(str(b, "email")));
                if (u == null || u.pass == null || !u.pass.equals(hash(u.email, password(b)))) throw new Fail("E-mail ou senha incorretos.");
                return auth(u, base);
            }
            case "/auth/register": {
                String email = validEmail(str(b, "email"));
                String password = password(b);
                if (password.length() < 6) throw new Fail("A senha precisa ter pelo menos 6 caracteres.");
                if (byEmail(email) != null) throw new Fail("Este e-mail já está cadastrado.");
                return auth(createUser(email, str(b, "name", "full_name"), password), base);
            }
            case "/auth/firebase-google": {
                String token = String.valueOf(str(b, "firebase_token", "id_token", "token"));
                if (!token.startsWith("standin-google:")) throw new Fail("Não foi possível validar o login com o Google.");
                String email = validEmail(token.substring(15).trim()), claimed = str(b, "email", "user_email", "google_email");
                if (claimed != null && !claimed.equalsIgnoreCase(email)) throw new Fail("A conta Google não corresponde ao e-mail informado.");
                u = byEmail(email);
                JsonObject o = auth(u != null ? u : createUser(email, str(b, "name", "full_name"), null), base);
                o.addProperty("is_new", u == null);
                return o;
            }
            case "/auth/logout":
                sessions.remove(str(b, "token"));
                return obj("logged_out", true);
            case "/user/get-profile":
                return profile(u, base);
            case "/user/update-profile": {
                String name = str(b, "name", "full_name", "nome");
                if (name == null) throw new Fail("Nenhum dado para atualizar.");
                if (name.length() > 60) throw new Fail("O nome pode ter no máximo 60 caracteres.");
                u.name = name;
                return profile(u, base);
            }
            case "/user/upload-avatar":
            case "/user/upload-banner": {
                Part file = parts.get("image");
                for (Part p : parts.values()) if (file == null && p.filename != null) file = p;
                if (file == null || file.data.length == 0) throw new Fail("Envie uma imagem.");
                file.type = Media.imageType(file.data);
                if (file.type == null) throw new Fail("Formato de imagem não suportado.");
                boolean banner = path.endsWith("banner");
                String key = "u" + u.id + (banner ? "-banner-" : "-avatar-") + (++uploadSeq) + "." + file.type.substring(6).replace("jpeg", "jpg");
                uploads.put(key, file);
                uploads.remove((banner ? u.banner : u.avatar).replace("/media/upload/", ""));
                if (banner) u.banner = "/media/upload/" + key;
                else u.avatar = "/media/upload/" + key;
                return profile(u, base);
            }
            case "/user/watchlist-toggle": {
                JsonObject t = catalog.find(str(b, "tmdb_id"), null, 0, str(b, "type"));
                if (t == null && num(b, "content_id", 0) > 0) t = catalog.find(null, null, num(b, "content_id", 0), str(b, "type"));
                if (t == null) throw new Fail("Título não encontrado.");
                String key = (Catalog.isMovie(t) ? "movie:" : "series:") + s(t, "tmdb_id");
                boolean added = u.watchlist.remove(key) == null;
                if (added) u.watchlist.put(key, t);
                return obj("in_watchlist", added, "tmdb_id", t.get("tmdb_id"), "count", u.watchlist.size());
            }
            case "/catalog/site-home": {
                JsonArray list = new JsonArray();
                for (JsonObject sec : catalog.sections) {
                    List<JsonObject> found = catalog.query(s(sec, "type"), s(sec, "sort"), strings(sec, "genres"));
                    JsonObject o = sec.deepCopy();
                    o.add("items", page(found, obj("limit", Math.min(50, num(b, "limit", 12))), base, true).get("items"));
                    if (!found.isEmpty()) list.add(o);
                }
                return obj("sections", list);
            }
            case "/catalog/list": {
                String key = str(b, "section_key");
                JsonObject src = key == null ? b : catalog.section(key);
                if (src == null) throw new Fail("Seção não encontrada.");
                return page(catalog.query(str(src, "type"), str(src, "sort"), strings(src, "genres")), b, base, false);
            }
            case "/catalog/search":
                return page(catalog.search(str(b, "q", "query"), str(b, "type")), b, base, true).get("items");
            case "/catalog/detail": {
                JsonObject t = catalog.find(str(b, "tmdb_id"), str(b, "slug"), num(b, "id", 0), str(b, "type"));
                if (t == null) throw new Fail("Título não encontrado.");
                return catalog.detail(t, base);
            }
            case "/catalog/episodes":
                return catalog.seasons(title(b), base);
            case "/playback/source": {
                JsonObject t = title(b);
                int s = num(b, "season", 0), e = num(b, "episode", 0);
                if (!Catalog.isMovie(t) && (s <= 0 || e <= 0)) s = e = 1;
                if (!Catalog.isMovie(t) && catalog.episodeCount(t, s) < e) throw new Fail("Episódio não encontrado.");
                return catalog.sources(t, s, e, base);
            }
            case "/accounts/list":
                return group(u, base);
            case "/accounts/switch":
                return auth(linked(u, b), base);
            case "/accounts/link": {
                User owner = user(b, "owner_token"), other = user(b, "linked_token");
                if (owner == other) throw new Fail("Não é possível vincular a conta a ela mesma.");
                int from = other.group;
                for (User x : users.values()) if (x.group == from) x.group = owner.group;
                return group(owner, base);
            }
            case "/accounts/unlink": {
                User target = linked(u, b);
                if (target == u) throw new Fail("Não é possível desvincular a conta em uso.");
                target.group = ++groupSeq;
                return group(u, base);
            }
            case "/premium/status":
                return premium(u, charges.get(String.valueOf(u.lastTxid)));
            case "/premium/create-pix": {
                if (paidUntil.containsKey(norm(u.email))) throw new Fail("Sua assinatura Premium já está ativa.");
                String txid = randomHex(16).toUpperCase(Locale.ROOT);
                JsonObject c = obj("txid", txid, "plan", "mensal", "amount", "19.90", "pix_code", pixCode(txid, "19.90"), "created_at", now(), "owner", u.id);
                charges.put(txid, c);
                u.lastTxid = txid;
                return premium(u, c);
            }
            case "/premium/verify-payment": {
                JsonObject c = charges.get(String.valueOf(str(b, "txid")));
                if (c == null || c.get("owner").getAsInt() != u.id) throw new Fail("Cobrança não encontrada.");
                return premium(u, c);
            }
            case "/ticket/hub": {
                JsonArray list = new JsonArray();
                for (int i = tickets.size(); i >= 1; i--) if (ticketOwner.get(i) == u.id) list.add(tickets.get(i - 1).deepCopy());
                return obj("tickets", list);
            }
            case "/ticket/create": {
                String text = str(b, "text");
                if (text == null) throw new Fail("Descreva o problema antes de enviar.");
                if (text.length() > 2000) throw new Fail("O texto pode ter no máximo 2000 caracteres.");
                JsonObject t = obj("id", tickets.size() + 1, "text", text, "image_url", str(b, "image_url"), "status", "open",
                    "created_at", now(), "comments", new JsonArray());
                tickets.add(t);
                ticketOwner.put(tickets.size(), u.id);
                return t.deepCopy();
            }
            case "/ticket/comment": {
                JsonObject t = ownTicket(u, b);
                String text = str(b, "text");
                if (text == null) throw new Fail("Escreva uma mensagem.");
                if (s(t, "status").equals("closed")) throw new Fail("Este ticket está fechado.");
                JsonObject c = obj("id", ++commentSeq, "text", text, "image_url", str(b, "image_url"), "author", u.name,
                    "is_staff", false, "created_at", now());
                t.getAsJsonArray("comments").add(c);
                return c.deepCopy();
            }
            case "/ticket/status": {
                JsonObject t = ownTicket(u, b);
                String status = norm(str(b, "status"));
                if (!status.matches("open|closed")) throw new Fail("Status inválido: use open ou closed.");
                t.addProperty("status", status);
                return t.deepCopy();
            }
            default:
                throw new Fail(404, "Endpoint não encontrado: " + path);
        }
    }
}
