// Stand-in for the Play billing helper's Inventory: the purchases the user owns; billing being unavailable, none.
package com.norvenia.neuro.inapp.util;

public class Inventory {

    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
