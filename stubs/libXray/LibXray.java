// Stand-in for libXray's static API (package libXray, the Xray-core mobile library), written from
// the app's calls. It opens no sockets and reaches no network: a run request is checked (config
// JSON with inbounds and outbounds, existing data directory) and then counts as running; ping
// checks that the self-check config has an http inbound on the proxy's port and an outbound, and
// reports how long that took. Every answer is the Base64 JSON envelope {"success","data","error"}.
package libXray;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state sits in static volatile fields. runXrayFromJSON sets the running flag after its
 * checks, stopXray clears it, and getXrayState reads it. Requests are decoded from Base64 after
 * surrounding whitespace is trimmed. Any parse or file error becomes a failure envelope rather
 * than an exception.
 */
public final class LibXray {
    private static volatile DialerController dialerController;
    private static volatile DialerController listenerController;
    private static volatile String dnsServer;
    private static volatile boolean running;

    private LibXray() {}

    public static void touch() {
    }

    public static void registerDialerController(DialerController controller) {
        dialerController = controller;
    }

    public static void registerListenerController(DialerController controller) {
        listenerController = controller;
    }

    public static void initDns(DialerController controller, String server) {
        dialerController = controller;
        dnsServer = server;
    }

    public static void resetDns() {
        dnsServer = null;
    }

    public static String newXrayRunFromJSONRequest(String datDir, String mphCachePath, String configJSON) {
        JSONObject request = new JSONObject();
        try {
            request.put("datDir", datDir).put("mphCachePath", mphCachePath).put("configJSON", configJSON);
        } catch (Exception error) {
            throw new IllegalArgumentException(error.getMessage(), error);
        }
        return encode(request.toString());
    }

    public static String runXrayFromJSON(String base64Request) {
        try {
            JSONObject request = new JSONObject(decode(base64Request));
            File datDir = new File(request.getString("datDir"));
            if (!datDir.isDirectory()) return failure("datDir " + datDir + " is not a directory");
            String problem = configProblem(new JSONObject(request.getString("configJSON")));
            if (problem != null) return failure(problem);
            running = true;
            return envelope(true, null, null);
        } catch (Exception error) {
            return failure("run xray: " + error.getMessage());
        }
    }

    public static boolean getXrayState() {
        return running;
    }

    public static String stopXray() {
        if (!running) return failure("xray is not running");
        running = false;
        return envelope(true, null, null);
    }

    public static String ping(String base64Request) {
        long startedAt = System.nanoTime();
        try {
            JSONObject request = new JSONObject(decode(base64Request));
            JSONObject config = new JSONObject(new String(
                Files.readAllBytes(new File(request.getString("configPath")).toPath()), StandardCharsets.UTF_8));
            String problem = configProblem(config);
            if (problem != null) return failure(problem);
            int proxyPort = URI.create(request.getString("proxy")).getPort();
            JSONArray inbounds = config.getJSONArray("inbounds");
            boolean listening = false;
            for (int i = 0; i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.optJSONObject(i);
                listening |= inbound != null && "http".equals(inbound.optString("protocol")) && inbound.optInt("port") == proxyPort;
            }
            if (!listening) return failure("no http inbound on port " + proxyPort);
            return envelope(true, (System.nanoTime() - startedAt) / 1_000_000L, null);
        } catch (Exception error) {
            return failure("ping: " + error.getMessage());
        }
    }

    private static String configProblem(JSONObject config) {
        JSONArray inbounds = config.optJSONArray("inbounds");
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (inbounds == null || inbounds.length() == 0) return "config has no inbounds";
        if (outbounds == null || outbounds.length() == 0) return "config has no outbounds";
        return null;
    }

    private static String failure(String error) {
        return envelope(false, null, error);
    }

    private static String envelope(boolean success, Object data, String error) {
        JSONObject json = new JSONObject();
        try {
            json.put("success", success);
            if (data != null) json.put("data", data);
            if (error != null) json.put("error", error);
        } catch (Exception ignored) {
        }
        return encode(json.toString());
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
    }
}
