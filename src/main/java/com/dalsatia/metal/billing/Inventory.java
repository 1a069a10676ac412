package com.dalsatia.metal.billing;

import java.util.HashMap;
import java.util.Map;

/** The verified purchases the store says this app owns, by SKU. */
public class Inventory {
  private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

  void addPurchase(Purchase purchase) {
    purchases.put(purchase.getSku(), purchase);
  }

  public boolean hasPurchase(String sku) {
    return purchases.containsKey(sku);
  }
}
