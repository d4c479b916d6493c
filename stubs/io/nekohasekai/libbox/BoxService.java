// Stand-in for libbox's BoxService (io.nekohasekai.libbox), the sing-box engine, written from the
// app's calls. It opens no tun: start() binds the config's "self-check-in" mixed inbound on
// 127.0.0.1 and serves it as an HTTP proxy (CONNECT and absolute-form requests) that dials this
// machine only; other destinations get 502. It also starts the host's default-interface monitor
// and reports through PlatformInterface.writeLog; close() frees the port and stops the monitor.
package io.nekohasekai.libbox;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BoxService {
    private static final String SELF_CHECK_TAG = "self-check-in";

    private final PlatformInterface platform;
    private final int selfCheckPort;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final InterfaceUpdateListener interfaceListener = (name, index, expensive, constrained) ->
        log("network: default interface " + (name.isEmpty() ? "none" : name + "#" + index));
    private volatile ServerSocket server;
    private volatile boolean monitorStarted;
    private volatile boolean closed;

    /**
     * The constructor reads only the self-check-in inbound, which must be of type mixed with a
     * listen_port in 1–65535, and whether outbounds is non-empty; the rest of the config, the
     * tun-in inbound included, goes unchecked. Real sing-box decodes every inbound, outbound and
     * route entry and has no required inbound tag.
     */
    BoxService(String configContent, PlatformInterface platform) throws Exception {
        this.platform = platform;
        JSONObject root = new JSONObject(configContent);
        JSONArray inbounds = root.optJSONArray("inbounds");
        int port = 0;
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && SELF_CHECK_TAG.equals(inbound.optString("tag"))) {
                if (!"mixed".equals(inbound.optString("type"))) {
                    throw new Exception("decode config: inbound " + SELF_CHECK_TAG + " is not of type mixed");
                }
                port = inbound.optInt("listen_port", 0);
            }
        }
        if (port <= 0 || port > 65535) {
            throw new Exception("decode config: missing inbound " + SELF_CHECK_TAG + " with a listen_port");
        }
        JSONArray outbounds = root.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new Exception("decode config: no outbounds");
        }
        this.selfCheckPort = port;
    }

    public void start() throws Exception {
        if (closed) throw new Exception("start service: service closed");
        ServerSocket socket = new ServerSocket();
        try {
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), selfCheckPort));
        } catch (BindException error) {
            socket.close();
            String message = "start inbound/mixed[" + SELF_CHECK_TAG + "]: listen tcp 127.0.0.1:" + selfCheckPort
                + ": bind: address already in use";
            Libbox.writeStderr("FATAL " + message);
            throw new Exception(message);
        }
        server = socket;
        Thread acceptor = new Thread(this::acceptLoop, "libbox-standin-" + SELF_CHECK_TAG);
        acceptor.setDaemon(true);
        acceptor.start();
        log("inbound/mixed[" + SELF_CHECK_TAG + "]: tcp server started at 127.0.0.1:" + selfCheckPort);
        platform.startDefaultInterfaceMonitor(interfaceListener);
        monitorStarted = true;
        log("sing-box started (stand-in)");
    }

    public void close() throws Exception {
        if (closed) return;
        closed = true;
        ServerSocket socket = server;
        if (socket != null) socket.close();
        for (Socket open : sockets) {
            try { open.close(); } catch (Exception ignored) { }
        }
        if (monitorStarted) platform.closeDefaultInterfaceMonitor(interfaceListener);
        log("sing-box closed (stand-in)");
    }

    private void log(String message) {
        platform.writeLog(message);
    }

    private void acceptLoop() {
        ServerSocket socket = server;
        while (!closed) {
            try {
                Socket client = socket.accept();
                sockets.add(client);
                Thread worker = new Thread(() -> serve(client), "libbox-standin-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (Exception error) {
                if (!closed) log("ERROR inbound/mixed[" + SELF_CHECK_TAG + "]: accept: " + error.getMessage());
                return;
            }
        }
    }

    private void serve(Socket client) {
        Socket upstream = null;
        try {
            client.setSoTimeout(30_000);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            if (head == null) return;
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            if (request.length != 3) {
                reply(out, "400 Bad Request");
                return;
            }
            boolean tunnel = request[0].equalsIgnoreCase("CONNECT");
            String host;
            int port;
            String forwardHead = null;
            if (tunnel) {
                int colon = request[1].lastIndexOf(':');
                host = request[1].substring(0, colon);
                port = Integer.parseInt(request[1].substring(colon + 1));
            } else {
                URI uri = new URI(request[1]);
                host = uri.getHost();
                port = uri.getPort() == -1 ? 80 : uri.getPort();
                StringBuilder forward = new StringBuilder(request[0]).append(' ')
                    .append(uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                    .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                    .append(' ').append(request[2]).append("\r\n");
                for (int i = 1; i < lines.length; i++) {
                    String lower = lines[i].toLowerCase(Locale.ROOT);
                    if (!lower.startsWith("proxy-") && !lower.startsWith("connection:")) {
                        forward.append(lines[i]).append("\r\n");
                    }
                }
                forwardHead = forward.append("Connection: close\r\n\r\n").toString();
            }
            if (host == null || !isThisMachine(host)) {
                log("ERROR outbound/vless[proxy]: dial " + host + ":" + port + " refused: the stand-in reaches this machine only");
                reply(out, "502 Bad Gateway");
                return;
            }
            log("outbound/vless[proxy]: outbound connection to " + host + ":" + port);
            upstream = new Socket();
            sockets.add(upstream);
            upstream.connect(new InetSocketAddress(stripBrackets(host), port), 5_000);
            OutputStream upstreamOut = upstream.getOutputStream();
            if (tunnel) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } else {
                upstreamOut.write(forwardHead.getBytes(StandardCharsets.ISO_8859_1));
                upstreamOut.flush();
            }
            Socket back = upstream;
            // The answer's end closes both sides; the request's end only half-closes upstream.
            Thread downstream = new Thread(() -> {
                pipe(back, client);
                closeQuietly(client);
                closeQuietly(back);
            }, "libbox-standin-pipe");
            downstream.setDaemon(true);
            downstream.start();
            pipe(client, upstream);
            try { upstream.shutdownOutput(); } catch (Exception ignored) { }
            downstream.join(30_000);
        } catch (Exception error) {
            if (!closed) log("ERROR outbound/vless[proxy]: " + error.getMessage());
        } finally {
            closeQuietly(client);
            closeQuietly(upstream);
        }
    }

    private void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (Exception ignored) {
            // One side closed; the other side is closed by serve().
        }
    }

    private static String readHead(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int next;
        while ((next = in.read()) != -1) {
            head.write(next);
            matched = (next == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (next == '\r' ? 1 : 0);
            if (matched == 4) return head.toString("ISO-8859-1");
            if (head.size() > 65_536) throw new Exception("request head too large");
        }
        return null;
    }

    private static void reply(OutputStream out, String status) throws Exception {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
            .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static boolean isThisMachine(String host) {
        String bare = stripBrackets(host);
        return bare.equalsIgnoreCase("localhost") || bare.equals("::1")
            || bare.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    }

    private static String stripBrackets(String host) {
        return host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
    }

    private void closeQuietly(Socket socket) {
        if (socket == null) return;
        sockets.remove(socket);
        try { socket.close(); } catch (Exception ignored) { }
    }
}
