/*
 * Stand-in for the game's guide pages: the guide (index_en.html, index.html) and the tutorial's images
 * (images/<name>.png, plain one-colour placeholders made here), served as plain GETs under /rog/guide/.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

class GuideHandlers {

    static final String PREFIX = "/rog/guide/";

    static void serve(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(PREFIX.length());
        byte[] body;
        String type;
        if (name.equals("index_en.html") || name.equals("index.html")) {
            boolean it = name.equals("index.html");
            body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + (it ? "Guida" : "Guide")
                    + "</title></head><body><h1>" + (it ? "Guida" : "Guide") + "</h1><p>"
                    + (it ? "Prendi i blocchi della tua città e difendili." : "Take the blocks of your city and defend them.")
                    + "</p></body></html>").getBytes("UTF-8");
            type = "text/html; charset=UTF-8";
        } else if (name.matches("images/\\w+\\.png")) {
            // one colour per image name
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((name.hashCode() & 0xFF) / 255f, 0.6f, 0.8f);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            body = png.toByteArray();
            type = "image/png";
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
