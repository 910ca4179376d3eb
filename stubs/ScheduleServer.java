// Stand-in for the schedule server (schedule-server.example), which can't be had here.
// Serves GET /api/v1/list.get?q=<0 groups, 1 teachers>&week=<n> over HTTPS on 127.0.0.1:443:
// {"list":[...]}, the distinct groups or teachers of that week in stubs/schedule.csv.
// Run from the project root: java stubs/ScheduleServer.java
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ScheduleServer {
    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/schedule-server.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/v1/list.get", exchange -> {
            String q = "", week = "";
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                if (pair.startsWith("q=")) q = pair.substring(2);
                if (pair.startsWith("week=")) week = pair.substring(5);
            }
            Set<String> names = new LinkedHashSet<>();
            for (String line : Files.readAllLines(Path.of("stubs/schedule.csv"))) {
                String[] lesson = line.split(",");
                if (lesson.length == 4 && lesson[0].equals(week)) names.add(lesson[q.equals("1") ? 2 : 1]);
            }
            String body = names.stream().map(name -> '"' + name.replace("\\", "\\\\").replace("\"", "\\\"") + '"')
                    .collect(Collectors.joining(",", "{\"list\":[", "]}"));
            byte[] reply = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("schedule server stand-in on https://127.0.0.1:443");
    }
}
