// Stand-in for the SDK's back end (api.sdk-host.example over HTTPS, report.example over HTTP),
// which can't be had here. Run from the project root: java stubs/backend/BackendStub.java
// It lists and serves the zips in stubs/plugins/, signed with its own key (which the shell's
// built-in key rejects, as it must), and checks and prints the error reports. One line in
// /etc/hosts points both names at 127.0.0.1; the certificate is in backend.p12 beside this file.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendStub {
    static final File PLUGINS = new File("stubs/plugins");
    static final char[] PASSWORD = "changeit".toCharArray();
    static PrivateKey signKey;

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/backend/backend.p12")) {
            keyStore.load(in, PASSWORD);
        }
        signKey = (PrivateKey) keyStore.getKey("backend", PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[] { https, http }) {
            server.createContext("/", BackendStub::handle);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
        }
        log("listening on 127.0.0.1:443 (TLS) and 127.0.0.1:80");
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        log(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try {
            if (path.equals("/plugin/config") || path.equals("/service/version/plugin")) {
                reply(exchange, 200, pluginList().getBytes(UTF_8));
            } else if (path.startsWith("/plugins/")) {
                serveFile(exchange, new File(PLUGINS, path.substring("/plugins/".length())));
            } else if (path.equals("/sdk_error.php")) {
                report(exchange, "SIGN_KEY_PLACEHOLDER");
            } else if (path.equals("/front_error.php")) {
                report(exchange, "REPORT_SIGN_KEY");
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            reply(exchange, 500, new byte[0]);
        }
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String md5(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    /** {"plugins":[...]}: an entry for each zip, its md5 signed with this stand-in's own key. */
    static String pluginList() throws Exception {
        File[] zips = PLUGINS.listFiles((dir, name) -> name.endsWith(".zip"));
        Arrays.sort(zips);
        StringBuilder json = new StringBuilder("{\"plugins\":[");
        for (int i = 0; i < zips.length; i++) {
            String file = zips[i].getName();
            String md5 = md5(Files.readAllBytes(zips[i].toPath()));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signKey);
            signature.update(md5.getBytes(UTF_8));
            String sign = Base64.getEncoder().encodeToString(signature.sign());
            json.append(i == 0 ? "" : ",").append(String.format(
                    "{\"name\":\"%s\",\"file\":\"%s\",\"url\":\"http://api.sdk-host.example/plugins/%s\","
                            + "\"md5\":\"%s\",\"sign\":\"%s\",\"devLog\":false}",
                    file.substring(0, file.length() - 4), file, file, md5, sign));
        }
        return json.append("]}").toString();
    }

    /** The whole file, or a 206 slice for "Range: bytes=a-b". */
    static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getParentFile().equals(PLUGINS)) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m == null || !m.matches()) {
            reply(exchange, 200, bytes);
            return;
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(m.group(2)), bytes.length - 1);
        if (from > to) {
            reply(exchange, 416, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        reply(exchange, 206, Arrays.copyOfRange(bytes, from, to + 1));
    }

    /** A form of time, flag and data; flag must be md5(data + time + key). Answers "1", or "0". */
    static void report(HttpExchange exchange, String key) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        String data = form.getOrDefault("data", "");
        boolean ok = md5((data + form.get("time") + key).getBytes(UTF_8)).equals(form.get("flag"));
        log("report " + exchange.getRequestURI().getPath() + " flag " + (ok ? "ok" : "bad") + ": "
                + URLDecoder.decode(data, UTF_8));
        reply(exchange, 200, (ok ? "1" : "0").getBytes(UTF_8));
    }
}
