/*
 * Stand-in for the app's cloud HTTP API and file host (ServedAPi.getApiRoot(), file URLs): every
 * POST path that RequestService and QueueService call, with the app key / sign / session checks
 * the app's request interceptors are made for, and GET /files/<name>; the image host the barrage
 * pictures come from (http://images.example/upload_files/<name>) on a port of its own. Listens on
 * 127.0.0.1 only.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralsalor.sdk.sign.SignGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudServer implements HttpHandler {
    /** Paths answered without a session (before login). */
    private static final List<String> OPEN_PATHS = Arrays.asList("/app_store/v1/check_app_update",
            "/calling/v1/get_login_qrcode", "/calling/v1/check_login_status", "/line_login/v1/call_login",
            "/line_login/v1/get_shop_list_by_qrcode_id", "/line_login/v1/login_with_entity_id");

    private final State state;
    private final String appKey;
    private final String appSecret;
    private HttpServer server;
    private HttpServer imageHost;
    private ExecutorService executor;

    public CloudServer(State state) throws IOException {
        this.state = state;
        Properties keys = new Properties();
        InputStream in = CloudServer.class.getResourceAsStream("/serveddesk-api.properties");
        if (in == null) {
            throw new IllegalStateException("classpath resource /serveddesk-api.properties is missing");
        }
        try {
            keys.load(in);
        } finally {
            in.close();
        }
        appKey = keys.getProperty("app.key");
        appSecret = keys.getProperty("app.secret");
    }

    /** Starts on 127.0.0.1:port (0 = any free port), and the image host on 127.0.0.1:imagePort. */
    public void start(int port, int imagePort) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        imageHost = HttpServer.create(new InetSocketAddress("127.0.0.1", imagePort), 0);
        // The image host shares this handler and the same files map, so an image is served on its
        // port from the same names as /files/.
        imageHost.createContext("/upload_files/", this);
        imageHost.setExecutor(executor);
        imageHost.start();
        state.setBaseUrl(baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The API root the app should use (BuildConfig.API_ROOT), e.g. http://localhost:18080. */
    public String baseUrl() {
        return "http://localhost:" + port();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            imageHost.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && (path.startsWith("/files/") || path.startsWith("/upload_files/"))) {
                // The name is everything after the second slash: /files/a.apk gives a.apk,
                // /upload_files/p/q.png gives p/q.png, so a nested path is looked up as one key.
                String name = path.substring(path.indexOf('/', 1) + 1);
                byte[] file = state.files.get(name);
                if (file != null && name.endsWith(".apk")) {
                    sendPaced(exchange, file);
                } else {
                    send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file,
                            "application/octet-stream");
                }
            } else if (!method.equals("POST")) {
                send(exchange, 405, new byte[0], "text/plain");
            } else {
                Map<String, String> params = params(exchange);
                ObjectNode answer = State.JSON.createObjectNode();
                try {
                    // Failures from the sign, session or state checks still go out as HTTP 200
                    // with code 0 and the failure's errorCode and message; only an unknown path
                    // (404), an unreadable body (400) or an unexpected exception (500) change the
                    // HTTP status.
                    Object data = api(path, params, exchange.getRequestHeaders().getFirst("sessionId"),
                            exchange.getRequestHeaders().getFirst("entity_id"));
                    answer.put("code", 1);
                    answer.putNull("message");
                    answer.putNull("errorCode");
                    answer.set("data", State.JSON.valueToTree(data));
                } catch (State.Failure failure) {
                    answer.put("code", 0);
                    answer.put("message", failure.getMessage());
                    answer.put("errorCode", failure.errorCode);
                    answer.putNull("data");
                }
                System.out.println("cloud " + path + " " + params.get("entity_id") + " -> "
                        + (answer.get("code").asInt() == 1 ? "ok" : answer.get("errorCode").asText()
                        + " " + answer.get("message").asText()));
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8),
                        "application/json; charset=utf-8");
            }
        } catch (NotFound e) {
            send(exchange, 404, new byte[0], "text/plain");
        } catch (IOException e) {
            send(exchange, 400, new byte[0], "text/plain");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0], "text/plain");
        }
    }

    private static class NotFound extends RuntimeException {
    }

    private Object api(String path, Map<String, String> p, String sessionId, String headerEntityId) {
        checkSign(path, p);
        String entityId = p.containsKey("entity_id") ? p.get("entity_id") : headerEntityId;
        if (!OPEN_PATHS.contains(path)) {
            state.requireSession(sessionId, entityId);
        }
        switch (path) {
            case "/app_store/v1/check_app_update":
                return state.checkAppUpdate(p.get("appCode"), p.get("version"));
            case "/calling/v1/get_login_qrcode": {
                String codeId = state.issueQrCode(p.get("device_id"));
                System.out.println("cloud: login QR code " + codeId + " for device " + p.get("device_id"));
                ObjectNode vo = State.JSON.createObjectNode();
                vo.put("codeId", codeId);
                return vo;
            }
            case "/calling/v1/check_login_status":
                return state.checkLoginStatus(p.get("code_id"));
            case "/line_login/v1/call_login":
                return state.callLogin(entityId, p.get("sessionId"));
            case "/line_login/v1/get_shop_list_by_qrcode_id":
                return state.shopListByQrCode(p.get("code_id"));
            case "/line_login/v1/login_with_entity_id":
                return state.loginWithEntityId(entityId, p.get("member_id"));
            case "/calling/v1/get_queue_list":
                return state.servedList(entityId);
            case "/calling/v1/get_waiting_queue_by_code":
                return state.waitingQueueByCode(entityId, p.get("code"));
            case "/config/v1/get_calling_flag":
                return state.callingFlag(entityId);
            case "/config/v1/batch_get_config":
                return state.batchGetConfig(entityId, p.get("code_list"));
            case "/file_res/v1/get_file_res_list":
                return state.fileResList(entityId, p.get("type"));
            case "/voice_setting/v2/get_voice_setting":
                return state.voiceSetting(entityId, p.get("type"), p.get("version"));
            case "/line/v1/query_seat_type_status_list":
                return state.seatList(entityId);
            case "/line_call/v1/get_recommend_menus":
                return state.recommendMenus(entityId);
            case "/line_call/v1/get_shop_qrcode":
                return state.shopQrCode(entityId);
            case "/line/v1/get_shop_conf":
                return state.shopConf(entityId);
            case "/line_call/v1/get_call_conf":
                return state.callConf(entityId);
            case "/line_call/v1/update_call_conf":
                state.updateCallConf(entityId, p.get("conf"));
                return null;
            case "/line/v1/get_line_status":
                return state.lineStatus(entityId);
            case "/line/v1/get_shop_info":
                return state.shopInfo(entityId);
            case "/file_res/v1/queue/get_all_file_list":
                return state.allCallAudioList(entityId);
            case "/file_res/v2/queue/get_file_list":
                return state.callAudioZip(entityId, p.get("code_list"), p.get("lang"));
            default:
                throw new NotFound();
        }
    }

    /**
     * The app key must be the app's (the LAN login path uses the literal pair that
     * ServedApplication signs it with), and the sign must match SignGenerator over every other
     * parameter. A second try leaves out empty values, which is how a null value the client left
     * out of its sign may arrive.
     */
    private void checkSign(String path, Map<String, String> params) {
        boolean lanLogin = path.equals("/line_login/v1/call_login");
        String key = lanLogin ? "YOUR_APP_KEY" : appKey;
        if (!key.equals(params.get("appKey"))) {
            throw new State.Failure("10001", "unknown appKey: " + params.get("appKey"));
        }
        String secret = lanLogin ? "YOUR_APP_SECRET" : appSecret;
        Map<String, String> signed = new HashMap<>(params);
        String sign = signed.remove("sign");
        if (sign == null || !sign.equals(SignGenerator.client(secret, signed))) {
            signed.values().removeAll(Collections.singleton(""));
            if (sign == null || !sign.equals(SignGenerator.client(secret, signed))) {
                throw new State.Failure("10002", "sign mismatch");
            }
        }
    }

    /** Query parameters merged with the form-urlencoded or JSON body (the body wins). */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        form(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        String text = new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if ((type != null && type.contains("json")) || text.startsWith("{")) {
            JsonNode json = State.JSON.readTree(text);
            for (Map.Entry<String, JsonNode> field : json.properties()) {
                JsonNode value = field.getValue();
                params.put(field.getKey(), value.isNull() ? "" : value.isValueNode() ? value.asText() : value.toString());
            }
        } else {
            form(text, params);
        }
        return params;
    }

    private static void form(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** An app package comes at a mobile network's pace (32 KB/s), so its download can be watched. */
    private static void sendPaced(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            // 8192 bytes every 250 ms: a 1 MB package takes 128 writes, about 32 seconds.
            for (int at = 0; at < body.length; at += 8192) {
                out.write(body, at, Math.min(8192, body.length - at));
                out.flush();
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            out.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // HttpServer takes -1 as no body, while a length of 0 would mean a chunked response.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
