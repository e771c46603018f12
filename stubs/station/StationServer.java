/*
 * Stand-in for the app's station server (its backend, which can't be had here). Serves the
 * stations of stubs/stations.tsv on 127.0.0.1, at the port that base_url names:
 *   GET /istasyonlar/{kategori}          the kategori's stations as a JSON array
 *   GET /izlendi|begen|begen_me/{md5}    adds one to izlenme, like or dislike of the station whose
 *                                        md5(yayinurl) matches (404 when none does)
 *   GET /stream/{id}                     an endless-looking stream with ICY metadata (StreamTitle)
 *   GET /stream/{id}.mp3, .ogg           the same bytes without metadata, as MP3 or Ogg
 *   GET /playlist/{id}.m3u               a playlist whose first entry is /stream/{id}
 *   GET /logo.png                        the placeholder logo
 * Paths in the data file that start with "/" are served by this server. Run it with
 *   java stubs/station/StationServer.java [port] [data file]
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationServer {

    public static final int DEFAULT_PORT = 8765;
    private static final String[] FIELDS = {"id", "istasyonadi", "slogan", "kategori", "sehir", "logourl", "yayinurl", "like", "dislike", "izlenme"};
    private static final int METAINT = 8192;
    private static final int STREAM_BLOCKS = 300;
    private static final int BLOCK_MILLIS = 100;

    private final List<String[]> stations = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String base;

    public StationServer(int port, Path data) throws IOException {
        base = "http://127.0.0.1:" + port;
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isBlank())
                stations.add(line.split("\t", -1));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/").replaceFirst("^/", "").split("/");
        String name = path.length > 1 ? URLDecoder.decode(path[1], StandardCharsets.UTF_8) : "";
        try {
            switch (path[0]) {
                case "istasyonlar":
                    send(exchange, 200, "application/json; charset=utf-8", list(name).getBytes(StandardCharsets.UTF_8));
                    return;
                case "izlendi":
                case "begen":
                case "begen_me":
                    String[] station = byMd5(name);
                    if (station == null)
                        break;
                    synchronized (stations) {
                        int field = path[0].equals("izlendi") ? 9 : path[0].equals("begen") ? 7 : 8;
                        station[field] = String.valueOf(Integer.parseInt(station[field]) + 1);
                        send(exchange, 200, "application/json; charset=utf-8", json(station).getBytes(StandardCharsets.UTF_8));
                    }
                    return;
                case "stream":
                    station = byId(name.replaceFirst("\\.(mp3|ogg)$", ""));
                    if (station == null)
                        break;
                    stream(exchange, station, !name.contains(".") && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData")),
                            name.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
                    return;
                case "playlist":
                    station = byId(name.replaceFirst("\\.m3u$", ""));
                    if (station == null)
                        break;
                    send(exchange, 200, "audio/x-mpegurl", ("#EXTM3U\n\n#EXTINF:-1," + station[1] + "\n" + base + "/stream/" + station[0] + "\n").getBytes(StandardCharsets.UTF_8));
                    return;
                case "logo.png":
                    send(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/logo.png")));
                    return;
            }
            send(exchange, 404, "text/plain", "bulunamadı".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private String list(String kategori) {
        StringBuilder out = new StringBuilder("[");
        synchronized (stations) {
            for (String[] station : stations) {
                if (station[3].equals(kategori))
                    out.append(out.length() > 1 ? "," : "").append(json(station));
            }
        }
        return out.append("]").toString();
    }

    private String json(String[] station) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < FIELDS.length; i++) {
            String value = i == 5 || i == 6 ? url(station[i]) : station[i];
            boolean number = i == 0 || i >= 7;
            out.append(i > 0 ? "," : "").append('"').append(FIELDS[i]).append("\":")
                    .append(number ? value : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        return out.append("}").toString();
    }

    private String url(String path) {
        return path.startsWith("/") ? base + path : path;
    }

    private String[] byId(String id) {
        for (String[] station : stations) {
            if (station[0].equals(id))
                return station;
        }
        return null;
    }

    private String[] byMd5(String md5) {
        for (String[] station : stations) {
            if (md5(url(station[6])).equals(md5))
                return station;
        }
        return null;
    }

    /** The app's form: the digest as a positive number in hex, without leading zeros. */
    static String md5(String text) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends blocks of audio-like bytes at a steady pace, for at most STREAM_BLOCKS blocks; with
     * metadata, each block is followed by the station's StreamTitle as ICY sends it.
     */
    private void stream(HttpExchange exchange, String[] station, boolean metadata, String type) throws IOException {
        if (metadata)
            exchange.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
        exchange.getResponseHeaders().add("icy-br", "128");
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, 0);
        byte[] title = ("StreamTitle='" + station[10] + "';").getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[(title.length + 15) / 16 * 16 + 1];
        block[0] = (byte) ((block.length - 1) / 16);
        System.arraycopy(title, 0, block, 1, title.length);
        byte[] audio = new byte[METAINT];
        OutputStream out = exchange.getResponseBody();
        try {
            for (int i = 0; i < STREAM_BLOCKS; i++) {
                for (int j = 0; j < audio.length; j++)
                    audio[j] = (byte) (i + j);
                out.write(audio);
                if (metadata)
                    out.write(block);
                out.flush();
                Thread.sleep(BLOCK_MILLIS);
            }
        } catch (InterruptedException | IOException e) {
            // the listener went away or the server stops
        }
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/stations.tsv");
        new StationServer(port, data).start();
        System.out.println("Station server on http://127.0.0.1:" + port + "/ serving " + data);
    }
}
