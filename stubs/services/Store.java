// Stand-in for billing: offers the services file's "products"; no purchase is ever paid.
package services;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
    public static void connect() {
        System.out.println("Store: connected");
    }

    /** The product (productId, title, price), or null. */
    public static JSONObject product(String productId) {
        return Services.file().optJSONObject("products").optJSONObject(productId);
    }

    public static JSONArray purchase(String productId) {
        return new JSONArray();
    }

    public static JSONArray purchases() {
        return new JSONArray();
    }

    public static boolean consume(String token) {
        return false;
    }
}
