/*
 * Stand-in for the store's in-app billing service, which is not rebuilt here: there is no store,
 * so every purchase answers unpaid. Only a test's own setOwned call marks an item as paid.
 */
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public final class InAppBilling {
    private static final Set<String> sOwned = new HashSet<String>();

    private InAppBilling() {
    }

    public static boolean isOwned(String sku) {
        return sOwned.contains(sku);
    }

    /**
     * Asks the store to buy sku and tells whether it is paid.
     */
    public static boolean purchase(String sku) {
        return isOwned(sku);
    }

    /**
     * For tests only.
     */
    public static void setOwned(String sku, boolean owned) {
        if (owned) {
            sOwned.add(sku);
        } else {
            sOwned.remove(sku);
        }
    }
}
