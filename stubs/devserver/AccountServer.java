// Stand-in for the account and licence server that LicenseManager.postJson calls (stubs/): a small
// HTTP server on loopback. Users and codes live in memory and come from what the app sends; a
// requested code comes back as debug_code; /api/license always refuses. Point the app at it with
// -Dzy.server.url=http://127.0.0.1:PORT. Run alone: java -cp ... devserver.AccountServer [port]
package devserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountServer {
    private static final long TOKEN_SECONDS = 30L * 24 * 3600;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    // The bodies posted to /api/report-tamper, in order.
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("account server stand-in on " + server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        int status;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject ok = new JSONObject().put("ok", true);
            String error = answer(exchange.getRequestURI().getPath(), body, ok);
            status = error == null ? 200 : error.equals("user_not_found") || error.equals("not_found") ? 404 : 400;
            reply = error == null ? ok : new JSONObject().put("ok", false).put("error", error);
            if ("license_denied".equals(error) || "invalid_credentials".equals(error)) {
                status = 403;
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** Returns an error code, or null after filling the ok reply. */
    private String answer(String path, JSONObject body, JSONObject ok) throws JSONException {
        String email = body.optString("email").trim().toLowerCase();
        switch (path) {
            case "/api/login": {
                String user = body.optString("username").trim().toLowerCase();
                String password = passwords.get(user);
                if (password == null || !password.equals(body.optString("password"))) {
                    return "invalid_credentials";
                }
                return session(ok, user);
            }
            case "/api/register/request-code":
            case "/api/password/request-code": {
                boolean register = path.startsWith("/api/register");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return "invalid_email";
                }
                if (register == passwords.containsKey(email)) {
                    return register ? "email_exists" : "user_not_found";
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(path + email, code);
                ok.put("debug_code", code);
                return null;
            }
            case "/api/register":
            case "/api/password/reset": {
                boolean register = path.equals("/api/register");
                if (register == passwords.containsKey(email)) {
                    return register ? "email_exists" : "user_not_found";
                }
                String codeKey = (register ? "/api/register/request-code" : "/api/password/request-code") + email;
                if (!body.optString("code").equals(codes.get(codeKey))) {
                    return "invalid_code";
                }
                if (body.optString("password").length() < 8) {
                    return "weak_password";
                }
                codes.remove(codeKey);
                passwords.put(email, body.optString("password"));
                return register ? session(ok, email) : null;
            }
            case "/api/report-tamper":
                reports.add(body);
                return null;
            case "/api/license":
                return "license_denied";
            default:
                return "not_found";
        }
    }

    private String session(JSONObject ok, String user) throws JSONException {
        byte[] token = new byte[16];
        random.nextBytes(token);
        StringBuilder hex = new StringBuilder();
        for (byte b : token) {
            hex.append(String.format("%02x", b));
        }
        ok.put("token", hex).put("username", user).put("expires_at", System.currentTimeMillis() / 1000 + TOKEN_SECONDS);
        return null;
    }
}
