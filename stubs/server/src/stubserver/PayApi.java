/*
 * Sells store books and series to members by keeping two lists, "orders" and "bought", in the
 * "pay" section of the shared data, each created empty on first use. alipay turns away a kicked
 * member, an unknown or unsold item and an item already bought; otherwise it appends an unpaid
 * order whose trade number is the current millisecond time plus the order count, and returns it
 * with the RSA key that register made once. alipay_success finds that order by trade number, marks
 * it paid and records the purchase only the first time. get_buy_list and bought read the "bought"
 * list through purchase.
 */
package stubserver;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's payments (see stubs/server/README.md): Alipay orders for the books and
 * series of the store's data, signed on the device with the merchant key that each order carries
 * (an RSA key pair made when the server starts), the app's notice of a paid order, and the member's
 * buy list. Data: the "pay" section of data.json (merchant ids, purchases made before) and the
 * store's books and series.
 */
class PayApi {

    static void register(final StubServer s) {
        final String privateKey;
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            KeyPair keys = gen.generateKeyPair();
            privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        s.api("alipay", r -> {
            if (AccountApi.kicked(s, r)) {
                return StubServer.status(1215);
            }
            int userId = r.intParam("member_id", -1);
            int id = r.intParam("item_id", -1);
            int type = r.intParam("item_type", -1);
            JSONObject item = item(s, id, type);
            if (item == null || !forSale(item, type)) {
                return StubServer.status(4001);
            }
            JSONObject bought = purchase(s, userId, id, type);
            if (bought != null) {
                return StubServer.status(4005).put("data", bought);
            }
            JSONObject pay = section(s);
            String tradeNo = "VVP" + System.currentTimeMillis() + "_" + list(s, "orders").length();
            JSONObject order = new JSONObject().put("out_trade_no", tradeNo).put("user_id", userId)
                    .put("item_id", id).put("item_type", type).put("price", price(item, type)).put("paid", false);
            list(s, "orders").put(order);
            return StubServer.ok(new JSONObject()
                    .put("payed", 1)
                    .put("member_id", userId)
                    .put("partner_id", pay.optString("partner_id"))
                    .put("seller_id", pay.optString("seller_id"))
                    .put("notify_url", pay.optString("notify_url"))
                    .put("private_key", privateKey)
                    .put("out_trade_no", tradeNo)
                    .put("name", item.optString("name"))
                    .put("price", price(item, type))
                    .put("intro", item.optString("intro"))
                    .put("buy_time", System.currentTimeMillis() / 1000)
                    .put("author", item.optString("author"))
                    .put("category_name", item.optString("category_name")));
        });

        s.api("alipay_success", r -> {
            JSONObject order = null;
            JSONArray orders = list(s, "orders");
            for (int i = 0; i < orders.length(); i++) {
                if (orders.getJSONObject(i).optString("out_trade_no").equals(r.param("out_trade_no"))) {
                    order = orders.getJSONObject(i);
                }
            }
            if (order == null) {
                return StubServer.status(4003);
            }
            int userId = order.getInt("user_id");
            int id = order.getInt("item_id");
            int type = order.getInt("item_type");
            JSONObject bought = purchase(s, userId, id, type);
            if (!order.optBoolean("paid")) {
                order.put("paid", true);
                if (bought == null) {
                    bought = addPurchase(s, userId, id, type, order.getString("out_trade_no"));
                }
            }
            return StubServer.ok(bought);
        });

        s.api("get_buy_list", r -> {
            if (AccountApi.kicked(s, r)) {
                return StubServer.status(1215);
            }
            int userId = r.intParam("member_id", -1);
            JSONArray out = new JSONArray();
            JSONArray all = list(s, "bought");
            for (int i = 0; i < all.length(); i++) {
                JSONObject b = all.getJSONObject(i);
                if (b.optInt("user_id") == userId) {
                    JSONObject p = purchase(s, userId, b.optInt("id"), b.optInt("type"));
                    if (p != null) {
                        out.put(p);
                    }
                }
            }
            return StubServer.ok(out);
        });
    }

    /** Whether the member owns the item: bought itself or, for a book, within a bought series. */
    static boolean bought(StubServer s, int userId, int id, int type) throws Exception {
        if (purchase(s, userId, id, type) != null) {
            return true;
        }
        JSONArray all = list(s, "bought");
        for (int i = 0; type == 1 && i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            JSONObject series = b.optInt("type") == 2 && b.optInt("user_id") == userId ? item(s, b.optInt("id"), 2) : null;
            if (series != null && ("," + bookIds(series) + ",").contains("," + id + ",")) {
                return true;
            }
        }
        return false;
    }

    /** Records a purchase of the item for the member (an order or an activation code) and returns it. */
    static JSONObject addPurchase(StubServer s, int userId, int id, int type, String outTradeNo) throws Exception {
        list(s, "bought").put(new JSONObject().put("user_id", userId).put("id", id).put("type", type)
                .put("time", System.currentTimeMillis() / 1000).put("out_trade_no", outTradeNo == null ? "" : outTradeNo));
        return purchase(s, userId, id, type);
    }

    /** The member's purchase of the item as the app sees it, or null when not bought. */
    private static JSONObject purchase(StubServer s, int userId, int id, int type) throws Exception {
        JSONArray all = list(s, "bought");
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            if (b.optInt("user_id") == userId && b.optInt("id") == id && b.optInt("type") == type) {
                JSONObject item = item(s, id, type);
                if (item == null) {
                    return null;
                }
                String prefix = type == 1 ? "book_" : "series_";
                return new JSONObject().put("payed", 2).put("member_id", userId).put("id", id).put("type", type)
                        .put("company_id", item.optInt("company_id", item.optInt(prefix + "company_id")))
                        .put("company_identifier", str(item, "company_identifier", prefix))
                        .put("identifier", str(item, "identifier", prefix))
                        .put("name", str(item, "name", prefix))
                        .put("price", price(item, type))
                        .put("time", b.optLong("time"))
                        .put("buy_time", b.optLong("time"))
                        .put("author", str(item, "author", prefix))
                        .put("cover", str(item, "cover", prefix))
                        .put("category_name", str(item, "category_name", prefix))
                        .put("out_trade_no", b.optString("out_trade_no"));
            }
        }
        return null;
    }

    /** A book (type 1) or series (type 2) of the store's data, or null. */
    static JSONObject item(StubServer s, int id, int type) throws Exception {
        JSONObject store = s.data.optJSONObject("store");
        JSONArray a = store == null ? null : store.optJSONArray(type == 1 ? "books" : "series");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.optInt("id", o.optInt(type == 1 ? "book_id" : "series_id", -1)) == id) {
                return o;
            }
        }
        return null;
    }

    /** Books are sold when they charge (2 members, 3 everyone), series when on sale (2) and optional (7, 13). */
    private static boolean forSale(JSONObject item, int type) {
        if (type == 1) {
            int charge = item.optInt("charge", item.optInt("book_charge"));
            return charge == 2 || charge == 3;
        }
        int seriesType = item.optInt("type", item.optInt("series_type"));
        return type == 2 && item.optInt("sell_status", item.optInt("series_sell_status")) == 2
                && (seriesType == 7 || seriesType == 13);
    }

    private static double price(JSONObject item, int type) {
        String prefix = type == 1 ? "book_" : "series_";
        double p = item.optDouble("cur_price", item.optDouble(prefix + "current_price", 0));
        if (type == 1 && item.has("discount_price")) {
            long now = System.currentTimeMillis() / 1000;
            if (item.optLong("discount_start") <= now && now <= item.optLong("discount_end")) {
                p = item.optDouble("discount_price", p);
            }
        }
        return p;
    }

    private static String bookIds(JSONObject series) {
        Object ids = series.opt("book_ids");
        if (ids == null) {
            ids = series.opt("series_book_id");
        }
        if (ids instanceof JSONArray) {
            JSONArray a = (JSONArray) ids;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.length(); i++) {
                sb.append(i == 0 ? "" : ",").append(a.opt(i));
            }
            return sb.toString();
        }
        return ids == null ? "" : ids.toString();
    }

    private static String str(JSONObject item, String key, String prefix) {
        return item.optString(key, item.optString(prefix + key));
    }

    private static JSONObject section(StubServer s) throws Exception {
        JSONObject o = s.data.optJSONObject("pay");
        if (o == null) {
            o = new JSONObject();
            s.data.put("pay", o);
        }
        return o;
    }

    private static JSONArray list(StubServer s, String key) throws Exception {
        JSONObject o = section(s);
        if (!o.has(key)) {
            o.put(key, new JSONArray());
        }
        return o.getJSONArray(key);
    }
}
