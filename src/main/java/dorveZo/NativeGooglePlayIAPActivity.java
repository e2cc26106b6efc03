/*
 * Runs one purchase flow for a request sent by NativeGooglePlayIAP: it reads the sku, item kind,
 * payload and request id from its intent, starts the helper's purchase flow and forwards activity
 * results back to the helper. It reaches the helper and callbacks through
 * NativeGooglePlayIAP.instance, so that instance must exist first. The activity finishes itself
 * once the purchase ends or fails to start, then reports the outcome under the request id.
 */
package dorveZo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;

import dorveZo.GooglePlayIAPv3.util.IabHelper;
import dorveZo.GooglePlayIAPv3.util.IabResult;
import dorveZo.GooglePlayIAPv3.util.Purchase;

public class NativeGooglePlayIAPActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        final String sku = intent.getStringExtra("sku");
        // A missing isSubscription extra defaults to false, meaning a one-time item.
        final boolean isSubscription = intent.getBooleanExtra("isSubscription", false);
        final String developerPayload = intent.getStringExtra("developerPayload");
        final String requestId = intent.getStringExtra("requestId");

        try {
            // The helper takes the item type as a string: "subs" for subscriptions, "inapp"
            // otherwise.
            String itemType = isSubscription ? "subs" : "inapp";

            // REQUEST_CODE is passed so the purchase screen's result can be matched;
            // onActivityResult below hands that result to the same helper.
            NativeGooglePlayIAP.instance.getHelper().launchPurchaseFlow(this, sku, itemType,
                null, NativeGooglePlayIAP.REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        // The activity is finished first, then the outcome is reported with the
                        // helper's code and message, or with -1100 if the purchase can't be
                        // serialized.
                        finish();

                        Log.d("dorveZo", "Purchase finished: " + result + ", purchase: " + purchase);
                        if (result.isFailure()) {
                            Log.e("dorveZo", "Error purchasing: " + result);
                            NativeGooglePlayIAP.instance.getCallbacks().onLaunchPurchaseFlowFinished(requestId, result.getResponse(), result.getMessage(), "{}");
                        }
                        else {
                            Log.d("dorveZo", "Purchase successful.");
                            String purchaseJsonString = "{}";
                            try {
                                purchaseJsonString = NativeGooglePlayIAP.instance.purchaseToJson(purchase).toString();
                            } catch (JSONException e) {
                                Log.d("dorveZo", "Failed serialize json.");
                                NativeGooglePlayIAP.instance.getCallbacks().onLaunchPurchaseFlowFinished(requestId, NativeGooglePlayIAP.DORVEZO_JSON_SERIALIZE_FAILED, "Couldn't serialize inventory.", "{}");
                                return;
                            }

                            NativeGooglePlayIAP.instance.getCallbacks().onLaunchPurchaseFlowFinished(requestId, result.getResponse(), result.getMessage(), purchaseJsonString);
                        }
                    }
                }, developerPayload);
        }
        catch (Exception e) {
            // If launching throws, the activity closes right away and the caller gets -1101.
            finish();
            Log.d("dorveZo", "launchPurchaseFlow()/launchSubscriptionPurchaseFlow() failed with exception: " + e.getMessage());
            NativeGooglePlayIAP.instance.getCallbacks().onLaunchPurchaseFlowFinished(requestId, NativeGooglePlayIAP.DORVEZO_ACTION_FAILED_WITH_EXCEPTION, "Action failed with exception: " + e.getMessage(), "{}");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("dorveZo", "onActivityResult(" + requestCode + ", " + resultCode + ", " + data);

        // The helper decides whether the result belongs to it; results it does not handle go to
        // the default Activity handling.
        if (!NativeGooglePlayIAP.instance.getHelper().handleActivityResult(requestCode, resultCode, data)) {
            // Not handled -> pass on to super class.
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("dorveZo", "onActivityResult handled in NativeGooglePlayIAPActivity -> IabHelper.");
        }
    }

}
