package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for every HTTP server the app calls, on one local port:
 * <ul>
 * <li>info server {@code https://e3e.jp} (AmazonRestClient_): history and terms;</li>
 * <li>weather server {@code https://api.openweathermap.org} (WeatherRestClient_): the weather of
 * the nearest place in its table to the coordinates asked;</li>
 * <li>monitor server {@code https://api.monitor.example} (AirmonRestClient_): the station list,
 * the average near a point, and the readings posted to it (kept in memory);</li>
 * <li>version server {@code https://s3.amazonaws.com} (VersionRestClient_): the app version;</li>
 * <li>assets server {@code https://s3-ap-northeast-1.amazonaws.com} (AmazonHttpClient,
 * ImageLoader): the animation and logo lists, whose image URLs point back at this server, and
 * the GIF files they name.</li>
 * </ul>
 * The app reaches it when the system property {@code airmon.server} is set to its address (see
 * {@code jp.e3e.airmon.rest.ServerUrl}). Its data files are the class-path resources under
 * {@code stubs/server/} (in {@code stubs/server/resources}): JSON files of the form
 * {@code {"about": what it stands in for, "data": what is served}}, and the GIFs under
 * {@code images/}. Posted readings live in memory until the server stops.
 *
 * <p>From a test: {@code StandInServer s = StandInServer.start(0);
 * System.setProperty("airmon.server", s.url()); ... s.stop();}. From a shell:
 * {@code java -cp ... stubs.server.StandInServer 8089}.
 */
public final class StandInServer {
    private static final String DATA = "/stubs/server/";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Stations within this distance of a point make up the average there. */
    private static final double AVERAGE_RADIUS_KM = 10.0;

    private final HttpServer http;
    private final ExecutorService executor;
    private final JsonArray weatherPlaces;
    /** The stations of stations.json followed by the readings posted since the start. */
    private final List<JsonObject> stations = new ArrayList<>();

    private StandInServer(int port) throws IOException {
        weatherPlaces = data("weather-places.json").getAsJsonArray();
        for (JsonElement e : data("stations.json").getAsJsonArray()) {
            stations.add(e.getAsJsonObject());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts serving on the given port (0: any free port; see {@link #port()}). */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value to give the {@code airmon.server} property, e.g. {@code http://127.0.0.1:8089}. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The readings posted to {@code /api/atomospher} so far, oldest first. */
    public synchronized List<JsonObject> postedReadings() {
        List<JsonObject> posted = new ArrayList<>();
        for (JsonObject s : stations) {
            if (s.has("posted")) {
                posted.add(s.deepCopy());
            }
        }
        return posted;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StandInServer server = start(port);
        System.out.println("Stand-in server at " + server.url()
                + " (run the app with -Dairmon.server=" + server.url() + ")");
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (path.equals("/api/atomospher")) {
                if (!method.equals("POST")) {
                    error(ex, 405, "use POST");
                } else {
                    postReading(ex);
                }
                return;
            }
            if (!method.equals("GET") && !method.equals("HEAD")) {
                error(ex, 405, "use GET");
                return;
            }
            switch (path) {
                // info server (AmazonRestClient_)
                case "/airmon-info/assets/history.json":
                    send(ex, 200, JSON, bytes(GSON.toJson(data("history.json"))));
                    return;
                case "/airmon-info/assets/terms.json":
                    send(ex, 200, JSON, bytes(GSON.toJson(data("terms.json"))));
                    return;
                // weather server (WeatherRestClient_)
                case "/data/2.5/weather":
                    weather(ex, query);
                    return;
                // monitor server (AirmonRestClient_)
                case "/api/atomospher/gamut":
                    stationList(ex);
                    return;
                case "/api/atomospher/ave":
                    average(ex, query);
                    return;
                // version server (VersionRestClient_)
                case "/airmon-apps/data/version.json":
                    send(ex, 200, JSON, bytes(GSON.toJson(data("version.json"))));
                    return;
                // assets server (AmazonHttpClient; the lists name GIFs on this server)
                case "/airmon-assets/anime.json":
                    send(ex, 200, JSON, bytes(ascii(GSON.toJson(data("anime.json")).replace("{base}", base(ex)))));
                    return;
                case "/airmon-assets/devises.json":
                    send(ex, 200, JSON, bytes(ascii(GSON.toJson(data("devises.json")).replace("{base}", base(ex)))));
                    return;
                default:
            }
            if (path.startsWith("/airmon-assets/images/") && path.endsWith(".gif")) {
                String name = path.substring("/airmon-assets/images/".length());
                byte[] gif = name.contains("/") ? null : resource("images/" + name);
                if (gif == null) {
                    error(ex, 404, "no such image: " + name);
                } else {
                    send(ex, 200, "image/gif", gif);
                }
                return;
            }
            error(ex, 404, "not served: " + path);
        } catch (RuntimeException e) {
            error(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- weather

    /** OpenWeatherMap's current weather, in kelvin, for the table's place nearest to lat/lon. */
    private void weather(HttpExchange ex, Map<String, String> query) throws IOException {
        Double lat = number(query.get("lat"));
        Double lon = number(query.get("lon"));
        if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            JsonObject body = new JsonObject();
            body.addProperty("cod", "400");
            body.addProperty("message", "wrong latitude or longitude");
            send(ex, 400, JSON, bytes(GSON.toJson(body)));
            return;
        }
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement e : weatherPlaces) {
            JsonObject p = e.getAsJsonObject();
            double d = distanceKm(lat, lon, p.get("lat").getAsDouble(), p.get("lon").getAsDouble());
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        JsonObject coord = new JsonObject();
        coord.addProperty("lon", lon);
        coord.addProperty("lat", lat);
        JsonObject main = new JsonObject();
        main.add("temp", nearest.get("temp"));
        main.add("pressure", nearest.get("pressure"));
        main.add("humidity", nearest.get("humidity"));
        JsonArray weather = new JsonArray();
        weather.add(nearest.get("weather"));
        JsonObject body = new JsonObject();
        body.add("coord", coord);
        body.add("weather", weather);
        body.addProperty("base", "stations");
        body.add("main", main);
        body.addProperty("dt", Instant.now().getEpochSecond());
        body.add("id", nearest.get("id"));
        body.add("name", nearest.get("name"));
        body.addProperty("cod", 200);
        send(ex, 200, JSON, bytes(GSON.toJson(body)));
    }

    // ---------------------------------------------------------------- monitor

    /** AtmospheresResponse: every station, the posted readings included. */
    private void stationList(HttpExchange ex) throws IOException {
        JsonObject body = new JsonObject();
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (JsonObject s : stations) {
                list.add(s.deepCopy());
            }
        }
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        body.add("atomosphers", list);
        body.addProperty("from", now.minus(1, ChronoUnit.DAYS).toString());
        body.addProperty("to", now.toString());
        send(ex, 200, JSON, bytes(GSON.toJson(body)));
    }

    /** AtomospherResponse: the mean of the stations within AVERAGE_RADIUS_KM of lat/lng. */
    private void average(HttpExchange ex, Map<String, String> query) throws IOException {
        Double lat = number(query.get("lat"));
        Double lng = number(query.get("lng"));
        JsonObject body = new JsonObject();
        if (lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            body.addProperty("error_code", 400);
            body.addProperty("error_msg", "lat and lng must be numbers in range");
            send(ex, 400, JSON, bytes(GSON.toJson(body)));
            return;
        }
        int count = 0;
        double pm2p5 = 0;
        double pm10 = 0;
        long since = Long.MAX_VALUE;
        synchronized (this) {
            for (JsonObject s : stations) {
                if (distanceKm(lat, lng, s.get("lat").getAsDouble(), s.get("lng").getAsDouble())
                        <= AVERAGE_RADIUS_KM) {
                    count++;
                    pm2p5 += s.get("pm2p5").getAsDouble();
                    pm10 += s.get("pm10").getAsDouble();
                    since = Math.min(since, s.get("timestamp").getAsLong());
                }
            }
        }
        body.addProperty("since", Instant.ofEpochSecond(
                count > 0 ? since : Instant.now().getEpochSecond()).toString());
        body.addProperty("s_mesh", (int) AVERAGE_RADIUS_KM);
        body.addProperty("count", count);
        body.addProperty("pm2p5", count > 0 ? pm2p5 / count : 0);
        body.addProperty("pm10", count > 0 ? pm10 / count : 0);
        send(ex, 200, JSON, bytes(GSON.toJson(body)));
    }

    /**
     * Keeps a posted reading (the form RestUtils.postAtmospheric sends: lat, lng, pm2p5, pm10,
     * humidity, timestamp, is_outdoor, is_realtime) so that the station list shows it.
     */
    private void postReading(HttpExchange ex) throws IOException {
        Map<String, String> f = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        Double lat = number(f.get("lat"));
        Double lng = number(f.get("lng"));
        Double pm2p5 = number(f.get("pm2p5"));
        Double pm10 = number(f.get("pm10"));
        if (lat == null || lng == null || pm2p5 == null || pm10 == null) {
            error(ex, 400, "lat, lng, pm2p5 and pm10 are required numbers");
            return;
        }
        Double timestamp = number(f.get("timestamp"));
        JsonObject reading = new JsonObject();
        reading.addProperty("lat", lat);
        reading.addProperty("lng", lng);
        reading.addProperty("pm2p5", pm2p5);
        reading.addProperty("pm10", pm10);
        reading.addProperty("humidity", number(f.get("humidity")));
        reading.addProperty("timestamp",
                timestamp != null ? timestamp.longValue() : Instant.now().getEpochSecond());
        reading.addProperty("is_outdoor", Boolean.parseBoolean(f.get("is_outdoor")));
        reading.addProperty("is_realtime", Boolean.parseBoolean(f.get("is_realtime")));
        reading.addProperty("posted", true);
        int count;
        synchronized (this) {
            stations.add(reading);
            count = stations.size();
        }
        JsonObject body = new JsonObject();
        body.addProperty("result", "OK");
        body.addProperty("count", count);
        send(ex, 200, JSON, bytes(GSON.toJson(body)));
    }

    // ---------------------------------------------------------------- helpers

    /** This server's address as the client named it, for the URLs in the asset lists. */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host);
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Double number(String s) {
        if (s == null) {
            return null;
        }
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Parses a query string or an application/x-www-form-urlencoded body. */
    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error_code", status);
        body.addProperty("error_msg", message);
        send(ex, status, JSON, bytes(GSON.toJson(body)));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Writes every non-ASCII character of a JSON text as a \\uXXXX escape. AmazonHttpClient reads
     * the asset lists in the platform charset, which this makes irrelevant.
     */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The "data" member of a JSON data file. Each file is {"about": what it stands in for,
     * "data": what is served}; "{base}" in served text becomes this server's address.
     */
    private static JsonElement data(String name) throws IOException {
        byte[] file = resource(name);
        if (file == null) {
            throw new IOException("missing data file " + DATA + name);
        }
        return JsonParser.parseString(new String(file, StandardCharsets.UTF_8))
                .getAsJsonObject().get("data");
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream(DATA + name)) {
            return in == null ? null : readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
