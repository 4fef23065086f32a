/*
 * Stand-in for the OTA server that ServerApi talks to (https://ota.vendor.example/... and
 * https://fus.vendor.example/...). Used by the tests only. It listens on 127.0.0.1:443 with the
 * certificate that keytool makes at build time (target/ota-stand-in.p12, trusted by the test JVM);
 * the run's hosts file (stubs/hosts) maps both names to this machine, so the app's addresses stay
 * as they are. Its answers are computed from what the run gives it:
 *   queryconfig        the JSON of the configuration file (a 500 when there is none)
 *   querynewfirmware   the package in the packages folder named <from>_to_<to>.zip whose <from> is
 *                      the query's curfirmwarever: its size, SHA-256 (the md5 element), notes from
 *                      <from>_to_<to>.txt and a downloadurl back here; no firmware element when
 *                      none matches
 *   /packages/<file>   the file, honouring a Range header with 206, or whole with 200 after
 *                      ignoreRange(), as a server without Range support answers
 */
package otaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OtaServerStandIn implements AutoCloseable {
    private static final String KEY_STORE = "target/ota-stand-in.p12";
    private static final char[] KEY_STORE_PASSWORD = "ota-stand-in".toCharArray();

    private final File mConfig;
    private final File mPackages;
    private final HttpsServer mServer;
    private final List<String> mRanges = new ArrayList<>();

    public OtaServerStandIn(File config, File packages) throws Exception {
        mConfig = config;
        mPackages = packages;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/ota-server/firmware/config/query", this::config);
        mServer.createContext("/ota-server/firmware/query/for-text-desc", this::query);
        mServer.createContext("/packages/", this::download);
        mServer.start();
    }

    private volatile boolean mRangeIgnored;

    public void ignoreRange() {
        mRangeIgnored = true;
    }

    /** The Range headers of the package downloads so far ("" for none). */
    public List<String> ranges() {
        return mRanges;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void config(HttpExchange exchange) throws IOException {
        form(exchange);
        if (!mConfig.isFile()) {
            reply(exchange, 500, "no configuration");
            return;
        }
        reply(exchange, 200, new String(Files.readAllBytes(mConfig.toPath()), StandardCharsets.UTF_8));
    }

    private void query(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><firmwareupdate>");
        File[] files = mPackages.listFiles((dir, name) -> name.startsWith(form.get("curfirmwarever") + "_to_") && name.endsWith(".zip"));
        if (files != null && files.length > 0) {
            File zip = files[0];
            String name = zip.getName().substring(0, zip.getName().length() - 4);
            File notes = new File(mPackages, name + ".txt");
            xml.append("<firmware><name>").append(name).append("</name>")
                    .append("<object_to_name>").append(name.substring(name.indexOf("_to_") + 4)).append("</object_to_name>")
                    .append("<md5>").append(sha256(zip)).append("</md5>")
                    .append("<size>").append(zip.length()).append("</size>")
                    .append("<level>0</level><needbackup>0</needbackup>")
                    .append("<downloadurl>https://ota.vendor.example/packages/").append(zip.getName()).append("</downloadurl>");
            if (notes.isFile()) {
                xml.append("<desc_en><![CDATA[").append(new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8))
                        .append("]]></desc_en>");
            }
            xml.append("</firmware>");
        }
        reply(exchange, 200, xml.append("</firmwareupdate>").toString());
    }

    private void download(HttpExchange exchange) throws IOException {
        File file = new File(mPackages, exchange.getRequestURI().getPath().substring("/packages/".length()));
        if (!file.isFile()) {
            reply(exchange, 404, "no such package");
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        mRanges.add(range == null ? "" : range);
        long length = file.length();
        long start = 0;
        if (!mRangeIgnored && range != null && range.startsWith("bytes=")) {
            // Only the start of a bytes= range is read, so the reply always runs to the last byte,
            // whereas an HTTP server that honours the whole range sends just the bytes asked for.
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(range == null || mRangeIgnored ? 200 : 206, length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
