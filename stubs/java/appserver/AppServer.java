/*
 * Stand-in for the app's server (the real one cannot be had here): a small working HTTP server
 * on 127.0.0.1 that speaks the app's protocol as DataBuilder writes it and DataParser reads it.
 * It serves the router (file service URLs, update info, message pulls) and the file upload and
 * download services, keeping everything in the folder it is given:
 *   files/<guid>               whole files, uploaded or to download
 *   blocks/<guid>/<n>          upload blocks until all are in
 *   update/<version>.apk       new app versions; the highest is the one offered
 *   messages/<user>.json       a JSON array of messages, given out and removed by a pull
 * Start: mvn -q compile exec:java -Dexec.mainClass=appserver.AppServer -Dappserver.port=8080
 *          -Dappserver.dir=/tmp/appserver (see main for the other settings)
 */
package appserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {

    public static final String ROUTER_PATH = "/LYAPPServer/WSDLServices";
    public static final String UPLOAD_PATH = "/LYAPPServer/FileUploadService";
    public static final String DOWNLOAD_PATH = "/LYAPPServer/FileDownloadService";
    /** The default key the app is built with. */
    public static final String DEFAULT_KEY = "YOUR_DEFAULT_KEY";
    private static final int BLOCK_SIZE = 64 * 1024;
    private static final String OK = "0000";
    private static final String FILE_NOT_FOUND = "10040010";

    private final ObjectMapper mMapper = new ObjectMapper();
    private final File mDir;
    private final String mDefaultKey;
    private final Map<String, String> mDynamicKeys;
    private final Set<String> mEndPackets = Collections.synchronizedSet(new HashSet<String>());
    private final HttpServer mServer;

    /**
     * @param port        0 for any free port
     * @param dir         the folder the server keeps its files in
     * @param defaultKey  the key both sides are built with
     * @param dynamicKeys each user's dynamic key
     */
    public AppServer(int port, File dir, String defaultKey, Map<String, String> dynamicKeys) throws IOException {
        mDir = dir;
        mDefaultKey = defaultKey;
        mDynamicKeys = dynamicKeys;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.createContext(ROUTER_PATH, exchange -> handle(exchange, this::router));
        mServer.createContext(UPLOAD_PATH, exchange -> handle(exchange, this::upload));
        mServer.createContext(DOWNLOAD_PATH, exchange -> handle(exchange, this::download));
    }

    public AppServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public File getFile(String guid) {
        return new File(mDir, "files/" + guid);
    }

    /** Whether a download's end packet came for this guid. */
    public boolean hasEndPacket(String guid) {
        return mEndPackets.contains(guid);
    }

    /**
     * Settings, as system properties: appserver.port (8080), appserver.dir (appserver),
     * appserver.defaultKey (the app's default key) and appserver.dynamicKeys (USER=KEY,USER=KEY).
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("appserver.port", "8080"));
        File dir = new File(System.getProperty("appserver.dir", "appserver"));
        Map<String, String> dynamicKeys = new HashMap<>();
        for (String pair : System.getProperty("appserver.dynamicKeys", "").split(",")) {
            if (pair.contains("=")) {
                dynamicKeys.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        AppServer server = new AppServer(port, dir, System.getProperty("appserver.defaultKey", DEFAULT_KEY), dynamicKeys).start();
        System.out.println("App server on " + server.url(ROUTER_PATH) + ", files in " + dir.getAbsolutePath());
    }

    /** What a service answers: the outer error, and the body's result. */
    private static class Reply {
        final String error;
        final String message;
        final Object result;

        Reply(String error, String message, Object result) {
            this.error = error;
            this.message = message;
            this.result = result;
        }

        static Reply ok(Object result) {
            return new Reply(OK, "success", result);
        }
    }

    private interface Service {
        Reply serve(Map<String, Object> param, Map<String, Object> body) throws Exception;
    }

    private void handle(HttpExchange exchange, Service service) throws IOException {
        String text;
        try {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String value = form.startsWith("json=") ? form.substring(5) : form;
            String json = URLDecoder.decode(URLDecoder.decode(value, "ISO-8859-1"), "UTF-8");
            text = answer(mMapper.readValue(json, Map.class), service);
        } catch (Exception e) {
            text = envelope(0, plainData(new Reply("9999", "Bad request: " + e, null)));
        }
        byte[] bytes = URLEncoder.encode(text, "UTF-8").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private String answer(Map<String, Object> request, Service service) throws Exception {
        int type = Integer.parseInt(String.valueOf(request.get("encrytype")));
        if (type == 0) {
            Map<String, Object> param = (Map<String, Object>) request.get("data");
            return envelope(0, plainData(service.serve(param, (Map<String, Object>) param.get("body"))));
        }
        Map<String, Object> param = mMapper.readValue(decrypt(cipherName(type), mDefaultKey, (String) request.get("data")), Map.class);
        boolean isDefault = "1".equals(param.get("isdefault"));
        String bodyKey = isDefault ? mDefaultKey : mDynamicKeys.get(String.valueOf(param.get("user")));
        Map<String, Object> body = mMapper.readValue(decrypt(cipherName(type), bodyKey, (String) param.get("body")), Map.class);
        Reply reply = service.serve(param, body);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("isdefault", isDefault ? "1" : "0");
        data.put("error", reply.error);
        data.put("errormassage", reply.message);
        try {
            data.put("body", encrypt(cipherName(type), bodyKey, mMapper.writeValueAsString(businessBody(reply))));
            return envelope(type, encrypt(cipherName(type), mDefaultKey, mMapper.writeValueAsString(data)));
        } catch (Exception e) {
            // The default key does not fit this cipher: the reply cannot be enciphered.
            return envelope(0, plainData(new Reply("9999", "Cannot encipher the reply: " + e, null)));
        }
    }

    private String envelope(int type, Object data) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("protocolversion", "1.0");
        reply.put("encrytype", String.valueOf(type));
        reply.put("data", data);
        return mMapper.writeValueAsString(reply);
    }

    private Map<String, Object> plainData(Reply reply) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("error", reply.error);
        data.put("errormassage", reply.message);
        data.put("body", businessBody(reply));
        return data;
    }

    private Map<String, Object> businessBody(Reply reply) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", reply.error);
        body.put("errormessage", reply.message);
        body.put("result", reply.result);
        return body;
    }

    private static String cipherName(int type) {
        switch (type) {
            case 1: return "DES";
            case 3: return "AES";
            case 5: return "DESede";
            default: throw new IllegalArgumentException("unknown encrytype " + type);
        }
    }

    private static String encrypt(String cipherName, String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance(cipherName);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), cipherName));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decrypt(String cipherName, String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance(cipherName);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), cipherName));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    // ---- router ----

    @SuppressWarnings("unchecked")
    private Reply router(Map<String, Object> param, Map<String, Object> body) throws Exception {
        String serverCode = String.valueOf(param.get("servercode"));
        String functionCode = String.valueOf(body.get("functioncode"));
        if ("1006".equals(serverCode) && "10060003".equals(functionCode)) {
            Map<String, Object> urls = new LinkedHashMap<>();
            urls.put("downloadfileservice", url(DOWNLOAD_PATH));
            urls.put("uploadfileservice", url(UPLOAD_PATH));
            return Reply.ok(urls);
        }
        if ("1005".equals(serverCode) && "10050001".equals(functionCode)) {
            Map<String, Object> parameters = (Map<String, Object>) body.get("parameters");
            return Reply.ok(updateInfo(String.valueOf(parameters.get("currentversion"))));
        }
        return Reply.ok(pullMessages(String.valueOf(param.get("user"))));
    }

    private Map<String, Object> updateInfo(String currentVersion) throws IOException {
        String latest = currentVersion;
        File[] apks = new File(mDir, "update").listFiles((dir, name) -> name.endsWith(".apk"));
        if (apks != null) {
            for (File apk : apks) {
                String version = apk.getName().substring(0, apk.getName().length() - 4);
                if (compareVersions(version, latest) > 0) {
                    latest = version;
                }
            }
        }
        boolean newer = compareVersions(latest, currentVersion) > 0;
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("latestversion", latest);
        info.put("upgradeflag", newer ? "1" : "0");
        info.put("mandatory", "0");
        info.put("serverurl", url(DOWNLOAD_PATH));
        if (newer) {
            // The new version is offered through the download service under its own guid.
            String guid = "update-" + latest;
            File apk = new File(mDir, "update/" + latest + ".apk");
            getFile(guid).getParentFile().mkdirs();
            Files.copy(apk.toPath(), getFile(guid).toPath(), StandardCopyOption.REPLACE_EXISTING);
            info.put("fileguid", guid);
            info.put("filepath", "update/" + apk.getName());
            info.put("filesize", String.valueOf(apk.length()));
            info.put("description", "Version " + latest);
        }
        return info;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private synchronized List<Object> pullMessages(String user) throws IOException {
        File file = new File(mDir, "messages/" + user + ".json");
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        @SuppressWarnings("unchecked")
        List<Object> messages = mMapper.readValue(file, List.class);
        file.delete();
        return messages;
    }

    // ---- file services ----

    private Reply upload(Map<String, Object> param, Map<String, Object> body) throws IOException {
        String guid = String.valueOf(body.get("guid"));
        int current = Integer.parseInt(String.valueOf(body.get("datapacketcurrent")));
        File blocks = new File(mDir, "blocks/" + guid);
        if (current == -1) {
            getFile(guid).delete();
            deleteBlocks(blocks);
            return Reply.ok(Collections.singletonMap("iscomplete", "1"));
        }
        int count = Integer.parseInt(String.valueOf(body.get("datapacketcount")));
        blocks.mkdirs();
        Files.write(new File(blocks, String.valueOf(current)).toPath(),
                Base64.getMimeDecoder().decode(String.valueOf(body.get("content"))));
        for (int i = 1; i <= count; i++) {
            if (!new File(blocks, String.valueOf(i)).isFile()) {
                return Reply.ok(Collections.singletonMap("iscomplete", "0"));
            }
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (int i = 1; i <= count; i++) {
            whole.write(Files.readAllBytes(new File(blocks, String.valueOf(i)).toPath()));
        }
        getFile(guid).getParentFile().mkdirs();
        Files.write(getFile(guid).toPath(), whole.toByteArray());
        deleteBlocks(blocks);
        return Reply.ok(Collections.singletonMap("iscomplete", "1"));
    }

    private static void deleteBlocks(File blocks) {
        File[] files = blocks.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        blocks.delete();
    }

    private Reply download(Map<String, Object> param, Map<String, Object> body) throws IOException {
        String guid = String.valueOf(body.get("guid"));
        int current = Integer.parseInt(String.valueOf(body.get("datapacketcurrent")));
        File file = getFile(guid);
        if (current == -2) {
            mEndPackets.add(guid);
            return Reply.ok(new HashMap<String, Object>());
        }
        if (!file.isFile()) {
            return new Reply(FILE_NOT_FOUND, "File not found: " + guid, null);
        }
        long size = file.length();
        if (current == -1) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("filesize", String.valueOf(size));
            info.put("datapacketcount", String.valueOf((size + BLOCK_SIZE - 1) / BLOCK_SIZE));
            return Reply.ok(info);
        }
        long from = (long) (current - 1) * BLOCK_SIZE;
        byte[] block = new byte[(int) Math.max(0, Math.min(BLOCK_SIZE, size - from))];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            in.readFully(block);
        }
        boolean zip = "1".equals(String.valueOf(body.get("compresstype")));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("content", Base64.getEncoder().encodeToString(zip ? zip(block) : block));
        result.put("compresstype", zip ? "1" : "0");
        return Reply.ok(result);
    }

    private static byte[] zip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("block"));
            zip.write(data);
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
