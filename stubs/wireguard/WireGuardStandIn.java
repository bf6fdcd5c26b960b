// Stand-in for the WireGuard program libgenywireguard.so (a native executable shipped in the
// app's native library directory, not available here). It is a host: run with -keygen it prints a
// fresh X25519 key pair as JSON; run with -config <client.json> it answers the local status API on
// 127.0.0.1:18089 (/ready, /health, /share) as a connected tunnel would and relays SOCKS5 CONNECT
// requests on 127.0.0.1:10871 directly, without any WireGuard transport. install(dir) writes the
// shell wrapper "libgenywireguard.so" that runs this class, for tests and the launcher.
package wireguard;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WireGuardStandIn {
    private static String sharePath = "";

    public static void main(String[] args) throws Exception {
        if (args.length == 1 && "-keygen".equals(args[0])) {
            KeyPair pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            System.out.println(new JSONObject()
                    .put("private_key", lastBytes(pair.getPrivate().getEncoded()))
                    .put("public_key", lastBytes(pair.getPublic().getEncoded())));
            return;
        }
        if (args.length != 2 || !"-config".equals(args[0])) {
            System.exit(2);
        }
        sharePath = new JSONObject(new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8))
                .optString("share_path");
        ServerSocket socks = listen(10871);
        Thread socksThread = new Thread(() -> serve(socks, true));
        socksThread.setDaemon(true);
        socksThread.start();
        serve(listen(18089), false);
    }

    /** Install the wrapper the app runs as <nativeLibraryDir>/libgenywireguard.so. */
    public static File install(File dir) throws Exception {
        dir.mkdirs();
        File wrapper = new File(dir, "libgenywireguard.so");
        String script = "#!/bin/sh\n# Stand-in wrapper for libgenywireguard.so: runs wireguard.WireGuardStandIn.\n"
                + "exec '" + System.getProperty("java.home") + "/bin/java' -cp '" + System.getProperty("java.class.path")
                + "' wireguard.WireGuardStandIn \"$@\"\n";
        Files.write(wrapper.toPath(), script.getBytes(StandardCharsets.UTF_8));
        wrapper.setExecutable(true);
        return wrapper;
    }

    private static String lastBytes(byte[] encoded) {
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
    }

    private static ServerSocket listen(int port) throws Exception {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server;
    }

    private static void serve(ServerSocket server, boolean socks) {
        while (true) {
            try {
                Socket client = server.accept();
                Thread worker = new Thread(() -> {
                    try (Socket c = client) {
                        if (socks) {
                            socks(c);
                        } else {
                            status(c);
                        }
                    } catch (Exception ignored) {
                    }
                });
                worker.setDaemon(true);
                worker.start();
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void status(Socket client) throws Exception {
        StringBuilder request = new StringBuilder();
        InputStream in = client.getInputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            request.append((char) b);
        }
        String path = request.toString().split(" ")[1];
        JSONObject body = new JSONObject().put("ok", true).put("ready", true).put("handshake_observed", true)
                .put("paths_live", 1).put("routes_available", 1).put("transport_failures", 0);
        if ("/health".equals(path)) {
            body.put("probe_configured", true).put("probe_status", 204);
        } else if ("/share".equals(path)) {
            File share = new File(sharePath);
            JSONObject config = share.isFile()
                    ? new JSONObject(new String(Files.readAllBytes(share.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
            JSONArray peers = new JSONArray();
            JSONArray configured = config.optJSONArray("peers");
            for (int i = 0; configured != null && i < configured.length(); i++) {
                peers.put(new JSONObject().put("public_key", configured.getJSONObject(i).optString("public_key"))
                        .put("last_handshake", 0).put("rx", 0).put("tx", 0).put("flows", 0).put("refused", 0));
            }
            body = new JSONObject().put("listen", config.optString("listen")).put("running", share.isFile())
                    .put("peers", peers).put("refused_tcp", 0);
        }
        client.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: application/json\r\n\r\n" + body)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void socks(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        in.readNBytes(in.read() == 5 ? in.read() : 0);
        out.write(new byte[]{5, 0});
        byte[] head = in.readNBytes(4);
        String host = head[3] == 1 ? InetAddress.getByAddress(in.readNBytes(4)).getHostAddress()
                : new String(in.readNBytes(in.read()), StandardCharsets.US_ASCII);
        int port = (in.read() << 8) | in.read();
        try (Socket upstream = new Socket(host, port)) {
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(upstream.getOutputStream());
                    upstream.shutdownOutput();
                } catch (Exception ignored) {
                }
            });
            up.setDaemon(true);
            up.start();
            upstream.getInputStream().transferTo(out);
        }
    }
}
