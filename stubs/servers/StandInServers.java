// Stand-in for the app's servers, run on this machine over HTTPS on port 443 of 127.0.0.1:
// the licence server of the online course, which always refuses a login, and the video and image
// servers, which serve files from folders of the repo. Runs reach them through a hosts file and a
// trust store (see README), never the real hosts.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {
    private StandInServers() {
    }

    /**
     * @param keyStore PKCS12 key store with the servers' key and certificate
     * @param videos   folder with HD/ and WVGA/ video files
     * @param images   folder with the question images
     */
    public static HttpsServer start(File keyStore, char[] password, File videos, File images) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Each connection gets its own thread: a client may hold one open while it opens another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/iFConnect/ifConnectApp.asp", StandInServers::login);
        server.createContext("/videos/Android/", exchange -> serveFile(exchange, videos, "/videos/Android/"));
        server.createContext("/gfx2/large/", exchange -> serveFile(exchange, images, "/gfx2/large/"));
        server.start();
        return server;
    }

    /** The licence server refuses every login, naming why as the app's error key. */
    private static void login(HttpExchange exchange) throws IOException {
        String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String user = "";
        String passwordHash = "";
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            String value = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
            if (pair[0].equals("u")) {
                user = value;
            } else if (pair[0].equals("h")) {
                passwordHash = value;
            }
        }
        String error = user.isEmpty() || passwordHash.isEmpty() ? "Arguments invalid: empty" : "cERROR_LOGIN_REFUSED";
        reply(exchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><error>" + error + "</error></response>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void serveFile(HttpExchange exchange, File folder, String prefix) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(prefix.length());
        File file = new File(folder, name);
        if (name.contains("..") || !file.isFile()) {
            reply(exchange, 404, new byte[0]);
        } else {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
