/*
 * A stand-in for the developer server (POST /api/client/open/query-app-developer), which cannot be had here.
 * A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver). It reads the request body (AppDeveloperRequest
 * as JSON) and looks the app up by appPackage and appSign in its data file, a JSON list of
 * {"appPackage", "appSign", "licenseId", "expireIn"} read again on each request, so it may be edited meanwhile.
 * It answers ApiResult<AppDeveloperResponse> as IdentifyManager reads it:
 *   known package and appSign   {"code":0,"message":"success","data":{"licenseId":..,"expireIn":..}}
 *   known package, other appSign {"code":20055,"message":"app sign mismatch"}
 *   unknown package              {"code":20004,"message":"app not registered"}
 *   no appPackage or appSign     {"code":20050,"message":"bad request"}
 * It does not check the request's "sign" (its secret is a hidden string nobody decodes).
 */
package devserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class DeveloperServer {
    public static final String PATH = "/api/client/open/query-app-developer";

    /** One line of the data file. */
    public static final class App {
        String appPackage;
        String appSign;
        String licenseId;
        long expireIn;
    }

    private final Path dataFile;
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    private DeveloperServer(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1 answering from dataFile. */
    public static DeveloperServer start(Path dataFile) throws IOException {
        return new DeveloperServer(dataFile);
    }

    /** The base URL, what ApiUtil.getHost() must give. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many queries were answered so far. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.incrementAndGet();
            byte[] reply = new Gson().toJson(answer(body)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> answer(String body) throws IOException {
        JsonObject request;
        try {
            request = new Gson().fromJson(body, JsonObject.class);
        } catch (JsonParseException e) {
            request = null;
        }
        String pkg = request != null && request.has("appPackage") ? request.get("appPackage").getAsString() : "";
        String appSign = request != null && request.has("appSign") ? request.get("appSign").getAsString() : "";
        if (pkg.isEmpty() || appSign.isEmpty()) {
            return result(20050, "bad request", null);
        }
        List<App> apps = new Gson().fromJson(Files.readString(dataFile), new TypeToken<List<App>>() {
        }.getType());
        int code = 20004;
        for (App app : apps) {
            if (pkg.equals(app.appPackage)) {
                if (appSign.equalsIgnoreCase(app.appSign)) {
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("licenseId", app.licenseId);
                    data.put("expireIn", app.expireIn);
                    return result(0, "success", data);
                }
                code = 20055;
            }
        }
        return result(code, code == 20055 ? "app sign mismatch" : "app not registered", null);
    }

    private static Map<String, Object> result(int code, String message, Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }
}
