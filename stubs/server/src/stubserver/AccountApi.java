package stubserver;

import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's accounts (see stubs/server/README.md): log in with the MD5 of the password,
 * one device per member (1216 when another device holds it, release_device to take it over, 1215 to
 * the device that lost it), registration codes that it keeps, checks and prints as an SMS gateway's
 * stand-in would send them, register, change the password, QQ identity login, phone binding and
 * log out. Data: the "account" section of data.json.
 */
class AccountApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(final StubServer s) {
        s.api("login", r -> login(r, findUser(s, r.param("account")), r.param("password")));
        s.api("release_device", r -> {
            JSONObject user = findUser(s, r.param("account"));
            // A QQ member proves itself with the login token of its last QQ login, others with the
            // password.
            if (user != null && r.intParam("user_type", 1) == 3 && user.optInt("type") == 3) {
                if (!user.optString("login_token").equals(r.param("login_token"))) {
                    return StubServer.status(1110);
                }
            } else if (user == null || !user.optString("password").equals(r.param("password"))) {
                return StubServer.status(1110);
            }
            return signIn(user, device(r));
        });
        s.api("get_code", r -> getCode(s, r));
        s.api("register", r -> {
            String account = r.param("account");
            if (!checkCode(s, account, 1, r.param("code"))) {
                return StubServer.status(1301);
            }
            if (findUser(s, account) != null) {
                return StubServer.status(1102);
            }
            JSONObject user = new JSONObject().put("id", nextId(s)).put("type", 1).put("account", account)
                    .put("mobile", account).put("password", r.param("password")).put("nickname", account);
            users(s).put(user);
            return StubServer.ok(null);
        });
        s.api("change_password", r -> {
            String account = r.param("account");
            JSONObject user = findUser(s, account);
            if (!checkCode(s, account, 2, r.param("code"))) {
                return StubServer.status(1301);
            }
            if (user == null) {
                return StubServer.status(1103);
            }
            user.put("password", r.param("password"));
            return StubServer.ok(null);
        });
        s.api("bind_phone", r -> {
            String phone = r.param("account");
            JSONObject code = codes(s).optJSONObject(phone);
            if (!checkCode(s, phone, 3, r.param("code"))) {
                return StubServer.status(1301);
            }
            JSONObject user = findUserById(s, code.optInt("user_id"));
            if (user == null) {
                return StubServer.status(1103);
            }
            user.put("account", phone).put("mobile", phone).put("password", r.param("password"));
            return signIn(user, device(r));
        });
        s.api("qq_login", r -> qqLogin(s, r));
        s.api("logout", r -> {
            JSONObject user = findUserById(s, r.intParam("member_id", -1));
            if (user != null && device(r).equals(user.optString("device", null))) {
                user.remove("device");
            }
            return StubServer.ok(null);
        });
    }

    /**
     * Whether the request's member (its member_id or user_id) is signed in on another device than
     * the request's: the areas answer such a request with 1215.
     */
    static boolean kicked(StubServer s, StubServer.Request r) throws Exception {
        JSONObject user = findUserById(s, r.intParam("member_id", r.intParam("user_id", -1)));
        return user != null && user.has("device") && !user.getString("device").equals(device(r));
    }

    /** A user of the data file by id, or null (guests are not users). */
    static JSONObject findUserById(StubServer s, int id) throws Exception {
        JSONArray a = users(s);
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).optInt("id") == id) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    private static Object login(StubServer.Request r, JSONObject user, String password) throws Exception {
        if (user == null || password == null || !password.equals(user.optString("password"))) {
            return StubServer.status(1110);
        }
        String device = device(r);
        if (user.has("device") && !user.getString("device").equals(device)) {
            return StubServer.status(1216);
        }
        return signIn(user, device);
    }

    private static Object qqLogin(StubServer s, StubServer.Request r) throws Exception {
        String openId = r.param("open_id");
        // The "qq" list plays QQ's part: the identities its login hands out, with their tokens.
        JSONObject identity = null;
        JSONArray qq = section(s).optJSONArray("qq");
        for (int i = 0; qq != null && i < qq.length(); i++) {
            if (qq.getJSONObject(i).optString("open_id").equals(openId)) {
                identity = qq.getJSONObject(i);
            }
        }
        if (identity == null || !identity.optString("access_token").equals(r.param("access_token"))) {
            return StubServer.status(1110);
        }
        JSONObject user = null;
        JSONArray a = users(s);
        for (int i = 0; i < a.length(); i++) {
            if (openId.equals(a.getJSONObject(i).optString("qq_open_id"))) {
                user = a.getJSONObject(i);
            }
        }
        if (user == null) {
            user = new JSONObject().put("id", nextId(s)).put("type", 3).put("account", "")
                    .put("mobile", "").put("qq_open_id", openId).put("nickname", identity.optString("nickname"));
            a.put(user);
        }
        user.put("login_token", token());
        if (user.optString("mobile").isEmpty()) {
            // Not signed in until a phone is bound (bind_phone).
            return StubServer.ok(member(user));
        }
        if (user.has("device") && !user.getString("device").equals(device(r))) {
            return StubServer.status(1216).put("data", member(user));
        }
        user.put("device", device(r));
        return StubServer.ok(member(user));
    }

    private static Object getCode(StubServer s, StubServer.Request r) throws Exception {
        String account = r.param("account");
        int action = r.intParam("action", 0);
        if (account == null || !account.matches("1\\d{10}")) {
            return StubServer.status(1101);
        }
        JSONObject user = findUser(s, account);
        if ((action == 1 || action == 3) && user != null) {
            return StubServer.status(1102);
        }
        if (action == 2 && user == null) {
            return StubServer.status(1103);
        }
        JSONObject entry = new JSONObject().put("action", action);
        if (action == 3) {
            JSONObject qqUser = findUserById(s, r.intParam("member_id", -1));
            if (qqUser == null || !qqUser.optString("login_token").equals(r.param("login_token"))) {
                return StubServer.status(1110);
            }
            entry.put("user_id", qqUser.getInt("id"));
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        codes(s).put(account, entry.put("code", code));
        System.out.println("[sms] to " + account + ": your code is " + code);
        return StubServer.ok(null);
    }

    /** True when code is the last one sent to account for action; a used code is gone. */
    private static boolean checkCode(StubServer s, String account, int action, String code) throws Exception {
        JSONObject entry = account == null ? null : codes(s).optJSONObject(account);
        if (entry == null || entry.optInt("action") != action || !entry.optString("code").equals(code)) {
            return false;
        }
        codes(s).remove(account);
        return true;
    }

    private static JSONObject signIn(JSONObject user, String device) throws Exception {
        user.put("device", device);
        if (!user.has("login_token")) {
            user.put("login_token", token());
        }
        return StubServer.ok(member(user));
    }

    /**
     * What the app sees of a user, named as the app's member table names it (member_id,
     * member_type, member_account, member_login_token, member_mobile, ...): all but the password,
     * the QQ id and the device.
     */
    private static JSONObject member(JSONObject user) throws Exception {
        JSONObject m = new JSONObject();
        for (Iterator<String> it = user.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("password") && !k.equals("qq_open_id") && !k.equals("device")) {
                m.put("member_" + k, user.get(k));
            }
        }
        return m;
    }

    private static JSONObject findUser(StubServer s, String account) throws Exception {
        JSONArray a = users(s);
        for (int i = 0; account != null && !account.isEmpty() && i < a.length(); i++) {
            JSONObject u = a.getJSONObject(i);
            if (account.equals(u.optString("account")) || account.equals(u.optString("mobile"))) {
                return u;
            }
        }
        return null;
    }

    private static int nextId(StubServer s) throws Exception {
        int max = 100;
        JSONArray a = users(s);
        for (int i = 0; i < a.length(); i++) {
            max = Math.max(max, a.getJSONObject(i).optInt("id"));
        }
        return max + 1;
    }

    private static String device(StubServer.Request r) {
        String d = r.param("device_token");
        return d == null ? "" : d;
    }

    private static String token() {
        return Long.toHexString(RANDOM.nextLong());
    }

    private static JSONObject section(StubServer s) throws Exception {
        JSONObject o = s.data.optJSONObject("account");
        if (o == null) {
            o = new JSONObject();
            s.data.put("account", o);
        }
        return o;
    }

    private static JSONArray users(StubServer s) throws Exception {
        JSONObject o = section(s);
        if (!o.has("users")) {
            o.put("users", new JSONArray());
        }
        return o.getJSONArray("users");
    }

    /** The codes sent and not used yet, by phone number (memory only). */
    private static JSONObject codes(StubServer s) throws Exception {
        JSONObject o = section(s);
        if (!o.has("codes")) {
            o.put("codes", new JSONObject());
        }
        return o.getJSONObject("codes");
    }
}
