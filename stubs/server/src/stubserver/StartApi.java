package stubserver;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's requests of the start (see stubs/server/README.md): set_token registers
 * an install and hands out its tokens, get_client_setting gives the app's settings, guest_login
 * the device's guest member. Its data is the "start" section of data.json; the JVM property
 * stub.appType, when set, overrides the app type there.
 */
class StartApi {
    /** The app_id of the request is not this app's. */
    static final int ERROR_APP = 1001;
    /** The request's app or device token was not handed out here. */
    static final int ERROR_TOKEN = 1002;

    static void register(final StubServer s) {
        s.api("set_token", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request r) throws Exception {
                synchronized (s) {
                    if (!isThisApp(s, r)) return StubServer.status(ERROR_APP);
                    String deviceToken = r.param("device_token");
                    if (deviceToken == null || deviceToken.isEmpty()) deviceToken = newToken();
                    JSONObject device = deviceByToken(s, deviceToken);
                    if (device == null) {
                        device = new JSONObject().put("device_token", deviceToken).put("app_tokens", new JSONArray());
                        devices(s).put(device);
                    }
                    device.put("device_type", r.param("device_type"));
                    device.put("os_version", r.param("os_version"));
                    device.put("app_version", r.param("app_version"));
                    device.put("market_flag", r.param("market_flag"));
                    String appToken = newToken();
                    device.getJSONArray("app_tokens").put(appToken);
                    return StubServer.ok(new JSONObject().put("device_token", deviceToken).put("app_token", appToken));
                }
            }
        });

        s.api("get_client_setting", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request r) throws Exception {
                synchronized (s) {
                    if (!isThisApp(s, r)) return StubServer.status(ERROR_APP);
                    if (deviceOfApp(s, r) == null) return StubServer.status(ERROR_TOKEN);
                    JSONObject app = new JSONObject(start(s).getJSONObject("app").toString());
                    app.remove("app_id");
                    String type = System.getProperty("stub.appType");
                    if (type != null && !type.isEmpty()) app.put("app_type", Integer.parseInt(type));
                    return StubServer.ok(app);
                }
            }
        });

        s.api("guest_login", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request r) throws Exception {
                synchronized (s) {
                    if (!isThisApp(s, r)) return StubServer.status(ERROR_APP);
                    JSONObject device = deviceOfApp(s, r);
                    if (device == null) return StubServer.status(ERROR_TOKEN);
                    String deviceToken = device.getString("device_token");
                    JSONObject guest = guestOfDevice(s, deviceToken);
                    if (guest == null) {
                        int id = start(s).getInt("next_guest_id");
                        start(s).put("next_guest_id", id + 1);
                        guest = new JSONObject().put("member_id", id).put("member_type", 2)
                                .put("member_account", "guest" + id).put("member_login_token", newToken())
                                .put("device_token", deviceToken);
                        start(s).getJSONArray("guests").put(guest);
                    }
                    JSONObject data = new JSONObject(guest.toString());
                    data.remove("device_token");
                    return StubServer.ok(data);
                }
            }
        });
    }

    /** The guest whose member_id is memberId and whose login token is loginToken, or null. */
    static JSONObject guest(StubServer s, int memberId, String loginToken) throws Exception {
        JSONArray guests = start(s).getJSONArray("guests");
        for (int i = 0; i < guests.length(); i++) {
            JSONObject g = guests.getJSONObject(i);
            if (g.getInt("member_id") == memberId && g.getString("member_login_token").equals(loginToken)) return g;
        }
        return null;
    }

    private static JSONObject start(StubServer s) throws Exception {
        return s.data.getJSONObject("start");
    }

    private static JSONArray devices(StubServer s) throws Exception {
        return start(s).getJSONArray("devices");
    }

    private static boolean isThisApp(StubServer s, StubServer.Request r) throws Exception {
        return String.valueOf(start(s).getJSONObject("app").getInt("app_id")).equals(r.param("app_id"));
    }

    /** The device of the request's device token, when it was handed the request's app token. */
    private static JSONObject deviceOfApp(StubServer s, StubServer.Request r) throws Exception {
        JSONArray devices = devices(s);
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (!d.getString("device_token").equals(r.param("device_token"))) continue;
            JSONArray apps = d.getJSONArray("app_tokens");
            for (int j = 0; j < apps.length(); j++) {
                if (apps.getString(j).equals(r.param("app_token"))) return d;
            }
        }
        return null;
    }

    private static JSONObject deviceByToken(StubServer s, String deviceToken) throws Exception {
        JSONArray devices = devices(s);
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("device_token").equals(deviceToken)) return devices.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject guestOfDevice(StubServer s, String deviceToken) throws Exception {
        JSONArray guests = start(s).getJSONArray("guests");
        for (int i = 0; i < guests.length(); i++) {
            if (guests.getJSONObject(i).getString("device_token").equals(deviceToken)) return guests.getJSONObject(i);
        }
        return null;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
