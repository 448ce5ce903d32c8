package stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's personal centre (see stubs/server/README.md): each member's messages
 * (its own and everyone's, with the book or series of an attachment, and whom each was read by),
 * the services with the members who may read them and those who joined them (each with its page,
 * where a member joins), profile saves (the avatar as an upload, served back), password changes
 * and activation codes that give their item once. Data: the "personal" section of data.json, the
 * users of "account" and the books and series of "store"; purchases go to "pay".
 */
class PersonalApi {
    static final String SERVICE_PAGE = "api.portal.example/service/";
    static final String AVATAR = "api.portal.example/files/avatar/";
    /** No such activation code. */
    static final int ERROR_CODE = 5001;
    /** The activation code was used already. */
    static final int ERROR_CODE_USED = 5002;
    /** A profile value the server does not take. */
    static final int ERROR_VALUE = 1401;
    /** Only a registered member has a profile and a password. */
    static final int ERROR_NOT_USER = 1103;

    static void register(final StubServer s) {
        // the member's messages newer than last_id: its own (member_id) and everyone's (0)
        s.api("get_message", r -> {
            if (AccountApi.kicked(s, r)) return StubServer.status(1215);
            int member = r.intParam("member_id", -1);
            int lastId = r.intParam("last_id", 0);
            JSONArray out = new JSONArray();
            JSONArray all = list(s, "messages");
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                int to = m.optInt("member_id");
                if ((to != 0 && to != member) || m.getInt("id") <= lastId) continue;
                JSONObject o = new JSONObject();
                for (String k : new String[]{"id", "title", "content", "time", "accessory_type", "accessory_content", "accessory_accessory"}) {
                    o.putOpt(k, m.opt(k));
                }
                o.put("read_status", has(m.optJSONArray("read_by"), member) ? 2 : 1);
                int type = m.optInt("accessory_type");
                if (type == 1 || type == 2) {
                    JSONObject item = PayApi.item(s, Integer.parseInt(m.getString("accessory_content")), type);
                    if (item != null) {
                        o.put("goods", type == 1 ? StoreApi.book(s, item, member) : StoreApi.series(s, item, member));
                    }
                }
                out.put(o);
            }
            return StubServer.ok(out);
        });

        s.api("read_message", r -> {
            int member = r.intParam("member_id", -1);
            JSONObject m = find(s, "messages", r.param("message_id"));
            if (m == null || (m.optInt("member_id") != 0 && m.optInt("member_id") != member)) return StubServer.status(3002);
            if (!m.has("read_by")) m.put("read_by", new JSONArray());
            if (!has(m.getJSONArray("read_by"), member)) m.getJSONArray("read_by").put(member);
            return StubServer.ok(null);
        });

        // one row for each service the member may read (read list, 0 = everyone) and for each it joined
        s.api("get_service", r -> {
            if (AccountApi.kicked(s, r)) return StubServer.status(1215);
            int member = r.intParam("member_id", -1);
            JSONArray out = new JSONArray();
            JSONArray all = list(s, "services");
            for (int i = 0; i < all.length(); i++) {
                JSONObject x = all.getJSONObject(i);
                JSONArray read = x.optJSONArray("read");
                if (has(read, member) || has(read, 0)) out.put(service(x, -1));
                if (has(x.optJSONArray("join"), member)) out.put(service(x, 1));
            }
            return StubServer.ok(out);
        });

        // a service's page: /service/<id>?member_id=..; /service/<id>/join?member_id=.. joins it
        s.prefix(SERVICE_PAGE, r -> {
            String[] p = r.path.substring("/service/".length()).split("/");
            JSONObject x = find(s, "services", p[0]);
            if (x == null) return null;
            int member = r.intParam("member_id", -1);
            if (p.length > 1 && p[1].equals("join") && member > 0) {
                if (!x.has("join")) x.put("join", new JSONArray());
                if (!has(x.getJSONArray("join"), member)) x.getJSONArray("join").put(member);
            }
            boolean joined = has(x.optJSONArray("join"), member);
            String html = "<html><head><meta charset=\"utf-8\"><title>" + x.optString("title") + "</title></head><body>"
                    + "<h1>" + x.optString("title") + "</h1><p>" + x.optString("content") + "</p>"
                    + (joined ? "<p>You have joined.</p>"
                    : "<p><a href=\"/service/" + p[0] + "/join?member_id=" + member + "\">Join</a></p>")
                    + "</body></html>";
            return StubServer.file("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });

        // a profile field: type 0 birth date (seconds), 1 province (1-34), 2 gender (1, 2),
        // 3 nickname, 4 the avatar (an image file); answered with the profile
        s.api("save_info", r -> {
            Map<String, byte[]> files = multipart(r);
            if (AccountApi.kicked(s, r)) return StubServer.status(1215);
            JSONObject user = AccountApi.findUserById(s, r.intParam("member_id", -1));
            if (user == null) return StubServer.status(ERROR_NOT_USER);
            String value = r.param("value");
            switch (r.intParam("type", -1)) {
                case 0:
                    long birthday = parseLong(value);
                    if (birthday <= 0 || birthday > System.currentTimeMillis() / 1000) return StubServer.status(ERROR_VALUE);
                    user.put("birthday", birthday);
                    break;
                case 1:
                    int province = (int) parseLong(value);
                    if (province < 1 || province > 34) return StubServer.status(ERROR_VALUE);
                    user.put("province", province);
                    break;
                case 2:
                    int gender = (int) parseLong(value);
                    if (gender != 1 && gender != 2) return StubServer.status(ERROR_VALUE);
                    user.put("gender", gender);
                    break;
                case 3:
                    String name = value == null ? "" : value.trim();
                    if (name.isEmpty() || name.length() > 20) return StubServer.status(ERROR_VALUE);
                    user.put("nickname", name);
                    break;
                case 4:
                    byte[] image = files.get("value");
                    if (image == null || ImageIO.read(new ByteArrayInputStream(image)) == null) return StubServer.status(ERROR_VALUE);
                    int version = user.optInt("avatar_version") + 1;
                    avatars(s).put(user.getInt("id"), image);
                    user.put("avatar_version", version);
                    user.put("logo_url", "http://" + AVATAR + user.getInt("id") + "?v=" + version);
                    break;
                default:
                    return StubServer.status(ERROR_VALUE);
            }
            JSONObject profile = new JSONObject().put("member_id", user.getInt("id")).put("member_type", user.optInt("type"));
            for (String k : new String[]{"nickname", "logo_url", "gender", "birthday", "province"}) {
                profile.putOpt("member_" + k, user.opt(k));
            }
            return StubServer.ok(profile);
        });

        s.prefix(AVATAR, r -> {
            byte[] image = avatars(s).get((int) parseLong(r.path.substring("/files/avatar/".length())));
            return image == null ? null : StubServer.file("image/jpeg", image);
        });

        // old_password and password are MD5s
        s.api("modify_password", r -> {
            if (AccountApi.kicked(s, r)) return StubServer.status(1215);
            JSONObject user = AccountApi.findUserById(s, r.intParam("member_id", -1));
            if (user == null) return StubServer.status(ERROR_NOT_USER);
            String pwd = r.param("password");
            if (!user.optString("password").equals(r.param("old_password"))) return StubServer.status(1110);
            if (pwd == null || pwd.isEmpty()) return StubServer.status(ERROR_VALUE);
            user.put("password", pwd);
            return StubServer.ok(null);
        });

        // a code of the data gives its item (type 1 book, 2 series) to the first member using it
        s.api("activate", r -> {
            if (AccountApi.kicked(s, r)) return StubServer.status(1215);
            int member = r.intParam("member_id", -1);
            String code = r.param("code") == null ? "" : r.param("code").trim();
            JSONObject c = null;
            JSONArray codes = list(s, "activation_codes");
            for (int i = 0; i < codes.length(); i++) {
                if (codes.getJSONObject(i).optString("code").equalsIgnoreCase(code)) c = codes.getJSONObject(i);
            }
            if (c == null) return StubServer.status(ERROR_CODE);
            if (c.has("used_by")) return StubServer.status(ERROR_CODE_USED);
            int id = c.getInt("id");
            int type = c.getInt("type");
            if (PayApi.bought(s, member, id, type)) return StubServer.status(4005);
            c.put("used_by", member);
            return StubServer.ok(PayApi.addPurchase(s, member, id, type, null));
        });
    }

    private static JSONObject service(JSONObject x, int readType) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "title", "date", "content"}) {
            o.putOpt(k, x.opt(k));
        }
        return o.put("url", "http://" + SERVICE_PAGE + x.getInt("id")).put("read_type", readType);
    }

    private static boolean has(JSONArray a, int id) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optInt(i) == id) return true;
        }
        return false;
    }

    private static long parseLong(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * The parts of a multipart/form-data body: text parts go into r.params, file parts come back
     * by name. Any other body gives nothing.
     */
    static Map<String, byte[]> multipart(StubServer.Request r) {
        Map<String, byte[]> files = new HashMap<>();
        List<String> type = r.headers.get("Content-Type");
        if (type == null) type = r.headers.get("Content-type");
        String ct = type == null || type.isEmpty() ? "" : type.get(0);
        int b = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/form-data") || b < 0) return files;
        String boundary = "--" + ct.substring(b + 9).replace("\"", "").trim();
        // ISO-8859-1 keeps one char per byte, so the indexes are the body's
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        int pos = body.indexOf(boundary);
        while (pos >= 0) {
            int start = pos + boundary.length();
            if (body.startsWith("--", start)) break;
            int next = body.indexOf(boundary, start);
            if (next < 0) break;
            String part = body.substring(start + 2, next - 2);
            int split = part.indexOf("\r\n\r\n");
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            String name = attr(head, "name");
            if (name != null) {
                if (attr(head, "filename") != null) {
                    files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    r.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        return files;
    }

    private static String attr(String head, String name) {
        int i = head.indexOf("; " + name + "=\"");
        if (i < 0) return null;
        int from = i + name.length() + 4;
        return head.substring(from, head.indexOf('"', from));
    }

    /** The uploaded avatars of each server, by member id (memory only). */
    private static final Map<StubServer, Map<Integer, byte[]>> AVATARS = new WeakHashMap<>();

    private static Map<Integer, byte[]> avatars(StubServer s) {
        synchronized (AVATARS) {
            Map<Integer, byte[]> m = AVATARS.get(s);
            if (m == null) {
                m = new HashMap<>();
                AVATARS.put(s, m);
            }
            return m;
        }
    }

    private static JSONObject section(StubServer s) throws Exception {
        JSONObject o = s.data.optJSONObject("personal");
        if (o == null) {
            o = new JSONObject();
            s.data.put("personal", o);
        }
        return o;
    }

    private static JSONArray list(StubServer s, String key) throws Exception {
        JSONObject o = section(s);
        if (!o.has(key)) o.put(key, new JSONArray());
        return o.getJSONArray(key);
    }

    /** The entry of the personal list whose id is id, or null. */
    private static JSONObject find(StubServer s, String list, String id) throws Exception {
        JSONArray a = list(s, list);
        for (int i = 0; i < a.length(); i++) {
            if (String.valueOf(a.getJSONObject(i).opt("id")).equals(id)) return a.getJSONObject(i);
        }
        return null;
    }
}
