// A small working replacement for the app's devices server, kept in memory, for runs and tests on
// this machine: java stubs/DevicesServer.java PORT (0 picks a free port). It listens on 127.0.0.1 and
// prints "listening on PORT" once it is up; point tasks.HttpTask.server at http://127.0.0.1:PORT.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

public class DevicesServer {
    static final String[] KEYS = {"game_scheduled", "game_delayed", "game_canceled", "game_lineup_announced",
            "game_score_changed", "game_home_run", "game_extra_innings", "game_ended", "team_roster_changes"};
    static final Map<Integer, String> TEAMS = new TreeMap<>(Map.of(1, "Harbor Herons", 2, "River Foxes", 3, "Hill Owls"));

    static class Setting {
        boolean on;
        long version;
    }

    // platform + ":" + token -> team_id -> key -> setting
    static final Map<String, Map<Integer, Map<String, Setting>>> devices = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/devices/register", exchange -> handle(exchange, DevicesServer::register));
        server.createContext("/devices/settings", exchange -> handle(exchange, DevicesServer::settings));
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    interface Handler {
        String answer(String method, Map<String, String> form);
    }

    static void handle(HttpExchange exchange, Handler handler) throws IOException {
        String query = exchange.getRequestMethod().equals("GET") ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        int status = 200;
        synchronized (devices) {
            reply = handler.answer(exchange.getRequestMethod(), parse(query));
        }
        if (reply == null) {
            status = 404;
            reply = "unknown device";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> form = new HashMap<>();
        if (query == null) return form;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    static String register(String method, Map<String, String> form) {
        devices.computeIfAbsent(form.get("platform") + ":" + form.get("token"), device -> {
            Map<Integer, Map<String, Setting>> teams = new LinkedHashMap<>();
            for (int teamId : TEAMS.keySet()) {
                Map<String, Setting> settings = new LinkedHashMap<>();
                for (String key : KEYS) settings.put(key, new Setting());
                teams.put(teamId, settings);
            }
            return teams;
        });
        return "registered";
    }

    static String settings(String method, Map<String, String> form) {
        Map<Integer, Map<String, Setting>> teams = devices.get(form.get("platform") + ":" + form.get("token"));
        if (teams == null) return null;
        if (method.equals("POST")) {
            Map<String, Setting> team = teams.get(Integer.parseInt(form.getOrDefault("team_id", "0")));
            if (team == null) return null;
            long version = Long.parseLong(form.getOrDefault("version", "0"));
            for (Map.Entry<String, Setting> entry : team.entrySet()) {
                Setting setting = entry.getValue();
                if (form.containsKey(entry.getKey()) && version >= setting.version) {
                    setting.on = Boolean.parseBoolean(form.get(entry.getKey()));
                    setting.version = version;
                }
            }
        }
        StringJoiner array = new StringJoiner(",", "[", "]");
        teams.forEach((teamId, settings) -> {
            StringBuilder team = new StringBuilder("{\"team_id\":" + teamId + ",\"team_name\":\"" + TEAMS.get(teamId) + "\"");
            settings.forEach((key, setting) -> team.append(",\"").append(key).append("\":").append(setting.on));
            array.add(team.append("}"));
        });
        return array.toString();
    }
}
