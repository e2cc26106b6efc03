package dorveZo.GooglePlayIAPv3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play billing helper and the store behind it, which are not rebuilt. The store
 * is unpaid: setup succeeds, an inventory holds no purchases and no details, a purchase flow ends
 * in failure with no purchase, consuming fails with response 8 (item not owned), and
 * subscriptions are not supported. It starts no store screen. After disposeWhenFinished every
 * call throws IllegalStateException.
 */
public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeMultiFinishedListener
    {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private boolean disposed = false;
    private boolean debugLog = false;

    /**
     * The key is ignored here, while the Play billing helper keeps it to check the signature of
     * each purchase.
     */
    public IabHelper(Context context, String base64PublicKey)
    {
    }

    private void checkNotDisposed()
    {
        if (disposed)
        {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void logDebug(String msg)
    {
        if (debugLog)
        {
            Log.d("IabHelper", msg);
        }
    }

    public void enableDebugLogging(boolean enable)
    {
        checkNotDisposed();
        debugLog = enable;
    }

    public void disposeWhenFinished()
    {
        disposed = true;
    }

    /**
     * The listener runs at once on the calling thread, whereas the Play billing helper calls it
     * only after the billing service is bound.
     */
    public void startSetup(OnIabSetupFinishedListener listener)
    {
        checkNotDisposed();
        logDebug("Starting in-app billing setup.");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public boolean subscriptionsSupported()
    {
        checkNotDisposed();
        return false;
    }

    /**
     * Unlike the Play billing helper, nothing checks that setup has finished first, so queries
     * work before startSetup.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus, QueryInventoryFinishedListener listener)
    {
        checkNotDisposed();
        logDebug("Querying inventory.");
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
    {
        checkNotDisposed();
        List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase purchase : purchases)
        {
            logDebug("Consuming sku: " + purchase.getSku());
            results.add(new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
        }
        listener.onConsumeMultiFinished(purchases, results);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
    {
        checkNotDisposed();
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid: " + sku), null);
    }

    /**
     * Always false, whereas the Play billing helper returns true for the request code it started
     * and then calls the purchase listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        checkNotDisposed();
        return false;
    }
}
