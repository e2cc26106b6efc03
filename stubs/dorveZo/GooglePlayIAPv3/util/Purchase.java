package dorveZo.GooglePlayIAPv3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play billing helper: a purchase, read from the JSON that
 * NativeGooglePlayIAP.purchaseToJson writes. Text that is no JSON object with a sku throws.
 */
public class Purchase
{
    private final String sku;
    private final String itemType;
    private final String orderId;
    private final String packageName;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    /**
     * The Play billing helper's Purchase takes the item type, the store's JSON and the signature
     * separately and reads productId and purchaseToken; this one reads everything from one object
     * keyed sku.
     */
    public Purchase(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        sku = o.getString("sku");
        itemType = o.optString("itemType");
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        token = o.optString("token");
        originalJson = o.optString("originalJson");
        signature = o.optString("signature");
    }

    public String getSku() { return sku; }
    public String getItemType() { return itemType; }
    public String getOrderId() { return orderId; }
    public String getPackageName() { return packageName; }
    public long getPurchaseTime() { return purchaseTime; }
    public int getPurchaseState() { return purchaseState; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getToken() { return token; }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
}
