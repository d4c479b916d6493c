/*
 * Stand-in for the ElreRex backend server: the HTTP API that tech.elrerex.android.backend.BackendApiClient
 * calls (accounts, bootstrap, devices, profile issue, anonymous trial, endpoint pool, plans, regions,
 * checkout, announcement, support chat with its SSE stream, diagnostics) and the runtime's connectivity
 * addresses (/generate_204, /cdn-cgi/trace). Plain JDK HttpServer on 127.0.0.1, state in memory, settings
 * from stubs/backend-standin-data.json (or the file named by -Delrerex.standin.data). Not the real service:
 * checkout takes no money and nothing is ever marked paid.
 * Start: javac -d target/standin stubs/tech/elrerex/standin/*.java && java -cp target/standin tech.elrerex.standin.BackendStandIn [port]
 */
package tech.elrerex.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request goes through handle, which reads the body and runs route while holding the
 * instance lock, so the in-memory maps change one request at a time. send then turns the result
 * into {"ok":true,"data":...}, a Failure's error envelope, a Raw body, or, for Sse, a stream of
 * delta events closed by one done event. Users, sessions, devices, payments, conversations and
 * diagnostics live only in these fields and are lost with the instance. Each time comes from
 * now(), which is real time plus the offset advanceClock adds, so session expiry, trial end and
 * idle closing of conversations all follow that offset. Trial ends are kept per non-empty
 * installation id, so an account and the anonymous shadow user of one installation share one end.
 */
public final class BackendStandIn {
    private static final Set<String> TRANSPORTS = Set.of("VLESS_REALITY", "VLESS_WS");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Object> data;
    private final Map<String, Object> accounts;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> userIdByEmail = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> shadowUserByInstallation = new HashMap<>();
    private final Map<String, Instant> trialEndByInstallation = new HashMap<>();
    private final List<Device> devices = new ArrayList<>();
    private final Map<String, Map<String, Object>> payments = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final List<String> diagnosticEvents = new ArrayList<>();
    private final Set<String> diagnosticEventIds = new HashSet<>();
    private volatile Duration clockOffset = Duration.ZERO;

    private static final class User {
        String id, email, salt, passwordHash;
        boolean anonymous;
        Instant trialEndsAt;
        Map<String, Object> lastProfile;
    }

    private static final class Session {
        String token, userId;
        Instant expiresAt;
    }

    private static final class Device {
        String id, userId, installationId, platform, deviceName, appVersion, status, credential;
        Instant lastSeenAt;
    }

    private static final class Conversation {
        String id, ownerId, locale;
        Instant lastActivity, closedAt;
        final List<Object> messages = new ArrayList<>();
    }

    /** An error answer, sent in the client's envelope {"ok":false,"error":{"code","message"}}. */
    private static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message, null, false, false);
            this.status = status;
            this.code = code;
        }
    }

    private record Raw(int status, String type, String body) {}

    private record Sse(List<String> deltas, int toolCalls) {}

    private record Reply(String text, List<String[]> tools) {}

    private BackendStandIn(int port) throws IOException {
        String file = System.getProperty("elrerex.standin.data", "");
        data = cast(MiniJson.parse(Files.readString(Path.of(file.isBlank() ? "stubs/backend-standin-data.json" : file), UTF_8)));
        accounts = obj(data, "accounts");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1:[port]; 0 takes a free port. */
    public static BackendStandIn start(int port) {
        try {
            return new BackendStandIn(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The diagnostics events received so far, each the JSON the client posted plus receivedAt (and userId). */
    public synchronized List<String> diagnosticEvents() {
        return new ArrayList<>(diagnosticEvents);
    }

    /** Closes a support conversation now, as an agent would. */
    public synchronized void closeConversation(String conversationId) {
        Conversation c = conversations.get(conversationId);
        if (c != null && c.closedAt == null) c.closedAt = now();
    }

    /** Moves the stand-in's clock forward, so trials, sessions and idle conversations can run out. */
    public void advanceClock(Duration by) {
        clockOffset = clockOffset.plus(by);
    }

    public static void main(String[] args) throws InterruptedException {
        BackendStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in listening on " + standIn.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) {
        long startNanos = System.nanoTime();
        String method = ex.getRequestMethod();
        int status = 500;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Object result;
            try {
                synchronized (this) {
                    result = route(ex, method, ex.getRequestURI().getPath(), body);
                }
            } catch (Failure f) {
                result = f;
            }
            status = send(ex, result);
        } catch (Exception e) {
            try {
                status = send(ex, new Failure(500, "INTERNAL", String.valueOf(e)));
            } catch (IOException | RuntimeException ignored) {
                // The answer had already begun; only the log line remains.
            }
        } finally {
            ex.close();
            System.out.println("standin " + method + " " + ex.getRequestURI() + " -> " + status
                + " (" + (System.nanoTime() - startNanos) / 1_000_000 + " ms)");
        }
    }

    private int send(HttpExchange ex, Object result) throws IOException {
        if (result instanceof Sse sse) {
            ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            for (String delta : sse.deltas()) event(out, "delta", map("text", delta));
            event(out, "done", map("toolCallCount", sse.toolCalls()));
            return 200;
        }
        int status = 200;
        String type = "application/json; charset=utf-8";
        String text;
        if (result instanceof Failure f) {
            status = f.status;
            text = MiniJson.write(map("ok", false, "error", map("code", f.code, "message", f.getMessage())));
        } else if (result instanceof Raw raw) {
            status = raw.status();
            type = raw.type();
            text = raw.body();
        } else {
            text = MiniJson.write(map("ok", true, "data", result));
        }
        if (text == null) {
            ex.sendResponseHeaders(status, -1);
            return status;
        }
        byte[] bytes = text.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        return status;
    }

    private static void event(OutputStream out, String name, Object payload) throws IOException {
        out.write(("event: " + name + "\ndata: " + MiniJson.write(payload) + "\n\n").getBytes(UTF_8));
        out.flush();
    }

    private Object route(HttpExchange ex, String m, String p, String body) {
        switch (m + " " + p) {
            case "POST /auth/register": return register(json(body));
            case "POST /auth/login": return login(json(body));
            case "POST /auth/logout": sessions.remove(session(ex, true).token); return map("signedOut", true);
            case "GET /app/bootstrap": return bootstrap(session(ex, true));
            case "POST /app/profile/issue": return issue(user(ex, true), json(body));
            case "POST /app/profile/issue/anonymous": return issueAnonymous(json(body));
            case "GET /app/bootstrap-pool": return obj(data, "endpointPool");
            case "GET /plans": return map("items", list(data, "plans"));
            case "GET /regions": return map("items", list(data, "regions"));
            case "POST /billing/checkout": return checkout(user(ex, true), json(body));
            case "GET /marketing/announcement": return announcement(query(ex, "locale"));
            case "POST /support/conversations": return openConversation(user(ex, false), json(body));
            case "POST /app/support/assistant": return assistant(user(ex, false), json(body));
            case "POST /diagnostics/event": return diagnostic(user(ex, false), json(body));
            case "GET /diagnostics/events": return map("items", diagnosticEvents.stream().map(MiniJson::parse).toList());
            case "GET /generate_204": case "HEAD /generate_204": return new Raw(204, null, null);
            case "GET /cdn-cgi/trace": return trace(ex);
            default: break;
        }
        String[] s = p.split("/");
        if (m.equals("POST") && s.length == 6 && p.startsWith("/app/me/devices/") && s[5].equals("revoke")) {
            return revoke(user(ex, true), s[4]);
        }
        if (s.length >= 4 && p.startsWith("/support/conversations/")) {
            User u = user(ex, false);
            Conversation c = conversation(s[3], u);
            if (m.equals("GET") && s.length == 4) return history(c);
            if (m.equals("POST") && s.length == 5 && s[4].equals("messages")) return postMessage(c, u, json(body));
        }
        if (m.equals("GET") && s.length == 4 && p.startsWith("/billing/confirm/")) return confirmationPage(s[3]);
        throw new Failure(404, "NOT_FOUND", "No endpoint " + m + " " + p);
    }

    // --- accounts and sessions

    private Object register(Map<String, Object> b) {
        String email = str(b, "email").trim().toLowerCase(Locale.ROOT);
        String password = str(b, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(400, "INVALID_EMAIL", "Enter a valid email address");
        long min = num(accounts, "minPasswordLength");
        if (password.length() < min) throw new Failure(400, "PASSWORD_TOO_SHORT", "Password must be at least " + min + " characters");
        if (userIdByEmail.containsKey(email)) throw new Failure(409, "EMAIL_TAKEN", "This email is already registered");
        User u = newUser(email, false);
        u.salt = token(8);
        u.passwordHash = hash(u.salt, password);
        u.trialEndsAt = trialFor(str(b, "installationId").trim(), num(accounts, "registerTrialDays"));
        return map("user", map("id", u.id, "email", u.email), "requiresEmailVerification", bool(accounts, "requiresEmailVerification"));
    }

    private Object login(Map<String, Object> b) {
        User u = users.get(userIdByEmail.get(str(b, "email").trim().toLowerCase(Locale.ROOT)));
        if (u == null || !u.passwordHash.equals(hash(u.salt, str(b, "password")))) {
            throw new Failure(401, "INVALID_CREDENTIALS", "Wrong email or password");
        }
        Session s = newSession(u);
        return map("sessionToken", s.token, "expiresAt", iso(s.expiresAt), "userId", u.id, "user", map("id", u.id, "email", u.email));
    }

    private User newUser(String email, boolean anonymous) {
        User u = new User();
        u.id = "usr-" + token(6);
        u.email = email;
        u.anonymous = anonymous;
        users.put(u.id, u);
        if (email != null) userIdByEmail.put(email, u.id);
        return u;
    }

    private Session newSession(User u) {
        Session s = new Session();
        s.token = token(24);
        s.userId = u.id;
        s.expiresAt = now().plus(Duration.ofDays(num(accounts, "sessionDays")));
        sessions.put(s.token, s);
        return s;
    }

    /** One trial per installation: a later account or shadow user of the same installation gets the same end. */
    private Instant trialFor(String installationId, long days) {
        Instant known = trialEndByInstallation.get(installationId);
        if (known != null || days <= 0) return known;
        Instant end = now().plus(Duration.ofDays(days)).truncatedTo(ChronoUnit.SECONDS);
        if (!installationId.isEmpty()) trialEndByInstallation.put(installationId, end);
        return end;
    }

    /** The bearer session; a missing token is refused only when [required], an unknown or expired one always. */
    private Session session(HttpExchange ex, boolean required) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : "";
        if (token.isEmpty()) {
            if (required) throw new Failure(401, "UNAUTHORIZED", "Sign in required");
            return null;
        }
        Session s = sessions.get(token);
        if (s == null) throw new Failure(401, "UNAUTHORIZED", "Session is not valid, sign in again");
        if (!now().isBefore(s.expiresAt)) {
            sessions.remove(token);
            throw new Failure(401, "SESSION_EXPIRED", "Session expired, sign in again");
        }
        return s;
    }

    private User user(HttpExchange ex, boolean required) {
        Session s = session(ex, required);
        return s == null ? null : users.get(s.userId);
    }

    // --- account state

    private Object bootstrap(Session s) {
        User u = users.get(s.userId);
        List<Object> items = new ArrayList<>();
        for (Device d : devices) {
            if (d.userId.equals(u.id) && d.status.equals("ACTIVE")) {
                items.add(map("id", d.id, "installationId", d.installationId, "platform", d.platform, "deviceName", d.deviceName,
                    "appVersion", d.appVersion, "status", d.status, "lastSeenAt", iso(d.lastSeenAt)));
            }
        }
        return map("me", map("id", u.id, "email", u.email, "isAnonymous", u.anonymous), "entitlements", entitlements(u),
            "devices", map("items", items), "profile", u.lastProfile, "isEarlyAccessMode", bool(data, "isEarlyAccessMode"),
            "session", map("expiresAt", iso(s.expiresAt)));
    }

    /** Computed on every call: a running trial gives the trial plan, otherwise the free plan. Nothing is ever paid. */
    private Map<String, Object> entitlements(User u) {
        boolean trial = u.trialEndsAt != null && now().isBefore(u.trialEndsAt);
        Map<String, Object> plan = plan(str(data, trial ? "trialPlanCode" : "freePlanCode"));
        List<Object> allowed = new ArrayList<>();
        for (Object o : list(data, "regions")) {
            String code = str(cast(o), "code");
            if (bool(plan, "allRegions") ? active(cast(o)) : list(plan, "regionCodes").contains(code)) allowed.add(code);
        }
        return map("tier", trial ? "TRIAL" : "FREE", "status", trial ? "TRIAL" : u.trialEndsAt != null ? "TRIAL_ENDED" : "ACTIVE",
            "premiumAccess", bool(plan, "premiumAccess"), "canIssueProfile", true, "allowedRegionCodes", allowed,
            "trialEndsAt", u.trialEndsAt == null ? null : iso(u.trialEndsAt), "subscriptionEndsAt", null,
            "planCode", trial ? null : str(plan, "code"),
            "planLabel", trial ? obj(data, "trialLabel") : map("ru", plan.get("displayNameRu"), "en", plan.get("displayNameEn")));
    }

    private Object revoke(User u, String deviceId) {
        Device d = devices.stream().filter(x -> x.id.equals(deviceId) && x.userId.equals(u.id)).findFirst()
            .orElseThrow(() -> new Failure(404, "DEVICE_NOT_FOUND", "Device not found"));
        d.status = "REVOKED";
        if (u.lastProfile != null && d.id.equals(u.lastProfile.get("deviceId"))) u.lastProfile = null;
        return map("deviceId", d.id, "status", d.status);
    }

    // --- profiles

    private Map<String, Object> issue(User u, Map<String, Object> b) {
        String installationId = str(b, "installationId").trim();
        if (installationId.isEmpty()) throw new Failure(400, "INSTALLATION_ID_REQUIRED", "installationId is required");
        String transport = str(b, "preferredTransport").isBlank() ? "VLESS_REALITY" : str(b, "preferredTransport");
        if (!TRANSPORTS.contains(transport)) throw new Failure(400, "UNSUPPORTED_TRANSPORT", "Unsupported transport " + transport);
        List<?> allowed = (List<?>) entitlements(u).get("allowedRegionCodes");
        String wanted = str(b, "requestedRegionCode").trim();
        Map<String, Object> region = null;
        for (Object o : list(data, "regions")) {
            Map<String, Object> r = cast(o);
            if (wanted.isEmpty() ? active(r) && allowed.contains(str(r, "code")) : str(r, "code").equalsIgnoreCase(wanted)) {
                region = r;
                break;
            }
        }
        if (region == null || !active(region)) throw new Failure(400, "REGION_UNAVAILABLE", "Region " + wanted + " is not available");
        if (!allowed.contains(str(region, "code"))) throw new Failure(403, "REGION_NOT_ALLOWED", "This region is not allowed on your plan");

        Device d = devices.stream().filter(x -> x.userId.equals(u.id) && x.installationId.equals(installationId)).findFirst().orElse(null);
        if (d == null) {
            d = new Device();
            d.id = "dev-" + token(6);
            d.userId = u.id;
            d.installationId = installationId;
            devices.add(d);
        }
        if (!"ACTIVE".equals(d.status)) {
            // A new or revoked device gets a fresh credential.
            d.status = "ACTIVE";
            d.credential = UUID.randomUUID().toString();
        }
        d.platform = str(b, "platform").isBlank() ? "ANDROID" : str(b, "platform");
        d.deviceName = str(b, "deviceName");
        d.appVersion = str(b, "appVersion");
        d.lastSeenAt = now();

        Map<String, Object> srv = obj(obj(data, "servers"), transport);
        String host = str(srv, "host");
        long port = num(srv, "port");
        String regionCode = str(region, "code");
        Map<String, Object> profile = map("deviceId", d.id, "installationId", installationId, "regionCode", regionCode,
            "transport", transport, "host", host, "port", port, "username", d.credential);
        Map<String, Object> vlessUser = map("id", d.credential, "encryption", "none");
        Map<String, Object> stream;
        if (transport.equals("VLESS_REALITY")) {
            List<Object> shortIds = list(srv, "shortIds");
            String shortId = String.valueOf(shortIds.get(Math.floorMod(d.id.hashCode(), shortIds.size())));
            String sni = str(srv, "serverName");
            profile.putAll(map("serverPublicKey", str(srv, "publicKey"), "realityShortId", shortId,
                "realityTarget", sni + ":" + num(srv, "targetPort"), "realityFlow", str(srv, "flow"),
                "realityFingerprint", str(srv, "fingerprint"), "sni", sni));
            vlessUser.put("flow", str(srv, "flow"));
            stream = map("network", "tcp", "security", "reality", "realitySettings", map("serverName", sni,
                "publicKey", str(srv, "publicKey"), "shortId", shortId, "fingerprint", str(srv, "fingerprint"), "spiderX", "/"));
        } else {
            String sni = str(srv, "sni");
            profile.putAll(map("sni", sni, "path", str(srv, "path")));
            stream = map("network", "ws", "security", str(srv, "security"), "tlsSettings", map("serverName", sni),
                "wsSettings", map("path", str(srv, "path"), "headers", map("Host", sni)));
        }
        Map<String, Object> clientConfig = map(
            "log", map("loglevel", "warning"),
            "inbounds", List.of(
                map("tag", "socks-in", "protocol", "socks", "listen", "127.0.0.1", "port", 10808, "settings", map("udp", true)),
                map("tag", "http-in", "protocol", "http", "listen", "127.0.0.1", "port", 10809)),
            "outbounds", List.of(
                map("tag", "proxy", "protocol", "vless", "settings",
                    map("vnext", List.of(map("address", host, "port", port, "users", List.of(vlessUser)))), "streamSettings", stream),
                map("tag", "direct", "protocol", "freedom")),
            "routing", map("domainStrategy", "AsIs", "rules",
                List.of(map("type", "field", "inboundTag", List.of("socks-in", "http-in"), "outboundTag", "proxy"))));
        u.lastProfile = map("transport", transport, "regionCode", regionCode, "host", host, "port", port, "deviceId", d.id);
        return map("profile", profile, "clientConfig", clientConfig);
    }

    /** A shadow user per installation, its trial fixed at the first call; each call signs in a new shadow session. */
    private Object issueAnonymous(Map<String, Object> b) {
        String installationId = str(b, "installationId").trim();
        if (installationId.isEmpty()) throw new Failure(400, "INSTALLATION_ID_REQUIRED", "installationId is required");
        User u = users.get(shadowUserByInstallation.get(installationId));
        if (u == null) {
            u = newUser(null, true);
            u.trialEndsAt = trialFor(installationId, num(accounts, "anonymousTrialDays"));
            shadowUserByInstallation.put(installationId, u.id);
        }
        Map<String, Object> result = issue(u, b);
        Session s = newSession(u);
        Map<String, Object> e = entitlements(u);
        boolean trialActive = e.get("tier").equals("TRIAL");
        result.put("session", map("sessionToken", s.token, "shadowUserId", u.id, "expiresAt", iso(s.expiresAt)));
        result.put("entitlements", map("tier", e.get("tier"), "status", e.get("status"), "premiumAccess", e.get("premiumAccess")));
        result.put("trial", map("isActive", trialActive, "expiresAt", e.get("trialEndsAt"),
            "isSoftDroppedToFree", !trialActive && u.trialEndsAt != null));
        return result;
    }

    // --- catalogue, checkout, announcement

    private Object checkout(User u, Map<String, Object> b) {
        String key = str(b, "idempotencyKey").trim();
        if (key.isEmpty()) throw new Failure(400, "IDEMPOTENCY_KEY_REQUIRED", "idempotencyKey is required");
        Map<String, Object> plan = plan(str(b, "planCode").trim());
        if (plan == null) throw new Failure(404, "PLAN_NOT_FOUND", "Unknown plan " + str(b, "planCode"));
        if (num(plan, "priceRub") <= 0) throw new Failure(400, "PLAN_NOT_PURCHASABLE", "This plan cannot be bought");
        if (u.anonymous) throw new Failure(403, "ACCOUNT_REQUIRED", "Create an account to buy a plan");
        return payments.computeIfAbsent(u.id + "/" + key, k -> {
            String id = "pay-" + token(8);
            return map("paymentId", id, "status", "PENDING", "planCode", str(plan, "code").toLowerCase(Locale.ROOT),
                "amountRub", num(plan, "priceRub") / 100, "confirmationUrl", baseUrl() + "/billing/confirm/" + id);
        });
    }

    private Object confirmationPage(String paymentId) {
        Map<String, Object> p = payments.values().stream().filter(x -> paymentId.equals(x.get("paymentId"))).findFirst()
            .orElseThrow(() -> new Failure(404, "PAYMENT_NOT_FOUND", "Payment not found"));
        return new Raw(200, "text/html; charset=utf-8", "<html><body><h1>Payment " + paymentId + "</h1><p>Plan " + p.get("planCode")
            + ", " + p.get("amountRub") + " RUB.</p><p>Status: " + p.get("status") + ". This stand-in takes no payments.</p></body></html>");
    }

    private Object announcement(String locale) {
        Map<String, Object> all = obj(data, "announcement");
        String lang = locale.isBlank() ? "en" : locale.toLowerCase(Locale.ROOT).split("[-_]")[0];
        Map<String, Object> a = obj(all, lang);
        if (a == null) {
            lang = "en";
            a = obj(all, lang);
        }
        Map<String, Object> out = a == null ? map("enabled", false) : new LinkedHashMap<>(a);
        out.put("locale", lang);
        return out;
    }

    // --- support

    private Object openConversation(User u, Map<String, Object> b) {
        String locale = str(b, "locale").trim().toLowerCase(Locale.ROOT);
        for (Conversation c : conversations.values()) {
            if (u != null && u.id.equals(c.ownerId) && open(c)) return map("id", c.id, "locale", c.locale);
        }
        Conversation c = new Conversation();
        c.id = "conv-" + token(6);
        c.ownerId = u == null ? null : u.id;
        c.locale = locale.isEmpty() ? "en" : locale;
        c.lastActivity = now();
        conversations.put(c.id, c);
        return map("id", c.id, "locale", c.locale);
    }

    /** Idle conversations close on their own after support.closeAfterIdleMinutes. */
    private boolean open(Conversation c) {
        Instant idleEnd = c.lastActivity.plus(Duration.ofMinutes(num(obj(data, "support"), "closeAfterIdleMinutes")));
        if (c.closedAt == null && !now().isBefore(idleEnd)) c.closedAt = idleEnd;
        return c.closedAt == null;
    }

    private Conversation conversation(String id, User u) {
        Conversation c = conversations.get(id);
        if (c == null || (c.ownerId != null && (u == null || !c.ownerId.equals(u.id)))) {
            throw new Failure(404, "CONVERSATION_NOT_FOUND", "Conversation not found");
        }
        open(c);
        return c;
    }

    private Object history(Conversation c) {
        return map("conversation", map("id", c.id, "locale", c.locale, "closedAt", c.closedAt == null ? null : iso(c.closedAt)),
            "messages", c.messages);
    }

    private Object postMessage(Conversation c, User u, Map<String, Object> b) {
        String message = str(b, "message").trim();
        if (message.isEmpty()) throw new Failure(400, "MESSAGE_REQUIRED", "message is required");
        if (c.closedAt != null) throw new Failure(409, "CONVERSATION_CLOSED", "This conversation is closed, start a new one");
        Reply r = reply(u, message, null, c.locale);
        List<String[]> added = new ArrayList<>(List.<String[]>of(new String[] {"USER", message}));
        for (String[] tool : r.tools()) added.addAll(List.of(new String[] {"TOOL_USE", tool[0]}, new String[] {"TOOL_RESULT", tool[1]}));
        added.add(new String[] {"ASSISTANT", r.text()});
        for (String[] m : added) c.messages.add(map("role", m[0], "content", m[1], "createdAt", iso(now())));
        c.lastActivity = now();
        List<String> deltas = new ArrayList<>();
        Matcher words = Pattern.compile("(\\S+\\s*){1,3}").matcher(r.text());
        while (words.find()) deltas.add(words.group());
        return new Sse(deltas, r.tools().size());
    }

    private Object assistant(User u, Map<String, Object> b) {
        String message = str(b, "message").trim();
        if (message.isEmpty()) throw new Failure(400, "MESSAGE_REQUIRED", "message is required");
        Reply r = reply(u, message, str(b, "snapshot"), "");
        return map("reply", r.text(), "source", "standin-rules", "toolCallCount", r.tools().size());
    }

    /** The assistant stand-in: answers from the topics the message names and the asker's own account. */
    private Reply reply(User u, String message, String snapshot, String locale) {
        String low = message.toLowerCase(Locale.ROOT);
        int en = locale.equals("ru") || low.chars().anyMatch(ch -> ch >= 'а' && ch <= 'я' || ch == 'ё') ? 0 : 1;
        String quoted = message.length() > 100 ? message.substring(0, 100) + "…" : message;
        List<String> parts = new ArrayList<>(List.of(new String[] {"Вы написали: «%s».", "You wrote: \"%s\"."}[en].formatted(quoted)));
        List<String[]> tools = new ArrayList<>();
        if (has(low, "plan", "price", "pay", "тариф", "цен", "оплат")) {
            StringJoiner j = new StringJoiner(", ");
            for (Object o : list(data, "plans")) j.add(str(cast(o), en == 0 ? "displayNameRu" : "displayNameEn") + " — " + num(cast(o), "priceRub") / 100 + " ₽");
            parts.add(new String[] {"Тарифы: ", "Plans: "}[en] + j + ".");
        }
        if (u != null && has(low, "region", "country", "server", "регион", "стран", "сервер")) {
            StringJoiner j = new StringJoiner(", ");
            for (Object code : list(entitlements(u), "allowedRegionCodes")) j.add(String.valueOf(code));
            tools.add(new String[] {"lookup_entitlements", j.toString()});
            parts.add(new String[] {"Вашему тарифу доступны регионы: ", "Regions open on your plan: "}[en] + j + ".");
        }
        if (u != null && has(low, "device", "устройств")) {
            long n = devices.stream().filter(d -> d.userId.equals(u.id) && d.status.equals("ACTIVE")).count();
            tools.add(new String[] {"lookup_devices", String.valueOf(n)});
            parts.add(new String[] {"Привязано устройств: ", "Linked devices: "}[en] + n + ".");
        }
        if (has(low, "connect", "slow", "error", "fail", "vpn", "подключ", "медлен", "ошибк", "не работает")) {
            parts.add(new String[] {"Переключите протокол (REALITY / WebSocket) в настройках и подключитесь снова; если не поможет, отправьте диагностику.",
                "Switch the protocol (REALITY / WebSocket) in Settings and connect again; if that does not help, send diagnostics."}[en]);
        }
        if (parts.size() == 1) {
            parts.add(new String[] {"Передаю вопрос специалисту поддержки, ответ придёт сюда.", "I passed your question to a support specialist; the answer will appear here."}[en]);
        }
        if (snapshot != null && !snapshot.isBlank()) parts.add(new String[] {"Диагностика получена: %d симв.", "Diagnostics received: %d characters."}[en].formatted(snapshot.length()));
        return new Reply(String.join(" ", parts), tools);
    }

    private static boolean has(String text, String... words) {
        for (String w : words) if (text.contains(w)) return true;
        return false;
    }

    // --- diagnostics and connectivity

    private Object diagnostic(User u, Map<String, Object> b) {
        for (String k : List.of("deviceId", "eventId", "eventType")) {
            if (str(b, k).isBlank()) throw new Failure(400, "INVALID_EVENT", k + " is required");
        }
        boolean fresh = diagnosticEventIds.add(str(b, "eventId"));
        if (fresh) {
            Map<String, Object> kept = new LinkedHashMap<>(b);
            kept.put("receivedAt", iso(now()));
            if (u != null) kept.put("userId", u.id);
            diagnosticEvents.add(MiniJson.write(kept));
            devices.stream().filter(d -> d.id.equals(str(b, "deviceId"))).forEach(d -> d.lastSeenAt = now());
        }
        return map("eventId", str(b, "eventId"), "accepted", fresh);
    }

    private Object trace(HttpExchange ex) {
        String ua = ex.getRequestHeaders().getFirst("User-Agent");
        return new Raw(200, "text/plain; charset=utf-8", "fl=standin\nh=" + ex.getRequestHeaders().getFirst("Host")
            + "\nip=" + ex.getRemoteAddress().getAddress().getHostAddress() + "\nts=" + now().getEpochSecond()
            + "\nvisit_scheme=http\nuag=" + (ua == null ? "" : ua) + "\nloc=" + str(obj(data, "trace"), "loc") + "\n");
    }

    // --- helpers

    private Instant now() {
        return Instant.now().plus(clockOffset);
    }

    private static String iso(Instant instant) {
        return instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> plan(String code) {
        for (Object o : list(data, "plans")) if (str(cast(o), "code").equalsIgnoreCase(code)) return cast(o);
        return null;
    }

    private static boolean active(Map<String, Object> region) {
        return !Boolean.FALSE.equals(region.get("isActive"));
    }

    private static Map<String, Object> json(String body) {
        if (body.isBlank()) return new LinkedHashMap<>();
        try {
            if (MiniJson.parse(body) instanceof Map<?, ?> m) return cast(m);
        } catch (RuntimeException ignored) {
            // Reported below.
        }
        throw new Failure(400, "INVALID_JSON", "Request body must be a JSON object");
    }

    private static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) return kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "";
            }
        }
        return "";
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    private static Map<String, Object> obj(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v instanceof Map ? cast(v) : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v instanceof List ? (List<Object>) v : List.of();
    }

    private static String str(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? "" : v.toString();
    }

    private static long num(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v instanceof Number n ? n.longValue() : 0;
    }

    private static boolean bool(Map<String, Object> m, String k) {
        return m != null && Boolean.TRUE.equals(m.get(k));
    }
}
