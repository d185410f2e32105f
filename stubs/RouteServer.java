// Stand-in for the merchant's route API (the real one can't be had here).
// java stubs/RouteServer.java PORT LINE...  answers the lines as a JSON array at /route,
// and a small page naming the path at any other path, on 127.0.0.1:PORT.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RouteServer {
    public static void main(String[] args) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i < args.length; i++) {
            json.append(i > 1 ? "," : "").append('"').append(args[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        String route = json.append(']').toString();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean isRoute = path.equals("/route");
            String body = isRoute ? route
                    : "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + path + "</title></head><body>" + path + "</body></html>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", (isRoute ? "application/json" : "text/html") + "; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("route API on http://127.0.0.1:" + args[0] + "/route: " + route);
    }
}
