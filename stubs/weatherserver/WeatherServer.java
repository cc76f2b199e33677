/*
 * Stand-in for the weather server (OpenWeatherMap's /data/2.5 API) that the weather widget reads at
 * the string resource nw__weather__config_base_url. It answers "weather?id=<city id>" and
 * "forecast?id=<city id>" with JSON in the shape WeatherAppWidgetItemsUpdaterService reads, the
 * values computed from the city id and the day. Run it with
 *   java stubs/weatherserver/WeatherServer.java 18081 src/main/assets/nw__weather__cities.csv
 */
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class WeatherServer {

    private static final String[] DESCRIPTIONS = {"clear sky", "few clouds", "light rain", "overcast clouds", "snow"};
    private static final long DAY_SECONDS = 24 * 60 * 60;

    private final Map<Long, String> cityNames = new HashMap<>();
    private HttpServer server;

    /**
     * @param citiesCsv the app's cities file (id, name, country, latitude, longitude), for the names; may be null.
     */
    public WeatherServer(String citiesCsv) throws IOException {
        if (citiesCsv != null)
            for (String line : Files.readAllLines(Paths.get(citiesCsv), StandardCharsets.UTF_8)) {
                final String[] fields = line.split(",");
                if (fields.length == 5) cityNames.put(Long.parseLong(fields[0].trim()), fields[1].trim());
            }
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, false));
        server.createContext("/data/2.5/forecast", exchange -> answer(exchange, true));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Only id is read; unlike OpenWeatherMap, no API key is required.
     */
    private static long cityId(String query) {
        if (query != null)
            for (String parameter : query.split("&"))
                if (parameter.startsWith("id=")) return Long.parseLong(parameter.substring(3));
        return -1;
    }

    private static String item(long cityId, long day, long dt) {
        // Temperatures here are integers in -5..29; OpenWeatherMap gives Kelvin unless units is
        // set.
        final long temperature = Math.floorMod(cityId + 3 * day, 35) - 5;
        return "\"dt\":" + dt + ",\"main\":{\"temp\":" + temperature + "},\"weather\":[{\"description\":\""
                + DESCRIPTIONS[(int) Math.floorMod(cityId + day, DESCRIPTIONS.length)] + "\"}]";
    }

    private void answer(HttpExchange exchange, boolean forecast) throws IOException {
        final long cityId;
        try {
            cityId = cityId(exchange.getRequestURI().getRawQuery());
        } catch (NumberFormatException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        if (cityId < 0) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final long now = System.currentTimeMillis() / 1000;
        final long today = now / DAY_SECONDS;
        final StringBuilder json = new StringBuilder("{\"id\":").append(cityId).append(",\"name\":\"")
                .append(cityNames.getOrDefault(cityId, "City " + cityId)).append('"');
        if (forecast) {
            json.append(",\"list\":[");
            // One item per day at noon UTC; OpenWeatherMap's forecast has three-hour steps.
            for (int day = 1; day <= 5; day++)
                json.append(day > 1 ? "," : "").append('{').append(item(cityId, today + day,
                        (today + day) * DAY_SECONDS + DAY_SECONDS / 2)).append('}');
            json.append("]}");
        } else {
            json.append(',').append(item(cityId, today, now)).append('}');
        }
        final byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        final WeatherServer server = new WeatherServer(args.length > 1 ? args[1] : null);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 18081);
        System.out.println("weather server on 127.0.0.1:" + (args.length > 0 ? args[0] : "18081"));
    }
}
