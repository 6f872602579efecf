// Stand-in for the app's backend server: serves the UI config, recognizes activities (by id or by an
// uploaded camera picture), serves the activities' files, stores share uploads and collects reports.
// Its data is stubs/backend/data/ (backend.json and the files it names; system property backend.data).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Endpoints (file URLs in answers are absolute, built from the request's Host header):
 * GET /config; POST /recognize?activity_id=N (body: a JPEG when N is -1); GET /files/NAME;
 * POST /share?activity_id=N&amp;image_size=K (body: K image bytes, then the video bytes if any);
 * GET /shared/NAME; POST /report (body kept as sent, read with reports()).
 */
public final class BackendServer {
    /** Side of the grid the pictures are compared at. */
    private static final int GRID = 16;
    /** Lowest normalized correlation that counts as a match. */
    private static final double MATCH = 0.8;

    private final HttpServer server;
    private final File dataDir;
    private final JSONObject db;
    private final Map<String, byte[]> shared = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger shareCount = new AtomicInteger();

    public BackendServer(int port) throws Exception {
        dataDir = new File(System.getProperty("backend.data", "stubs/backend/data"));
        String text = new String(Files.readAllBytes(new File(dataDir, "backend.json").toPath()),
                StandardCharsets.UTF_8);
        db = new JSONObject(text);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies of the reports received so far, oldest first. */
    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<String>(reports);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            if (path.equals("/config")) {
                JSONObject config = db.optJSONObject("config");
                sendJson(ex, config != null ? config : new JSONObject(), base);
            } else if (path.equals("/recognize")) {
                long id = Long.parseLong(query.getOrDefault("activity_id", "-1"));
                JSONObject activity = id > 0 ? findActivity(id) : match(body);
                JSONObject answer = new JSONObject(activity != null ? activity.toString() : "{}");
                sendJson(ex, answer.put("detect_result", activity != null), base);
            } else if (path.startsWith("/files/")) {
                File file = new File(dataDir, path.substring("/files/".length()));
                if (path.indexOf("..") >= 0 || !file.isFile()) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            } else if (path.equals("/share")) {
                int imageSize = Integer.parseInt(query.getOrDefault("image_size", "0"));
                sendJson(ex, share(body, imageSize, base), base);
            } else if (path.startsWith("/shared/")) {
                String name = path.substring("/shared/".length());
                byte[] data = shared.get(name);
                if (data == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, contentType(name), data);
                }
            } else if (path.equals("/report")) {
                reports.add(new String(body, StandardCharsets.UTF_8));
                send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject findActivity(long id) {
        JSONArray activities = db.optJSONArray("activities");
        for (int i = 0; i < activities.length(); i++) {
            if (activities.optJSONObject(i).optLong("activity_id") == id) {
                return activities.optJSONObject(i);
            }
        }
        return null;
    }

    /** The activity whose marker picture best matches the JPEG, or null. */
    private JSONObject match(byte[] jpeg) throws IOException {
        BufferedImage img = jpeg.length > 0 ? ImageIO.read(new ByteArrayInputStream(jpeg)) : null;
        if (img == null) {
            return null;
        }
        int w = img.getWidth(), h = img.getHeight();
        int[] gray = new int[w * h];
        for (int i = 0; i < gray.length; i++) {
            int rgb = img.getRGB(i % w, i / w);
            gray[i] = (((rgb >> 16) & 255) * 299 + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000;
        }
        double[] picture = grid(gray, w, h);
        if (picture == null) {
            return null;
        }
        JSONObject best = null;
        double bestScore = MATCH;
        JSONArray activities = db.optJSONArray("activities");
        for (int n = 0; n < activities.length(); n++) {
            JSONObject a = activities.optJSONObject(n);
            // Marker activities are recognized by their marker pictures, others by their "picture".
            List<String> urls = new ArrayList<String>();
            if (!a.isNull("picture")) {
                urls.add(a.optString("picture"));
            }
            JSONArray data = a.optJSONArray("data");
            for (int m = 0; data != null && m < data.length(); m++) {
                urls.add(data.optJSONObject(m).optString("image_feature"));
            }
            for (String url : urls) {
                double[] marker = readPgmGrid(new File(dataDir, url.substring(url.lastIndexOf('/') + 1)));
                // The picture may be the marker turned by any quarter turn.
                for (int turn = 0; turn < 4 && marker != null; turn++) {
                    double score = 0;
                    for (int i = 0; i < marker.length; i++) {
                        score += marker[i] * picture[i];
                    }
                    if (score > bestScore) {
                        bestScore = score;
                        best = a;
                    }
                    marker = rotate(marker);
                }
            }
        }
        return best;
    }

    private static double[] readPgmGrid(File file) throws IOException {
        byte[] d = Files.readAllBytes(file.toPath());
        int[] header = new int[4];
        int pos = 2;
        for (int n = 1; n < 4; n++) {
            // Skips white space and comments, then reads one number.
            while (Character.isWhitespace(d[pos]) || d[pos] == '#') {
                if (d[pos] == '#') {
                    while (d[pos] != '\n') pos++;
                }
                pos++;
            }
            while (Character.isDigit(d[pos])) {
                header[n] = header[n] * 10 + d[pos++] - '0';
            }
        }
        pos++;
        int w = header[1], h = header[2];
        int[] gray = new int[w * h];
        for (int i = 0; i < gray.length; i++) {
            gray[i] = d[pos + i] & 255;
        }
        return grid(gray, w, h);
    }

    /**
     * The centred square of the picture averaged down to GRID x GRID, with mean 0 and length 1,
     * or null for a flat picture.
     */
    private static double[] grid(int[] gray, int w, int h) {
        int side = Math.min(w, h), x0 = (w - side) / 2, y0 = (h - side) / 2;
        double[] g = new double[GRID * GRID];
        int[] count = new int[GRID * GRID];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int cell = (y * GRID / side) * GRID + x * GRID / side;
                g[cell] += gray[(y0 + y) * w + x0 + x];
                count[cell]++;
            }
        }
        double mean = 0;
        for (int i = 0; i < g.length; i++) {
            g[i] /= Math.max(1, count[i]);
            mean += g[i] / g.length;
        }
        double norm = 0;
        for (int i = 0; i < g.length; i++) {
            g[i] -= mean;
            norm += g[i] * g[i];
        }
        if (norm < 1e-6) {
            return null;
        }
        norm = Math.sqrt(norm);
        for (int i = 0; i < g.length; i++) {
            g[i] /= norm;
        }
        return g;
    }

    /** The grid turned a quarter turn clockwise. */
    private static double[] rotate(double[] g) {
        double[] r = new double[g.length];
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                r[x * GRID + (GRID - 1 - y)] = g[y * GRID + x];
            }
        }
        return r;
    }

    /** Stores the image (and the video) and answers the share info pointing at them. */
    private JSONObject share(byte[] body, int imageSize, String base) throws Exception {
        int n = shareCount.incrementAndGet();
        String image = "share_" + n + ".jpg";
        shared.put(image, Arrays.copyOfRange(body, 0, imageSize));
        String target = image;
        if (body.length > imageSize) {
            target = "share_" + n + ".mp4";
            shared.put(target, Arrays.copyOfRange(body, imageSize, body.length));
        }
        JSONObject answer = new JSONObject(db.optJSONObject("share").toString());
        answer.put("share_url", base + "/shared/" + target);
        answer.put("share_image", base + "/shared/" + image);
        return answer;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    q.put(pair.substring(0, eq), value);
                }
            }
        }
        return q;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "mp4": return "video/mp4";
            case "wav": return "audio/wav";
            case "html": return "text/html; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    private static void sendJson(HttpExchange ex, JSONObject value, String base) throws IOException {
        String text = value.toString().replace("${base}", base);
        send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
