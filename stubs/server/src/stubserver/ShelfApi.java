package stubserver;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's requests of this area (see stubs/server/README.md): what a member may
 * download of a book (get_book_download), and the book's files: the auth file holding the head
 * of each page's PDF and a zip of the pages' bodies. The pages are real one-page PDFs made with
 * PDFBox from the book's data.
 */
class ShelfApi {
    private static final String FILES = "api.portal.example/files/shelf/";

    static void register(final StubServer s) {
        s.api("get_book_download", r -> {
            if (AccountApi.kicked(s, r)) {
                return StubServer.status(1215);
            }
            int bookId = r.intParam("book_id", -1);
            JSONObject book = PayApi.item(s, bookId, 1);
            if (book == null) {
                return StubServer.status(4001);
            }
            int pages = pageCount(book);
            JSONObject spec = spec(s, bookId);
            int free = Math.min(spec.optInt("free_page", section(s).optInt("free_page", 2)), pages);
            int allowed = mayReadAll(s, r, book) ? pages : free;
            String base = "http://" + FILES + bookId + "/" + allowed + "/" + sign(bookId, allowed) + "/";

            JSONArray ranges = new JSONArray();
            int head = authBytes(s);
            int pos = AUTH_PREFIX.length;
            for (int p = 1; p <= allowed; p++) {
                ranges.put(new JSONObject().put("page_no", p).put("auth_start", pos).put("auth_end", pos + head - 1));
                pos += head;
            }
            return StubServer.ok(new JSONObject()
                    .put("book_id", bookId)
                    .put("book_page", pages)
                    .put("book_free_page", free)
                    .put("book_width", width(s, bookId))
                    .put("book_height", height(s, bookId))
                    .put("book_menu_visible", spec.optInt("menu_visible", 2))
                    .put("book_display", spec.optInt("display", 1))
                    .put("book_file_url", base + "auth.html")
                    .put("book_big_pdf_url", base + "pages.keya")
                    .put("book_font_url", "")
                    .put("trial", allowed < pages)
                    .put("pages", ranges));
        });

        // files/shelf/<bookId>/<pages>/<signature>/auth.html or pages.keya; a Range header
        // "bytes=N-" gets the rest of the file from N (206), as a resumed download asks.
        s.prefix(FILES, r -> {
            String[] part = r.path.substring(r.path.indexOf("/shelf/") + 7).split("/");
            if (part.length != 4) {
                return null;
            }
            int bookId = Integer.parseInt(part[0]);
            int allowed = Integer.parseInt(part[1]);
            JSONObject book = PayApi.item(s, bookId, 1);
            if (book == null || !sign(bookId, allowed).equals(part[2]) || allowed > pageCount(book)) {
                return null;
            }
            byte[] bytes;
            if (part[3].equals("auth.html")) {
                bytes = authFile(s, book, allowed);
            } else if (part[3].equals("pages.keya")) {
                bytes = bodyZip(s, book, allowed);
            } else {
                return null;
            }
            List<String> range = r.headers.get("Range");
            if (range != null && !range.isEmpty() && range.get(0).startsWith("bytes=")) {
                int from = Integer.parseInt(range.get(0).substring(6, range.get(0).indexOf('-')));
                if (from > 0 && from < bytes.length) {
                    return new StubServer.Reply(206, "application/octet-stream", Arrays.copyOfRange(bytes, from, bytes.length));
                }
            }
            return StubServer.file("application/octet-stream", bytes);
        });
    }

    private static final byte[] AUTH_PREFIX = "<!-- page auth -->\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * Free books, member books for a signed-in user (not a guest) and bought books are read
     * whole; other books only up to their free pages.
     */
    private static boolean mayReadAll(StubServer s, StubServer.Request r, JSONObject book) throws Exception {
        int charge = book.optInt("charge", book.optInt("book_charge", 1));
        if (charge == 1) {
            return true;
        }
        int memberId = r.intParam("member_id", -1);
        JSONObject user = AccountApi.findUserById(s, memberId);
        boolean signedIn = user != null && user.optString("login_token", "").equals(r.param("login_token"))
                && user.optInt("type", 1) != 2;
        if (!signedIn) {
            return false;
        }
        return charge == 2 || PayApi.bought(s, memberId, book.optInt("id", book.optInt("book_id")), 1);
    }

    /** The auth file: a short prefix, then the first auth_bytes bytes of each page's PDF in page order. */
    private static byte[] authFile(StubServer s, JSONObject book, int allowed) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(AUTH_PREFIX);
        int head = authBytes(s);
        for (int p = 1; p <= allowed; p++) {
            out.write(pagePdf(s, book, p), 0, head);
        }
        return out.toByteArray();
    }

    /** A zip whose entry "n" is the body of page n: its PDF without the head in the auth file. */
    private static byte[] bodyZip(StubServer s, JSONObject book, int allowed) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            int head = authBytes(s);
            for (int p = 1; p <= allowed; p++) {
                byte[] pdf = pagePdf(s, book, p);
                zip.putNextEntry(new ZipEntry(String.valueOf(p)));
                zip.write(pdf, head, pdf.length - head);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Pages made so far by each server, so the auth file and the zip cut the same bytes. */
    private static final Map<StubServer, Map<String, byte[]>> PAGES = new WeakHashMap<>();

    /** Page p of the book: its name, the spec's text for that page and the page number. */
    static byte[] pagePdf(StubServer s, JSONObject book, int p) throws Exception {
        int bookId = book.optInt("id", book.optInt("book_id"));
        Map<String, byte[]> made;
        synchronized (PAGES) {
            made = PAGES.computeIfAbsent(s, k -> new ConcurrentHashMap<>());
        }
        byte[] pdf = made.get(bookId + ":" + p);
        if (pdf == null) {
            pdf = makePagePdf(s, book, bookId, p);
            made.put(bookId + ":" + p, pdf);
        }
        return pdf;
    }

    private static byte[] makePagePdf(StubServer s, JSONObject book, int bookId, int p) throws Exception {
        JSONArray texts = spec(s, bookId).optJSONArray("pages");
        String text = texts != null && p <= texts.length() ? texts.optString(p - 1) : "Page " + p + " of this book.";
        float w = width(s, bookId);
        float h = height(s, bookId);
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(w, h));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 18);
                cs.newLineAtOffset(24, h - 48);
                cs.showText(book.optString("name", book.optString("book_name", "Book " + bookId)));
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(0, -32);
                cs.showText(text);
                cs.newLineAtOffset(0, -24);
                cs.showText("- " + p + " -");
                cs.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static int pageCount(JSONObject book) {
        return book.optInt("page", book.optInt("book_page", 5));
    }

    private static int width(StubServer s, int bookId) throws Exception {
        return spec(s, bookId).optInt("width", section(s).optInt("page_width", 360));
    }

    private static int height(StubServer s, int bookId) throws Exception {
        return spec(s, bookId).optInt("height", section(s).optInt("page_height", 480));
    }

    private static int authBytes(StubServer s) throws Exception {
        return section(s).optInt("auth_bytes", 64);
    }

    private static String sign(int bookId, int pages) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(("shelf:" + bookId + ":" + pages).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shelf section's entry for the book (free_page, width, height, menu_visible, display, pages), or {}. */
    private static JSONObject spec(StubServer s, int bookId) throws Exception {
        JSONArray books = section(s).optJSONArray("books");
        for (int i = 0; books != null && i < books.length(); i++) {
            if (books.getJSONObject(i).optInt("book_id") == bookId) {
                return books.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    private static JSONObject section(StubServer s) throws Exception {
        JSONObject o = s.data.optJSONObject("shelf");
        return o == null ? new JSONObject() : o;
    }
}
