package stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's requests of this area (see stubs/server/README.md): a book's viewer data
 * (get_book_viewer_data: table of contents, link settings, page links, media) and the media files
 * under the app's speed url (a video's first image is a JPEG made at run time).
 */
class ViewerApi {
    private static final String SPEED = "api.portal.example/speed/";

    static void register(final StubServer s) {
        s.api("get_book_viewer_data", r -> {
            int bookId = r.intParam("book_id", -1);
            if (PayApi.item(s, bookId, 1) == null) {
                return StubServer.status(4001);
            }
            JSONObject book = book(s, bookId);
            JSONArray media = new JSONArray();
            JSONArray all = book.optJSONArray("media");
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                media.put(new JSONObject().put("id", m.getInt("id")).put("url", m.getString("url")));
            }
            return StubServer.ok(new JSONObject()
                    .put("menu", book.optJSONArray("menu") == null ? new JSONArray() : book.getJSONArray("menu"))
                    .put("link_settings", book.optJSONArray("link_settings") == null ? new JSONArray() : book.getJSONArray("link_settings"))
                    .put("links", book.optJSONArray("links") == null ? new JSONArray() : book.getJSONArray("links"))
                    .put("media", media));
        });

        // speed/<media url>: the medium, or for <name>.jpg the first image of the video <name>.*;
        // a Range header "bytes=N-" gets the rest from N (206).
        s.prefix(SPEED, r -> {
            String url = r.path.substring(r.path.indexOf("/speed/") + 7).replaceAll("^/+", "");
            JSONObject medium = null;
            boolean firstImage = false;
            JSONArray books = section(s).optJSONArray("books");
            for (int i = 0; books != null && i < books.length() && medium == null; i++) {
                JSONArray media = books.getJSONObject(i).optJSONArray("media");
                for (int j = 0; media != null && j < media.length(); j++) {
                    String u = media.getJSONObject(j).getString("url");
                    if (u.equals(url)) {
                        medium = media.getJSONObject(j);
                    } else if (url.endsWith(".jpg") && u.contains(".") && url.equals(u.substring(0, u.lastIndexOf('.')) + ".jpg")) {
                        medium = media.getJSONObject(j);
                        firstImage = true;
                    }
                }
            }
            if (medium == null) {
                return null;
            }
            byte[] bytes = firstImage ? firstImage(medium.optString("title")) : clip(medium);
            List<String> range = r.headers.get("Range");
            if (range != null && !range.isEmpty() && range.get(0).startsWith("bytes=")) {
                int from = Integer.parseInt(range.get(0).substring(6, range.get(0).indexOf('-')));
                if (from > 0 && from < bytes.length) {
                    return new StubServer.Reply(206, "video/mp4", Arrays.copyOfRange(bytes, from, bytes.length));
                }
            }
            return StubServer.file(firstImage ? "image/jpeg" : "video/mp4", bytes);
        });
    }

    /** The body of a video: its title repeated to its size in KB (a placeholder that no player decodes). */
    private static byte[] clip(JSONObject medium) {
        byte[] line = ("video " + medium.optInt("id") + ": " + medium.optString("title") + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[medium.optInt("size_kb", 32) * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = line[i % line.length];
        }
        return bytes;
    }

    private static byte[] firstImage(String title) throws Exception {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x22, 0x44, 0x66));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(title, 16, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The viewer section's entry for the book, or {}. */
    private static JSONObject book(StubServer s, int bookId) throws Exception {
        JSONArray books = section(s).optJSONArray("books");
        for (int i = 0; books != null && i < books.length(); i++) {
            if (books.getJSONObject(i).optInt("book_id") == bookId) {
                return books.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    private static JSONObject section(StubServer s) throws Exception {
        JSONObject o = s.data.optJSONObject("viewer");
        return o == null ? new JSONObject() : o;
    }
}
