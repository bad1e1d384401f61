// Stand-in for the real collection server, which can't be had here: it serves /config, /dfnid, /events and
// /deeplink for the apps in a JSON data file, computing each answer from the request (see README).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens on the loopback address only and routes each request by the last two path segments, read
 * as the kind and the app key; an unknown kind or key gives 404. Apart from config, each request
 * body must decrypt with that app's secret and carry an abx-auth-cs header equal to the checksum
 * built from abx-auth-time; otherwise the answer is 401. Accepted events are stored, each with a
 * copy of the request's common part, and every response line is printed and logged. events() and
 * log() return copies taken under the instance lock, so callers can read them while handlers are
 * still running.
 */
public class CollectionServer {

    private static final String SEED = "SALTPLACEHOLDER=";

    private final JSONObject apps;
    private final HttpServer server;
    private final List<JSONObject> events = new ArrayList<>();
    private final List<String> log = new ArrayList<>();

    private CollectionServer(int port, JSONObject data) throws IOException {
        JSONObject a = data.optJSONObject("apps");
        this.apps = a != null ? a : new JSONObject();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
    }

    public static CollectionServer start(int port, JSONObject data) throws IOException {
        CollectionServer s = new CollectionServer(port, data);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: CollectionServer <port> <dataFile>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        CollectionServer s = start(Integer.parseInt(args[0]), new JSONObject(text));
        System.out.println("collection server stand-in listening on http://localhost:" + s.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    private synchronized void print(String line) {
        System.out.println(line);
        log.add(line);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status;
        String answer;
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String[] seg = path.split("/");
            String kind = seg.length >= 2 ? seg[seg.length - 2] : "";
            String appKey = seg.length >= 2 ? seg[seg.length - 1] : "";
            JSONObject app = apps.optJSONObject(appKey);
            if (!Arrays.asList("config", "dfnid", "events", "deeplink").contains(kind)) {
                status = 404;
                answer = error(404, "no such path: " + path);
            } else if (app == null) {
                status = 404;
                answer = error(404, "unknown app key: " + appKey);
            } else if (kind.equals("config")) {
                status = 200;
                JSONObject config = app.optJSONObject("config");
                answer = (config != null ? config : new JSONObject()).toString();
            } else {
                String plain = decrypt(app.optString("secret"), body);
                String time = ex.getRequestHeaders().getFirst("abx-auth-time");
                String cs = ex.getRequestHeaders().getFirst("abx-auth-cs");
                if (plain == null) {
                    status = 401;
                    answer = error(401, "body could not be decrypted");
                } else if (cs == null || !cs.equals(checksum(app.optString("secret"), time, plain))) {
                    status = 401;
                    answer = error(401, "checksum does not match");
                } else {
                    status = 200;
                    answer = answer(kind, app, new JSONObject(plain));
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = error(400, "bad JSON: " + e.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = error(500, String.valueOf(e));
        }
        String shortAnswer = answer.length() > 120 ? answer.substring(0, 120) + "..." : answer;
        print(ex.getRequestMethod() + " " + path + " -> " + status + " " + shortAnswer);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String kind, JSONObject app, JSONObject req) throws Exception {
        JSONObject common = req.optJSONObject("common");
        JSONArray evts = req.optJSONArray("evts");
        switch (kind) {
            case "dfnid": {
                String adid = adid(req);
                return new JSONObject().put("dfn_id", hex(sha256(adid == null ? "" : adid)).substring(0, 32)).toString();
            }
            case "events": {
                for (int i = 0; evts != null && i < evts.length(); i++) {
                    JSONObject e = new JSONObject(evts.getJSONObject(i).toString());
                    e.put("common", common != null ? new JSONObject(common.toString()) : JSONObject.NULL);
                    synchronized (this) {
                        events.add(e);
                    }
                    JSONObject param = e.optJSONObject("param");
                    String openType = param != null ? param.optString("abx:open_type", null) : null;
                    print("event " + e.optString("group") + ":" + e.optString("event_name")
                            + (openType != null ? " open_type=" + openType : "")
                            + " log_id=" + e.optString("log_id") + " adid=" + adid(req));
                }
                return "{}";
            }
            default: { // deeplink
                JSONObject links = app.optJSONObject("deferred_deep_links");
                String link = null;
                JSONObject evt = evts != null ? evts.optJSONObject(0) : null;
                JSONObject param = evt != null ? evt.optJSONObject("param") : null;
                String tid = param != null ? param.optString("abx:click_adkey", null) : null;
                if (tid != null && tid.startsWith("string:")) tid = tid.substring("string:".length());
                if (links != null && tid != null) link = links.optString(tid, null);
                String adid = adid(req);
                if (links != null && link == null && adid != null) link = links.optString(adid, null);
                return new JSONObject()
                        .put("deeplink", link != null ? link : JSONObject.NULL)
                        .put("result", link != null ? 1 : 0).toString();
            }
        }
    }

    /** identity.adid of the body (dfnid) or of its common part (events, deeplink); null if absent. */
    private static String adid(JSONObject req) {
        JSONObject holder = req.has("common") ? req.optJSONObject("common") : req;
        JSONObject identity = holder != null ? holder.optJSONObject("identity") : null;
        return identity != null && !identity.isNull("adid") ? identity.optString("adid") : null;
    }

    private static String error(int code, String message) {
        return "{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}";
    }

    /** Base64(IV + AES/CBC/PKCS5 ciphertext) to text; null if it can't be decrypted. */
    private static String decrypt(String secret, String body) {
        try {
            byte[] raw = Base64.getDecoder().decode(body.trim());
            byte[] key = Arrays.copyOf(sha256(secret), 16);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(raw, 0, 16));
            return new String(c.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** HMAC-SHA256 (hour-rotated secret + seed) over the uppercase MD5 hex of Base64(text); null if not computable. */
    private static String checksum(String secret, String authTime, String text) throws Exception {
        if (authTime == null || !authTime.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")) return null;
        int hour = Integer.parseInt(authTime.substring(11, 13));
        int offset = (hour * 49 + 41454) % 32;
        String base = secret + SEED;
        if (offset > base.length()) return null; // secret too short for the rotation; the client sends "" then
        String dynamicKey = base.substring(offset) + base.substring(0, offset);
        String enc = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        String dataHash = hex(MessageDigest.getInstance("MD5").digest(enc.getBytes(StandardCharsets.UTF_8))).toUpperCase();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(dynamicKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(dataHash.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] sha256(String s) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
