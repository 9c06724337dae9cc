/*
 * Stand-in for the weather provider's server: a small HTTP server on localhost answering the
 * current-weather call (GET .../weather?lat=&lon=&units=&appid=) from a file of stations, with the
 * station nearest to the asked position, in the asked units. It refuses a missing key.
 */
package standin.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stations are read once at construction; each request then goes to answer, which picks the
 * station nearest by haversine distance and converts its Celsius reading, and close stops the
 * server at once.
 */
public class WeatherServer implements AutoCloseable {
    public static final Path STATIONS = Paths.get("stubs", "weather", "stations.csv");
    private static final String PATH = "/data/2.5/";

    private final HttpServer mServer;
    private final List<String[]> mStations = new ArrayList<>();

    /** Starts on a free port of localhost, answering from the stations file. */
    public WeatherServer(Path stations) throws IOException {
        for (String line : Files.readAllLines(stations, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                mStations.add(line.split(","));
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PATH + "weather", this::answer);
        mServer.start();
    }

    /** The base URL the app appends "weather?..." to. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String key = query.get("appid");
        // Any non-empty key is accepted here, unlike the real service, which answers 401 for a key
        // it does not know.
        if (key == null || key.isEmpty()) {
            reply(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
            return;
        }
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(query.get("lat"));
            longitude = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            reply(exchange, 400, "{\"cod\":400,\"message\":\"Nothing to geocode.\"}");
            return;
        }
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] station : mStations) {
            double distance = distanceKm(latitude, longitude, Double.parseDouble(station[1]), Double.parseDouble(station[2]));
            if (distance < best) {
                best = distance;
                nearest = station;
            }
        }
        double celsius = Double.parseDouble(nearest[3]);
        String units = query.getOrDefault("units", "standard");
        double temperature = units.equals("metric") ? celsius
                : units.equals("imperial") ? celsius * 9.0 / 5.0 + 32.0 : celsius + 273.15;
        // The body carries only name, coord, main.temp and one weather icon, far fewer fields than
        // the real service returns.
        reply(exchange, 200, String.format(Locale.ROOT,
                "{\"name\":\"%s\",\"coord\":{\"lat\":%s,\"lon\":%s},\"main\":{\"temp\":%.2f},\"weather\":[{\"icon\":\"%s\"}]}",
                nearest[0], nearest[1], nearest[2], temperature, nearest[4]));
    }

    /** Great-circle distance between two positions. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
