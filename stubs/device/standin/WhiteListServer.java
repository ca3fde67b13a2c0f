// Stand-in for the whitelist server that LinkManager.initWhiteList posts to, which can't be had here:
// an HTTP server on loopback only. It answers a POST at /equipment/getAllowList from the allow lists it
// holds per appSoleCode: code "0", a msg and the list for a known code; another code and a msg for an
// unknown one.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class WhiteListServer {
    public static final String PATH = "/equipment/getAllowList";

    public final HttpServer server;
    public final Map<String, List<String>> allowLists = new ConcurrentHashMap<>();
    public final AtomicInteger requests = new AtomicInteger();

    public WhiteListServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    public String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                List<String> list = allowLists.get(new JSONObject(body).getString("appSoleCode"));
                answer.put("code", list == null ? "1001" : "0");
                answer.put("msg", list == null ? "appSoleCode 未登记" : "成功");
                if (list != null) answer.put("list", new JSONArray(list));
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
