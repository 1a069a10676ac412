package com.dalsatia.metal.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase, read from the JSON purchase data the store signs. */
public class Purchase {
  private final String sku;

  Purchase(String purchaseData) throws JSONException {
    this.sku = new JSONObject(purchaseData).getString("productId");
  }

  public String getSku() {
    return sku;
  }
}
