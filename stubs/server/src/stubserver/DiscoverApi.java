package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's Discover tab (see stubs/server/README.md): the category tree of the
 * "discover" section, each category counting the store's books in it. The rank lists are its
 * "channels" of location 2, which StoreApi's get_page_data serves.
 */
class DiscoverApi {
    static void register(final StubServer s) {
        s.api("get_category", r -> {
            JSONArray books = s.data.getJSONObject("store").getJSONArray("books");
            JSONArray categories = s.data.getJSONObject("discover").getJSONArray("categories");
            JSONArray out = new JSONArray();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject c = categories.getJSONObject(i);
                JSONArray children = new JSONArray();
                JSONArray given = c.getJSONArray("children");
                for (int j = 0; j < given.length(); j++) {
                    children.put(category(given.getJSONObject(j), j + 1, books, "category_id"));
                }
                out.put(category(c, i + 1, books, "parent_category_id").put("children", children));
            }
            return StubServer.ok(out);
        });
    }

    /** {"id","name","order","book_count","open_book_count"}: the books whose field is the category's id. */
    private static JSONObject category(JSONObject c, int order, JSONArray books, String field) throws Exception {
        int count = 0;
        for (int i = 0; i < books.length(); i++) {
            if (books.getJSONObject(i).optInt(field) == c.getInt("id")) {
                count++;
            }
        }
        return new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")).put("order", order)
                .put("book_count", count).put("open_book_count", count);
    }
}
