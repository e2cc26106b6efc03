package dorveZo.GooglePlayIAPv3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play billing helper: a product's details, read from the store's JSON.
 */
public class SkuDetails
{
    private final String json;
    private final String sku;
    private final String type;
    private final String price;
    private final String title;
    private final String description;

    public SkuDetails(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        this.json = json;
        // The Play billing helper's SkuDetails reads the sku from the key productId; this one
        // reads the key sku.
        sku = o.getString("sku");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getJson() { return json; }
    public String getSku() { return sku; }
    public String getType() { return type; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
}
