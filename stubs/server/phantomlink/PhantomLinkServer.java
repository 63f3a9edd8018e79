/*
 * Stand-in for the PhantomLink sync server, which these machines lack: a small working server
 * written from the calls of the app's PhantomLinkSync. It serves GET and PUT of
 * /v1/phantom-kingdom/save over HTTPS with Basic authentication per Arena user (the first login
 * of a user name creates the account, as the game server does; a wrong password answers 401),
 * stores one save per user on disk, and gives each write a new revision, sent as a quoted ETag.
 * It also listens on the Arena port that the app's server test connects to.
 *
 * Start: java stubs/server/phantomlink/PhantomLinkServer.java [--dir D] [--port P] [--arena-port A]
 * On its first start it makes its certificate for localhost (D/server.p12) and a trust store that
 * holds it (D/truststore.p12, password "changeit") for the app's JVM, with the JDK's keytool.
 */
package phantomlink;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PhantomLinkServer {
    static final String PATH = "/v1/phantom-kingdom/save";
    static final int LIMIT = 1024 * 1024;
    static final char[] PASSWORD = "changeit".toCharArray();

    private final File dir;
    private final HttpsServer https;
    private final ServerSocket arena;

    private PhantomLinkServer(File dir, int port, int arenaPort) throws Exception {
        this.dir = dir;
        File keys = certificate(dir);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(store, PASSWORD);
        // The JDK's own TLS, whatever provider the hosting JVM put first.
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        InetAddress local = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(local, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();
        arena = new ServerSocket(arenaPort, 50, local);
        Thread acceptor = new Thread(() -> {
            // The server test only connects; each connection is closed at once.
            while (!arena.isClosed()) {
                try (Socket ignored = arena.accept()) {
                    // nothing to say
                } catch (IOException failed) {
                    // a failed accept ends only that connection
                }
            }
        }, "arena");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server on localhost; port 0 picks a free port. */
    public static PhantomLinkServer start(File dir, int port, int arenaPort) throws Exception {
        return new PhantomLinkServer(dir, port, arenaPort);
    }

    public int port() {
        return https.getAddress().getPort();
    }

    public String origin() {
        return "https://localhost:" + port();
    }

    /** Makes the key store of the server and the trust store of its clients, once. */
    static File certificate(File dir) throws Exception {
        File keys = new File(dir, "server.p12");
        File trust = new File(dir, "truststore.p12");
        if (keys.isFile() && trust.isFile()) return keys;
        Files.createDirectories(dir.toPath());
        keys.delete();
        trust.delete();
        File cert = new File(dir, "server.crt");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        String pass = new String(PASSWORD);
        run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", pass);
        run(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", keys.getPath(),
                "-storepass", pass, "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "phantomlink", "-file", cert.getPath(),
                "-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", pass);
        return keys;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestURI().getPath().equals(PATH)) {
                answer(exchange, 404, null, null);
                return;
            }
            String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"PhantomLink\"");
                answer(exchange, 401, null, null);
                return;
            }
            String name = HexFormat.of().formatHex(user.getBytes(StandardCharsets.UTF_8));
            File save = new File(dir, "saves/" + name + ".zip");
            File revision = new File(dir, "saves/" + name + ".rev");
            long current = revision.isFile() ? Long.parseLong(Files.readString(revision.toPath()).trim()) : 0;
            String etag = "\"" + current + "\"";
            switch (exchange.getRequestMethod()) {
                case "GET" -> {
                    if (current == 0) answer(exchange, 404, null, null);
                    else answer(exchange, 200, etag, Files.readAllBytes(save.toPath()));
                }
                case "PUT" -> {
                    String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
                    String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
                    int created;
                    if ("*".equals(ifNoneMatch)) created = current == 0 ? 201 : 412;
                    else if (ifMatch != null) created = current != 0 && ifMatch.equals(etag) ? 200 : 412;
                    else created = 428;
                    byte[] body = exchange.getRequestBody().readNBytes(LIMIT + 1);
                    if (body.length > LIMIT) created = 413;
                    if (created >= 400) {
                        answer(exchange, created, null, null);
                        return;
                    }
                    Files.createDirectories(save.getParentFile().toPath());
                    Files.write(save.toPath(), body);
                    Files.writeString(revision.toPath(), Long.toString(current + 1));
                    answer(exchange, created, "\"" + (current + 1) + "\"", null);
                }
                default -> answer(exchange, 405, null, null);
            }
        }
    }

    /** The user of a valid Basic authorization, or null; a new user name becomes an account. */
    private String authenticate(String header) throws IOException {
        if (header == null || !header.startsWith("Basic ")) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon <= 0) return null;
        String user = pair.substring(0, colon);
        String hash = sha256(pair.substring(colon + 1));
        File file = new File(dir, "accounts.properties");
        Properties accounts = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                accounts.load(in);
            }
        }
        String known = accounts.getProperty(user);
        if (known != null) return known.equals(hash) ? user : null;
        accounts.setProperty(user, hash);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            accounts.store(out, "PhantomLink stand-in accounts: user = SHA-256 of the password");
        }
        return user;
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String etag, byte[] body) throws IOException {
        if (etag != null) exchange.getResponseHeaders().set("ETag", etag);
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = new File("target/phantomlink");
        int port = 8443;
        int arenaPort = 80;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dir" -> dir = new File(args[i + 1]);
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--arena-port" -> arenaPort = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        PhantomLinkServer server = start(dir, port, arenaPort);
        System.out.println("PhantomLink stand-in: sync origin " + server.origin() + ", Arena port " + arenaPort
                + ", trust store " + new File(dir, "truststore.p12").getAbsolutePath());
    }
}
