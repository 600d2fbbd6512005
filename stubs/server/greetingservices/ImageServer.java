/*
 * Each request rescans the folder, keeping .jpg, .jpeg, .png and .gif names in any letter case and
 * sorting them, so an image's ID is its 1-based position in that order and can shift when files
 * are added; IsNew is true for files modified within the last seven days, and share counts per ID
 * are kept only in this object's map.
 */
package greetingservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Replacement for the app's own web server, which is not here: on loopback it serves the image files of a
 * folder under /WSImages/, and the ASMX service's GetWSImages (the folder's images as a JSON list) and
 * InsertWSShare (counts a share of an image). Compiled with the tests, not into the app.
 */
public class ImageServer {

    private static final String SERVICE = "/services/greetingservices.asmx/";
    private final File folder;
    private final HttpServer server;
    private final Map<Integer, Integer> shares = new ConcurrentHashMap<>();

    public ImageServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/WSImages/", this::image);
        server.createContext(SERVICE + "GetWSImages", this::list);
        server.createContext(SERVICE + "InsertWSShare", this::share);
        server.start();
    }

    /** How many shares of the image with this ID the server has counted. */
    public int shares(int imageId) {
        return shares.getOrDefault(imageId, 0);
    }

    public void stop() {
        server.stop(0);
    }

    private File[] images() {
        File[] images = folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(jpe?g|png|gif)"));
        Arrays.sort(images);
        return images;
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/WSImages/".length());
        for (File image : images()) {
            if (image.getName().equals(name)) {
                answer(exchange, 200, Files.readAllBytes(image.toPath()));
                return;
            }
        }
        answer(exchange, 404, new byte[0]);
    }

    private void list(HttpExchange exchange) throws IOException {
        StringJoiner list = new StringJoiner(",", "[", "]");
        File[] images = images();
        long week = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
        for (int i = 0; i < images.length; i++) {
            list.add(String.format("{\"ImageID\":%d,\"ImagePath\":%s,\"IsNew\":%b}",
                    i + 1, JSONObject.quote(images[i].getName()), images[i].lastModified() > week));
        }
        answer(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void share(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair[0].equals("WS_ImgID") && pair.length == 2) {
                int count = shares.merge(Integer.parseInt(URLDecoder.decode(pair[1], "UTF-8")), 1, Integer::sum);
                answer(exchange, 200, String.valueOf(count).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        answer(exchange, 400, new byte[0]);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
