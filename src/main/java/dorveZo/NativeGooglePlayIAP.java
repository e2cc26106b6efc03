/*
 * Bridges in-app billing calls to an IabHelper and reports every outcome through a
 * NativeGooglePlayIAPCallbackInterface. Each asynchronous method makes a random UUID request id,
 * returns it at once and does its work later on the UI thread; the matching callback carries the
 * same id so the caller can pair answers with requests. Results are turned into JSON strings, and
 * on failure the callbacks receive the negative codes defined here with "{}" as payload. The
 * constructor stores itself in a static field that the purchase activity uses to reach the helper
 * and callbacks, so an instance must exist before a purchase flow starts.
 */
package dorveZo;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import dorveZo.GooglePlayIAPv3.util.IabHelper;
import dorveZo.GooglePlayIAPv3.util.IabResult;
import dorveZo.GooglePlayIAPv3.util.Inventory;
import dorveZo.GooglePlayIAPv3.util.Purchase;
import dorveZo.GooglePlayIAPv3.util.SkuDetails;

public class NativeGooglePlayIAP {
    /**
     * Set by every constructor call, so it always points to the most recently created instance.
     */
    public static NativeGooglePlayIAP instance = null;
    public static final int REQUEST_CODE = 10001;
    /**
     * Codes this class reports itself as responseCode: -1100 when a result can't be serialized to
     * JSON, -1101 when an action throws.
     */
    public static final int DORVEZO_JSON_SERIALIZE_FAILED = -1100;
    public static final int DORVEZO_ACTION_FAILED_WITH_EXCEPTION = -1101;

    private IabHelper mHelper = null;
    private Activity mActivity = null;
    private NativeGooglePlayIAPCallbackInterface mCallbacks = null;

    public NativeGooglePlayIAP(Activity activity, NativeGooglePlayIAPCallbackInterface callbackInterface, String base64EncodedPublicKey) {
        mActivity = activity;
        mCallbacks = callbackInterface;
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
        instance = this;
    }

    /**
     * Builds an object with two arrays, purchaseMap and skuMap, holding each map's values in
     * iteration order. The map keys are dropped, but each element keeps its own sku field, giving
     * a shape like {"purchaseMap":[{...}],"skuMap":[{...}]}.
     */
    protected String inventoryToJson(Inventory inventory) throws JSONException {
        JSONStringer jsonStringer = new JSONStringer();
        jsonStringer.object();

        jsonStringer.key("purchaseMap");
        jsonStringer.array();
        for (Map.Entry<String, Purchase> iter: inventory.getPurchaseMap().entrySet()) {
            jsonStringer.value(purchaseToJson(iter.getValue()));
        }
        jsonStringer.endArray();

        jsonStringer.key("skuMap");
        jsonStringer.array();
        for (Map.Entry<String, SkuDetails> iter: inventory.getSkuMap().entrySet()) {
            jsonStringer.value(skuDetailsToJson(iter.getValue()));
        }
        jsonStringer.endArray();

        jsonStringer.endObject();

        return jsonStringer.toString();
    }

    protected JSONObject iabResultToJson(IabResult iabResult) throws JSONException {
        JSONObject json = new JSONObject();
        // Numeric fields are written as strings here and in purchaseToJson, e.g. a response of 0
        // becomes "0" and purchaseTime becomes its decimal text.
        json.put("response", Integer.toString(iabResult.getResponse()));
        json.put("message", iabResult.getMessage());
        return json;
    }

    protected JSONObject skuDetailsToJson(SkuDetails skuDetails) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sku", skuDetails.getSku());
        json.put("type", skuDetails.getType());
        json.put("price", skuDetails.getPrice());
        json.put("title", skuDetails.getTitle());
        json.put("description", skuDetails.getDescription());
        json.put("json", skuDetails.getJson());
        return json;
    }

    /**
     * Public because the purchase activity serializes its finished purchase with it.
     */
    public JSONObject purchaseToJson(Purchase purchase) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sku", purchase.getSku());
        json.put("itemType", purchase.getItemType());
        json.put("orderId", purchase.getOrderId());
        json.put("packageName", purchase.getPackageName());
        json.put("purchaseTime", Long.toString(purchase.getPurchaseTime()));
        json.put("purchaseState", Integer.toString(purchase.getPurchaseState()));
        json.put("developerPayload", purchase.getDeveloperPayload());
        json.put("token", purchase.getToken());
        json.put("originalJson", purchase.getOriginalJson());
        json.put("signature", purchase.getSignature());
        return json;
    }

    public void enableDebugLogging(boolean enable) {
        mHelper.enableDebugLogging(enable);
    }

    /**
     * A second call finds mHelper null and does nothing. After dispose the async methods hit the
     * null helper inside their try blocks and report -1101 through their callbacks.
     */
    public void dispose() {
        if (mHelper != null)
            mHelper.disposeWhenFinished();
        mHelper = null;
    }

    public String startSetup() {
        // A fresh id per call; it is returned before setup even starts and comes back in
        // onIabSetupFinished.
        final String requestId = UUID.randomUUID().toString();

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Exceptions while starting setup are caught and reported through the same
                // callback, so a failure still reaches the caller under this request id.
                try {
                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            mCallbacks.onIabSetupFinished(requestId, result.getResponse(), result.getMessage());
                        }
                    });
                }
                catch (Exception e) {
                    Log.d("dorveZo", "startSetup() failed with exception: " + e.getMessage());
                    mCallbacks.onIabSetupFinished(requestId, DORVEZO_ACTION_FAILED_WITH_EXCEPTION, "Action failed with exception: " + e.getMessage());
                }
            }
        });

        return requestId;
    }

    public String queryInventoryAsync(final boolean querySkuDetails, String[] moreSkusJsonArray, String[] moreSubsSkusJsonArray) {
        final String requestId = UUID.randomUUID().toString();
        // Arrays.asList wraps the caller's arrays as fixed-size lists backed by them; they are
        // read later on the UI thread.
        final List<String> moreSkus = Arrays.asList(moreSkusJsonArray);
        final List<String> moreSubsSkus = Arrays.asList(moreSubsSkusJsonArray);

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    mHelper.queryInventoryAsync(querySkuDetails, moreSkus, moreSubsSkus, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            // With no inventory the helper's own code and message are passed on
                            // with an empty object as payload.
                            if (inventory == null) {
                                mCallbacks.onQueryInventoryFinished(requestId, result.getResponse(), result.getMessage(), "{}");
                            }
                            else {
                                try {
                                    Log.d("dorveZo", "available sku count: " + inventory.getSkuMap().size());
                                    inventoryToJson(inventory);

                                    mCallbacks.onQueryInventoryFinished(requestId, result.getResponse(), result.getMessage(), inventoryToJson(inventory));
                                } catch (JSONException e) {
                                    // If serialization fails the helper's result is replaced by
                                    // -1100.
                                    mCallbacks.onQueryInventoryFinished(requestId, DORVEZO_JSON_SERIALIZE_FAILED, "Couldn't serialize inventory.", "{}");
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d("dorveZo", "queryInventoryAsync() failed with exception: " + e.getMessage());
                    mCallbacks.onQueryInventoryFinished(requestId, DORVEZO_ACTION_FAILED_WITH_EXCEPTION, "Action failed with exception: " + e.getMessage(), "{}");
                }
            }
        });

        return requestId;
    }

    public String consumeAsync(final String[] purchasesToConsumeJsonArray) {
        final String requestId = UUID.randomUUID().toString();

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                 try {
                     // Each input string becomes a Purchase before the helper is called; an
                     // exception while building any of them aborts the whole batch and lands in
                     // the catch below.
                     List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
                     for (String purchaseJson: purchasesToConsumeJsonArray) {
                         purchasesToConsume.add(new Purchase(purchaseJson));
                     }

                     mHelper.consumeAsync(purchasesToConsume, new IabHelper.OnConsumeMultiFinishedListener() {
                         @Override
                         public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                             // Purchases and results are serialized into two separate JSON arrays,
                             // each in the order the helper supplies them.
                             try {
                                 // Serialize and call listener with purchases.
                                 JSONStringer purchasesStringer = new JSONStringer();
                                 purchasesStringer.array();
                                 for (Purchase purchase: purchases) {
                                     purchasesStringer.value(purchaseToJson(purchase));
                                 }
                                 purchasesStringer.endArray();

                                 // Serialize and call listener with results.
                                 JSONStringer resultsStringer = new JSONStringer();
                                 resultsStringer.array();
                                 for (IabResult result: results) {
                                     resultsStringer.value(iabResultToJson(result));
                                 }
                                 resultsStringer.endArray();

                                 mCallbacks.onConsumeAsyncFinished(requestId, purchasesStringer.toString(), resultsStringer.toString());
                             } catch (JSONException jsonException) {
                                 Log.d("dorveZo", "consumeAsync() failed to serialize json: " + jsonException.getMessage());
                                 // This callback has no response code, so failure is signalled
                                 // only by "{}" in both strings, whereas success always sends
                                 // arrays.
                                 mCallbacks.onConsumeAsyncFinished(requestId, "{}", "{}");
                             }
                         }
                     });
                 }
                 catch (Exception e) {
                     Log.d("dorveZo", "consumeAsync() failed with exception: " + e.getMessage());
                     mCallbacks.onConsumeAsyncFinished(requestId, "{}", "{}");
                 }
            }
        });

        return requestId;
    }

    public String launchPurchaseFlow(String sku, String developerPayload) {
        // One-time items and subscriptions share startPurchaseActivity and differ only in the
        // isSubscription flag.
        return startPurchaseActivity(sku, false, developerPayload);
    }

    public String launchSubscriptionPurchaseFlow(final String sku, final String developerPayload) {
        return startPurchaseActivity(sku, true, developerPayload);
    }

    private String startPurchaseActivity(final String sku, final boolean isSubscription, final String developerPayload) {
        final String requestId = UUID.randomUUID().toString();

        mActivity.runOnUiThread(new Runnable() {
           public void run() {
               try {
                   // The purchase itself runs in NativeGooglePlayIAPActivity, which reads these
                   // extra keys by the same names and delivers the purchase callback itself. Only
                   // a failure to start that activity is reported here.
                   Intent intent = new Intent(mActivity, NativeGooglePlayIAPActivity.class);
                   intent.putExtra("sku", sku);
                   intent.putExtra("isSubscription", isSubscription);
                   intent.putExtra("developerPayload", developerPayload);
                   intent.putExtra("requestId", requestId);

                   mActivity.startActivity(intent);
               } catch (Exception e) {
                   Log.d("dorveZo", "launchPurchaseFlow()/launchSubscriptionPurchaseFlow() failed with exception: " + e.getMessage());
                   mCallbacks.onLaunchPurchaseFlowFinished(requestId, DORVEZO_ACTION_FAILED_WITH_EXCEPTION, "Action failed with exception: " + e.getMessage(), "{}");
               }
           }
        });

        return requestId;
    }

    public boolean subscriptionsSupported() {
        return mHelper.subscriptionsSupported();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            dispose();
        }
        finally {
            super.finalize();
        }
    }

    public NativeGooglePlayIAPCallbackInterface getCallbacks() {
        return mCallbacks;
    }

    public IabHelper getHelper() {
        return mHelper;
    }
}
