/*
 * Stand-in for the app's update server, which can't be had. It serves releases out of a folder laid
 * out as FOLDER/APP_ID/VERSIONCODE.apk:
 * POST /api/app/getversion/ with {"app_id": ...} answers {"value":"20000","appVersion":N,"appUrl":...}
 * for the newest release held for that app id, {"value":"40400"} for an app id it doesn't hold;
 * GET /APP_ID/VERSIONCODE.apk serves the release file.
 * Start: java -cp target/classes updateserver.UpdateServer PORT FOLDER
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    private static final Pattern APP_ID = Pattern.compile("\"app_id\"\\s*:\\s*\"([^\"/\\\\]*)\"");

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/app/getversion/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = APP_ID.matcher(body);
            String answer = "{\"value\":\"40400\"}";
            if (m.find()) {
                File[] releases = new File(folder, m.group(1)).listFiles((dir, name) -> name.matches("\\d+\\.apk"));
                long newest = -1;
                for (File release : releases == null ? new File[0] : releases) {
                    newest = Math.max(newest, Long.parseLong(release.getName().replace(".apk", "")));
                }
                if (newest >= 0) {
                    answer = "{\"value\":\"20000\",\"appVersion\":" + newest + ",\"appUrl\":\"http://"
                            + exchange.getRequestHeaders().getFirst("Host") + "/" + m.group(1) + "/" + newest + ".apk\"}";
                }
            }
            send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + args[1]);
    }
}
