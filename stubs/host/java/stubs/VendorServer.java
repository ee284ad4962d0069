// A stand-in for the vendor's server, serving only the calls the app makes, on loopback.
// Its sign-in part is a plain stand-in: any account with a non-empty password gets a token.
package stubs;

import com.example.newbms.network.NetUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class VendorServer {

    public static final int PORT = 18080;
    public static final String FIRMWARE_PATH = "firmware/firmware.bin";
    private static final String NOT_FOUND = "未找到设备信息";

    /** One registered device, as register and alter send it. */
    public record Device(int id, String macAddr, String deviceMode, String productNo, String deviceType) {
    }

    private static HttpServer server;
    private static String token;
    private static int nextId;
    private static final Map<String, Device> devices = new LinkedHashMap<>();
    private static String firmwareVersion;
    private static byte[] firmware;
    private static final List<String> requests = new ArrayList<>();

    private VendorServer() {
    }

    /** Starts with fresh state (no token, no devices, firmware from stubs/firmware); no-op when running. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        token = null;
        nextId = 1;
        devices.clear();
        requests.clear();
        Path dir = Path.of("stubs", "firmware");
        firmwareVersion = Files.readString(dir.resolve("version.txt")).trim();
        firmware = Files.readAllBytes(dir.resolve("firmware.bin"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", VendorServer::handle);
        server.start();
    }

    /** Stops the server, e.g. to simulate "server down"; no-op when stopped. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized String token() {
        return token;
    }

    public static synchronized Map<String, Device> devices() {
        return new LinkedHashMap<>(devices);
    }

    /** bytes null: the server has no file for this version, and getVersion names no filePath. */
    public static synchronized void setFirmware(String version, byte[] bytes) {
        firmwareVersion = version;
        firmware = bytes == null ? null : bytes.clone();
    }

    /** Registers a device as an earlier register call would have. */
    public static synchronized void addDevice(String macAddr, String deviceMode, String productNo, String deviceType) {
        devices.put(macAddr, new Device(nextId++, macAddr, deviceMode, productNo, deviceType));
    }

    /** The paths of the calls received so far, in order. */
    public static synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().substring(1);
            String method = ex.getRequestMethod();
            boolean get = "GET".equals(method);
            Map<String, String> p = params(ex);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (VendorServer.class) {
                requests.add(path);
                if (path.equals(FIRMWARE_PATH) && get && firmware != null) {
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, firmware.length);
                    ex.getResponseBody().write(firmware);
                    return;
                }
                boolean known = switch (path) {
                    case "app/login", "app/logout", "app/device/getVersion", "app/device/nearly" -> get;
                    case "app/device/register", "admin/device/alter" -> "POST".equals(method);
                    default -> false;
                };
                if (!known) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                if (path.equals("app/login")) {
                    if (p.getOrDefault("password", "").isEmpty()) {
                        reply(ex, 400, "账号或密码错误", null);
                    } else {
                        token = UUID.randomUUID().toString().replace("-", "");
                        reply(ex, 200, "成功", quote(token));
                    }
                    return;
                }
                if (token == null || !token.equals(auth)) {
                    reply(ex, 401, "登录已失效", null);
                    return;
                }
                String mac = p.getOrDefault("macAddr", "");
                Device d = devices.get(mac);
                switch (path) {
                    case "app/logout" -> {
                        token = null;
                        reply(ex, 200, "成功", null);
                    }
                    case "app/device/getVersion" -> {
                        if (d == null) {
                            reply(ex, 400, NOT_FOUND, null);
                        } else {
                            reply(ex, 200, "成功", "{\"versionNo\":" + quote(firmwareVersion)
                                    + ",\"filePath\":" + quote(firmware == null ? "" : NetUtils.HOST_DEVICE + FIRMWARE_PATH) + "}");
                        }
                    }
                    case "app/device/nearly" -> {
                        if (d == null) {
                            reply(ex, 400, NOT_FOUND, null);
                        } else {
                            reply(ex, 200, "成功", "{\"id\":" + d.id() + "}");
                        }
                    }
                    case "app/device/register" -> {
                        if (d != null) {
                            reply(ex, 400, "设备已存在", null);
                        } else {
                            devices.put(mac, device(nextId++, p));
                            reply(ex, 200, "成功", null);
                        }
                    }
                    default -> {
                        Device old = null;
                        for (Device e : devices.values()) {
                            if (String.valueOf(e.id()).equals(p.get("id"))) {
                                old = e;
                            }
                        }
                        if (old == null) {
                            reply(ex, 400, NOT_FOUND, null);
                        } else {
                            devices.remove(old.macAddr());
                            devices.put(mac, device(old.id(), p));
                            reply(ex, 200, "成功", null);
                        }
                    }
                }
            }
        }
    }

    private static Device device(int id, Map<String, String> p) {
        return new Device(id, p.getOrDefault("macAddr", ""), p.get("deviceMode"),
                p.get("productNo"), p.get("deviceType"));
    }

    /** Query string and form body, both URL-decoded as UTF-8. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String s : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (!s.isEmpty()) {
                int i = s.indexOf('=');
                String k = i < 0 ? s : s.substring(0, i);
                String v = i < 0 ? "" : s.substring(i + 1);
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    /** Writes {errCode, errMessage, data} with HTTP 200; dataJson is raw JSON or null. */
    private static void reply(HttpExchange ex, int errCode, String errMessage, String dataJson) throws IOException {
        String json = "{\"errCode\":" + errCode + ",\"errMessage\":" + quote(errMessage)
                + ",\"data\":" + (dataJson == null ? "null" : dataJson) + "}";
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A JSON string literal, non-ASCII as \\u escapes so any charset the client decodes with reads it. */
    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7E) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
