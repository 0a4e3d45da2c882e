/*
 * Stand-in for the photo host of the app's maker, which can't be had here. It answers
 * GET /saistuaimer/upload/stm_N.jpg, for N from 1 to 7199, with a JPEG whose colour comes from N,
 * and 404 for anything else. The app reaches it through the JVM's proxy properties, which it sets.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class PhotoServer {

    private static final Pattern PHOTO = Pattern.compile("/saistuaimer/upload/stm_([1-9][0-9]{0,3})\\.jpg");

    /** The paths asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Starts on a free port of 127.0.0.1 and points http.proxyHost and http.proxyPort at it. */
    public PhotoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Matcher matcher = PHOTO.matcher(path);
        int n = matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
        if (!"GET".equals(exchange.getRequestMethod()) || n > 7199 || n == 0) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, n * 0x9E3779);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, jpeg.size());
        try (OutputStream body = exchange.getResponseBody()) {
            jpeg.writeTo(body);
        }
    }
}
