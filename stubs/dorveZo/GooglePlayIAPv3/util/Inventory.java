package dorveZo.GooglePlayIAPv3.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play billing helper: the purchases and product details that a query returned,
 * each keyed by sku.
 */
public class Inventory
{
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

    public Map<String, Purchase> getPurchaseMap()
    {
        return purchaseMap;
    }

    public Map<String, SkuDetails> getSkuMap()
    {
        return skuMap;
    }
}
