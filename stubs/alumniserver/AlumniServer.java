// Stand-in for the alumni web server at t_net_api_url, which can't be had here: a plain-http server on
// this machine that answers the two actions the app posts to. Start: java stubs/alumniserver/AlumniServer.java alice=3 bob=0
package alumniserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AlumniServer {
    /** The port of t_net_api_url in strings.xml. */
    public static final int PORT = 8380;

    /** Unread count per login_id, as given at the start. */
    private final Map<String, String> counts;
    /** regId and mode kept per login_id by action/regist_push/. */
    public final Map<String, String[]> registrations = new ConcurrentHashMap<>();
    private final HttpServer server;

    public AlumniServer(Map<String, String> counts) throws IOException {
        this.counts = counts;
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/action/regist_push/", this::registPush);
        server.createContext("/action/get_count/", this::getCount);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void registPush(HttpExchange exchange) throws IOException {
        String loginId = parse(exchange.getRequestURI().getRawQuery()).get("login_id");
        Map<String, String> form = form(exchange);
        registrations.put(loginId, new String[] {form.get("regId"), form.get("mode")});
        System.out.println("regist_push: login_id=" + loginId + " regId=" + form.get("regId") + " mode=" + form.get("mode"));
        answer(exchange, "OK");
    }

    private void getCount(HttpExchange exchange) throws IOException {
        String loginId = form(exchange).get("login_id");
        answer(exchange, "{\"icon_badge_count\": " + counts.getOrDefault(loginId, "0") + "}");
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** name=value pairs of a query or a form body. */
    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] nameValue = pair.split("=", 2);
                values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    /** Arguments: login_id=count ... */
    public static void main(String[] args) throws IOException {
        Map<String, String> counts = new HashMap<>();
        for (String arg : args) {
            String[] nameCount = arg.split("=", 2);
            counts.put(nameCount[0], nameCount[1]);
        }
        new AlumniServer(counts);
        System.out.println("alumni server stand-in on http://localhost:" + PORT + "/ with counts " + counts);
    }
}
