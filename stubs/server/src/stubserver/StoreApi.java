package stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's store (see stubs/server/README.md): channels with their series and books,
 * book and series info with the member's paid state, keywords, a search over the books, "more"
 * lists, and the cover images drawn at run time. Data: the "store" section of data.json (and the
 * "channels" of any section, by location).
 */
class StoreApi {
    /** A get_more_list page. */
    static final int PAGE_SIZE = 6;
    /** No such book or series. */
    static final int ERROR_NO_ITEM = 3001;

    static void register(final StubServer s) {
        s.api("get_page_data", r -> {
            int location = r.intParam("location", -1);
            int member = r.intParam("member_id", -1);
            JSONArray out = new JSONArray();
            for (Iterator<String> it = s.data.keys(); it.hasNext(); ) {
                JSONObject o = s.data.optJSONObject(it.next());
                JSONArray channels = o == null ? null : o.optJSONArray("channels");
                for (int i = 0; channels != null && i < channels.length(); i++) {
                    JSONObject c = channels.getJSONObject(i);
                    if (c.optInt("location") == location && BookSetApi.shown(s, c)) {
                        out.put(channel(s, c, member));
                    }
                }
            }
            return StubServer.ok(out);
        });

        s.api("get_book_info", r -> {
            if (AccountApi.kicked(s, r)) {
                return StubServer.status(1215);
            }
            JSONObject b = PayApi.item(s, r.intParam("book_id", -1), 1);
            if (b == null) {
                return StubServer.status(ERROR_NO_ITEM);
            }
            return StubServer.ok(book(s, b, r.intParam("member_id", -1)).put("book_mark", b.optString("tags")));
        });

        s.api("get_series_info", r -> {
            if (AccountApi.kicked(s, r)) {
                return StubServer.status(1215);
            }
            JSONObject series = PayApi.item(s, r.intParam("series_id", -1), 2);
            if (series == null) {
                return StubServer.status(ERROR_NO_ITEM);
            }
            return StubServer.ok(series(s, series, r.intParam("member_id", -1)).put("intro", series.optString("intro")));
        });

        s.api("get_keyword", r -> StubServer.ok(store(s).optJSONArray("keywords")));

        // the books whose name, author or a tag holds the word, ignoring case
        s.api("search", r -> {
            String word = r.param("word") == null ? "" : r.param("word").trim().toLowerCase(Locale.ROOT);
            JSONArray out = new JSONArray();
            JSONArray books = store(s).getJSONArray("books");
            for (int i = 0; !word.isEmpty() && i < books.length(); i++) {
                JSONObject b = books.getJSONObject(i);
                String text = (b.optString("name") + "\n" + b.optString("author") + "\n" + b.optString("tags")).toLowerCase(Locale.ROOT);
                if (text.contains(word)) {
                    out.put(book(s, b, r.intParam("member_id", -1)));
                }
            }
            return StubServer.ok(out);
        });

        // type 0: the books of series id; 1: of category id (a child's, or a parent's with its
        // children); 2: of parent category id
        s.api("get_more_list", r -> {
            int id = r.intParam("id", -1);
            int type = r.intParam("type", 0);
            int page = Math.max(1, r.intParam("page", 1));
            int member = r.intParam("member_id", -1);
            JSONArray all = new JSONArray();
            if (type == 0) {
                JSONObject series = PayApi.item(s, id, 2);
                JSONArray ids = series == null ? new JSONArray() : series.getJSONArray("book_ids");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject b = PayApi.item(s, ids.getInt(i), 1);
                    if (b != null) {
                        all.put(b);
                    }
                }
            } else {
                JSONArray books = store(s).getJSONArray("books");
                for (int i = 0; i < books.length(); i++) {
                    JSONObject b = books.getJSONObject(i);
                    if (b.optInt("parent_category_id") == id || (type == 1 && b.optInt("category_id") == id)) {
                        all.put(b);
                    }
                }
            }
            JSONArray out = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.length(), page * PAGE_SIZE); i++) {
                out.put(book(s, all.getJSONObject(i), member));
            }
            return StubServer.ok(out);
        });

        // covers: <company>/book/<identifier>/<size>/<name>, <company>/series/<identifier>/<name>,
        // <company>/channel/<channel>/<series>/<kind>/<name>
        s.prefix("api.portal.example/files/cover/", r -> {
            String[] p = r.path.substring("/files/cover/".length()).split("/");
            if (p.length == 5 && p[1].equals("book")) {
                JSONObject b = byIdentifier(store(s).getJSONArray("books"), p[2]);
                int size = Math.max(1, Math.min(3, Integer.parseInt(p[3])));
                return b == null ? null : png(100 * size, 133 * size, b.optString("identifier"), b.optString("name"));
            }
            if (p.length == 4 && p[1].equals("series")) {
                JSONObject x = byIdentifier(store(s).getJSONArray("series"), p[2]);
                return x == null ? null : p[3].startsWith("thumb") ? png(150, 200, x.optString("identifier"), x.optString("name"))
                        : png(480, 231, x.optString("identifier"), x.optString("name"));
            }
            if (p.length == 6 && p[1].equals("channel")) {
                JSONObject x = byIdentifier(store(s).getJSONArray("series"), p[3]);
                return x == null ? null : p[4].startsWith("big") ? png(720, 347, p[2] + p[3], x.optString("name"))
                        : png(360, 150, p[2] + p[3], x.optString("name"));
            }
            return null;
        });
    }

    private static JSONObject store(StubServer s) {
        return s.data.optJSONObject("store");
    }

    private static JSONObject byIdentifier(JSONArray a, String identifier) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).optString("identifier").equals(identifier)) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    /** A book as the app reads it, payed 2 when the member owns it, else 1. */
    static JSONObject book(StubServer s, JSONObject b, int member) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "identifier", "company_id", "company_identifier", "name", "author", "copyright",
                "charge", "cover", "cur_price", "ori_price", "intro", "page", "discount_start", "discount_end", "discount_price"}) {
            o.putOpt(k, b.opt(k));
        }
        return o.put("payed", PayApi.bought(s, member, b.getInt("id"), 1) ? 2 : 1);
    }

    /** A series with its books, as the app reads it. */
    static JSONObject series(StubServer s, JSONObject x, int member) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "identifier", "company_id", "company_identifier", "name", "type", "cover", "thumb",
                "sell_status", "cur_price", "ori_price", "url", "channel_cover"}) {
            o.putOpt(k, x.opt(k));
        }
        JSONArray ids = x.getJSONArray("book_ids");
        JSONArray books = new JSONArray();
        StringBuilder idStr = new StringBuilder();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject b = PayApi.item(s, ids.getInt(i), 1);
            if (b != null) {
                books.put(book(s, b, member));
                idStr.append(idStr.length() == 0 ? "" : ",").append(ids.getInt(i));
            }
        }
        return o.put("book_id", idStr.toString()).put("books", books).put("payed", PayApi.bought(s, member, x.getInt("id"), 2) ? 2 : 1);
    }

    private static JSONObject channel(StubServer s, JSONObject c, int member) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "name", "type", "show_type", "order", "show_in_client", "identifier", "location", "covers"}) {
            o.putOpt(k, c.opt(k));
        }
        JSONArray ids = c.getJSONArray("series_ids");
        JSONArray series = new JSONArray();
        StringBuilder idStr = new StringBuilder();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject x = PayApi.item(s, ids.getInt(i), 2);
            if (x != null) {
                series.put(series(s, x, member));
                idStr.append(idStr.length() == 0 ? "" : ",").append(ids.getInt(i));
            }
        }
        return o.put("series_id", idStr.toString()).put("series", series);
    }

    /** A PNG of the given size: a colour chosen by key, a light band and the title. */
    private static StubServer.Reply png(int w, int h, String key, String title) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((key.hashCode() & 0xff) / 255f, 0.55f, 0.75f));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 90));
        g.fillRect(0, h * 2 / 3, w, h / 6);
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(w, h) / 8)));
            FontMetrics m = g.getFontMetrics();
            int y = h * 2 / 5;
            String line = "";
            for (String word : title.split(" ")) {
                if (!line.isEmpty() && m.stringWidth(line + " " + word) > w * 7 / 8) {
                    g.drawString(line, w / 16, y);
                    y += m.getHeight();
                    line = word;
                } else {
                    line = line.isEmpty() ? word : line + " " + word;
                }
            }
            g.drawString(line, w / 16, y);
        } catch (Throwable noFonts) {
            // a machine without fonts: the cover keeps its colours
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return StubServer.file("image/png", out.toByteArray());
    }
}
