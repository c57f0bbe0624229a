// Stand-in for the provisioning server that the app logs each provisioning to, which can't be had here.
// It accepts POST /client/appliance/provision with the app's JSON log, keeps each log it accepts and
// answers {"status":"200","responseData":{"response":{"message":...}}} naming the appliance's MAC;
// a log without nfcId or macAddress (or with an empty one) gets status "400".
// On its own: java stubs/test-java/stubs/ProvisioningServer.java PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProvisioningServer {
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public ProvisioningServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/client/appliance/provision", this::provision);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() && !matcher.group(1).isEmpty() ? matcher.group(1) : null;
    }

    private void provision(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String macAddress = field(body, "macAddress");
        int status = 200;
        String message;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            message = "only POST is accepted";
        } else if (field(body, "nfcId") == null || macAddress == null) {
            status = 400;
            message = "nfcId and macAddress are required";
        } else {
            logs.add(body);
            message = "Appliance " + macAddress + " provisioned";
        }
        byte[] answer = ("{\"status\":\"" + status + "\",\"responseData\":{\"response\":{\"message\":\""
                + message + "\"}}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        ProvisioningServer provisioningServer = new ProvisioningServer(Integer.parseInt(args[0]));
        System.out.println("Provisioning server listening at " + provisioningServer.url());
    }
}
