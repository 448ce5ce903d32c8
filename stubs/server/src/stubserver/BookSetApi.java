package stubserver;

import org.json.JSONObject;

/**
 * The stand-in server's book set (see stubs/server/README.md): its home page is the "bookset"
 * section's channels of location 5, which StoreApi's get_page_data serves; a channel marked with
 * an app_type is served only while the app type is that one (StartApi's setting: the JVM property
 * stub.appType, else the start section's app_type), so the set (2) and the single book (1) each get
 * their own page.
 */
class BookSetApi {
    /** Whether the channel belongs to the app type the server now gives. */
    static boolean shown(StubServer s, JSONObject channel) throws Exception {
        if (!channel.has("app_type")) {
            return true;
        }
        String type = System.getProperty("stub.appType");
        int appType = type == null || type.isEmpty()
                ? s.data.getJSONObject("start").getJSONObject("app").getInt("app_type") : Integer.parseInt(type);
        return channel.getInt("app_type") == appType;
    }
}
