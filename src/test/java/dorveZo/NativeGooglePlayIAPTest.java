/*
 * Tests the bridge between the game and an in-app billing helper, which answers each call through
 * NativeGooglePlayIAPCallbackInterface with the request id that call returned. Game records each
 * callback as an array, and answer() idles the main looper and insists on exactly one waiting
 * answer. Purchase flows go through NativeGooglePlayIAPActivity: the bridge starts it with the
 * sku, payload, subscription flag and request id as extras, and the test builds that activity from
 * the intent. The tests expect setup to succeed with an empty store, consumes to answer "not
 * owned" and purchase flows to fail.
 */
package dorveZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import dorveZo.GooglePlayIAPv3.util.IabResult;
import dorveZo.GooglePlayIAPv3.util.Inventory;
import dorveZo.GooglePlayIAPv3.util.Purchase;
import dorveZo.GooglePlayIAPv3.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The billing bridge against the unpaid store stand-in (jobs 40 to 44). */
@RunWith(RobolectricTestRunner.class)
public class NativeGooglePlayIAPTest {
    /**
     * A purchase in the JSON form that Purchase parses, with all ten fields that purchaseToJson
     * writes back.
     */
    private static final String PURCHASE = "{\"sku\":\"gold\",\"itemType\":\"inapp\",\"orderId\":\"GPA.1\",\"packageName\":\"com.game\","
            + "\"purchaseTime\":\"1700000000000\",\"purchaseState\":\"0\",\"developerPayload\":\"p\",\"token\":\"tok\","
            + "\"originalJson\":\"{}\",\"signature\":\"sig\"}";

    /** The game's proxy: each callback's arguments, in order. */
    static class Game implements NativeGooglePlayIAPCallbackInterface {
        /**
         * Each entry starts with the callback's name, followed by its arguments; the message text
         * is not kept.
         */
        final List<Object[]> calls = new ArrayList<>();

        public void onIabSetupFinished(String requestId, int responseCode, String message) {
            calls.add(new Object[] {"setup", requestId, responseCode});
        }

        public void onQueryInventoryFinished(String requestId, int responseCode, String message, String inventoryJson) {
            calls.add(new Object[] {"query", requestId, responseCode, inventoryJson});
        }

        public void onConsumeAsyncFinished(String requestId, String purchasesJson, String resultsJson) {
            calls.add(new Object[] {"consume", requestId, purchasesJson, resultsJson});
        }

        public void onLaunchPurchaseFlowFinished(String requestId, int responseCode, String message, String inventoryJson) {
            calls.add(new Object[] {"purchase", requestId, responseCode, inventoryJson});
        }
    }

    private Activity activity;
    private Game game;
    private NativeGooglePlayIAP iap;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        game = new Game();
        iap = new NativeGooglePlayIAP(activity, game, "base64key");
    }

    /**
     * Fails unless exactly one callback arrived, then removes it so the next call starts from an
     * empty list.
     */
    private Object[] answer() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, game.calls.size());
        return game.calls.remove(0);
    }

    /** Starts the purchase activity with the intent the bridge sent, as Android would. */
    private NativeGooglePlayIAPActivity runPurchaseActivity(String requestId, boolean subscription) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeGooglePlayIAPActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("gold", intent.getStringExtra("sku"));
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(subscription, intent.getBooleanExtra("isSubscription", !subscription));
        assertEquals("payload", intent.getStringExtra("developerPayload"));
        assertEquals(requestId, intent.getStringExtra("requestId"));
        // Only create() is run; that is enough for the flow to answer and finish.
        return Robolectric.buildActivity(NativeGooglePlayIAPActivity.class, intent).create().get();
    }

    @Test
    public void setupSucceeds() {
        String id = iap.startSetup();
        // Code 0 means the setup succeeded.
        assertArrayEquals(new Object[] {"setup", id, 0}, answer());
    }

    @Test
    public void inventoryOfTheUnpaidStoreIsEmpty() {
        String id = iap.queryInventoryAsync(true, new String[] {"gold"}, new String[] {"vip"});
        // Both maps are written as JSON arrays, empty here even though skus were asked for.
        assertArrayEquals(new Object[] {"query", id, 0, "{\"purchaseMap\":[],\"skuMap\":[]}"}, answer());
    }

    @Test
    public void consumingAnUnownedPurchaseAnswersItemNotOwned() throws Exception {
        String id = iap.consumeAsync(new String[] {PURCHASE});
        Object[] answer = answer();
        assertEquals(id, answer[1]);
        JSONArray purchases = new JSONArray((String) answer[2]);
        assertEquals("gold", purchases.getJSONObject(0).getString("sku"));
        JSONArray results = new JSONArray((String) answer[3]);
        // Response "8" is Google Play billing's item-not-owned code. It comes back as a string in
        // the per-purchase results array, at the same index as its purchase.
        assertEquals("8", results.getJSONObject(0).getString("response"));

        // Text that is not purchase JSON gives an empty object for both arguments.
        id = iap.consumeAsync(new String[] {"not a purchase"});
        assertArrayEquals(new Object[] {"consume", id, "{}", "{}"}, answer());
    }

    @Test
    public void purchaseAndSubscriptionFlowsFailUnpaid() {
        String id = iap.launchPurchaseFlow("gold", "payload");
        NativeGooglePlayIAPActivity flow = runPurchaseActivity(id, false);
        // The flow activity is finishing right after create, having answered the game.
        assertTrue(flow.isFinishing());
        Object[] answer = answer();
        assertEquals(id, answer[1]);
        assertTrue((Integer) answer[2] != 0);
        // A failed purchase carries "{}" in place of inventory JSON.
        assertEquals("{}", answer[3]);

        id = iap.launchSubscriptionPurchaseFlow("gold", "payload");
        flow = runPurchaseActivity(id, true);
        answer = answer();
        assertEquals(id, answer[1]);
        assertTrue((Integer) answer[2] != 0);

        ShadowLog.clear();
        // A result arriving after the flow has already answered must not be logged as handled
        // again.
        flow.onActivityResult(NativeGooglePlayIAP.REQUEST_CODE, Activity.RESULT_OK, null);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dorveZo")) {
            assertFalse(item.msg.contains("handled in NativeGooglePlayIAPActivity"));
        }
    }

    @Test
    public void subscriptionsDebugLoggingAndDispose() {
        // Subscriptions are reported unsupported even before setup.
        assertFalse(iap.subscriptionsSupported());
        iap.enableDebugLogging(true);
        iap.startSetup();
        answer();
        // Debug logging shows up under the IabHelper tag once setup runs.
        assertFalse(ShadowLog.getLogsForTag("IabHelper").isEmpty());

        // After dispose each call still answers once, with DORVEZO_ACTION_FAILED_WITH_EXCEPTION as
        // the code and "{}" for JSON; consume has no code and answers "{}" twice.
        iap.dispose();
        String id = iap.startSetup();
        assertArrayEquals(new Object[] {"setup", id, NativeGooglePlayIAP.DORVEZO_ACTION_FAILED_WITH_EXCEPTION}, answer());
        id = iap.queryInventoryAsync(false, new String[0], new String[0]);
        assertArrayEquals(new Object[] {"query", id, NativeGooglePlayIAP.DORVEZO_ACTION_FAILED_WITH_EXCEPTION, "{}"}, answer());
        id = iap.consumeAsync(new String[] {PURCHASE});
        assertArrayEquals(new Object[] {"consume", id, "{}", "{}"}, answer());
        id = iap.launchPurchaseFlow("gold", "payload");
        // The purchase flow activity is still started after dispose, and the failure answer
        // follows.
        runPurchaseActivity(id, false);
        assertArrayEquals(new Object[] {"purchase", id, NativeGooglePlayIAP.DORVEZO_ACTION_FAILED_WITH_EXCEPTION, "{}"}, answer());
    }

    @Test
    public void purchaseJsonKeepsAllTenFields() throws Exception {
        JSONObject original = new JSONObject(PURCHASE);
        JSONObject written = iap.purchaseToJson(new Purchase(PURCHASE));
        // Exactly ten keys are written, and each matches the source text when both are read as
        // strings.
        assertEquals(10, written.length());
        for (String key : new String[] {"sku", "itemType", "orderId", "packageName", "purchaseTime", "purchaseState",
                "developerPayload", "token", "originalJson", "signature"}) {
            assertEquals(key, original.getString(key), written.getString(key));
        }
    }

    @Test
    public void inventoryAndResultJson() throws Exception {
        Inventory inventory = new Inventory();
        inventory.getPurchaseMap().put("gold", new Purchase(PURCHASE));
        String details = "{\"sku\":\"gold\",\"type\":\"inapp\",\"price\":\"0,99 €\",\"title\":\"Gold\",\"description\":\"A pile\"}";
        inventory.getSkuMap().put("gold", new SkuDetails(details));
        JSONObject json = new JSONObject(iap.inventoryToJson(inventory));
        assertEquals("tok", json.getJSONArray("purchaseMap").getJSONObject(0).getString("token"));
        JSONObject sku = json.getJSONArray("skuMap").getJSONObject(0);
        assertEquals("0,99 €", sku.getString("price"));
        assertEquals("A pile", sku.getString("description"));
        // Each sku entry keeps its fields and, under "json", the exact text it was parsed from.
        assertEquals(details, sku.getString("json"));

        JSONObject result = iap.iabResultToJson(new IabResult(7, "Item already owned"));
        // The response code is stored as the string "7", not the number, which get() compared with
        // equals tells apart.
        assertEquals("7", result.get("response"));
        assertEquals("Item already owned", result.getString("message"));
    }
}
