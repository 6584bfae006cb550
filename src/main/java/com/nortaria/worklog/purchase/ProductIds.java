/*
 * Lists the in-app SKUs whose details BillingManager fetches after connecting.
 */
package com.nortaria.worklog.purchase;

import java.util.Arrays;
import java.util.List;

public class ProductIds {
    private final static String[] SKUS = { "standard", "pro" };

    public static final List<String> getSkus() {
        return Arrays.asList(SKUS);
    }

}
