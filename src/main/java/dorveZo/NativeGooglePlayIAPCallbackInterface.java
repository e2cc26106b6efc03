/*
 * Callbacks through which billing outcomes come back, each tagged with the request id that the
 * starting call returned.
 */
package dorveZo;

interface NativeGooglePlayIAPCallbackInterface {
    void onIabSetupFinished(String requestId, int responseCode, String message);
    void onQueryInventoryFinished(String requestId, int responseCode, String message, String inventoryJson);
    void onConsumeAsyncFinished(String requestId, String purchasesJson, String resultsJson);
    void onLaunchPurchaseFlowFinished(String requestId, int responseCode, String message, String inventoryJson);
}
