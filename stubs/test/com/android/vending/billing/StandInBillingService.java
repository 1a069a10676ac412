/*
 * Stand-in for the store's in-app billing service, for runs and tests only: the store is not rebuilt.
 * Unpaid by default: nothing is owned, and the buy screen's answer is the user cancelling. Only a
 * test's own call to sell() makes it sell; it keeps what it sold and signs the purchase data with a
 * key pair of its own, whose public half it gives to nobody.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {
  private static final int RESULT_OK = 0;
  private static final int RESULT_USER_CANCELED = 1;
  private static final int RESULT_BILLING_UNAVAILABLE = 3;
  private static final int RESULT_ITEM_ALREADY_OWNED = 7;

  private final Context context;
  private final PrivateKey signingKey;
  // purchase data of what was sold, by SKU
  private final Map<String, String> sold = new LinkedHashMap<String, String>();

  public StandInBillingService(Context context) {
    this.context = context;
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      signingKey = generator.generateKeyPair().getPrivate();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
      String developerPayload) {
    Bundle answer = new Bundle();
    if (sold.containsKey(sku)) {
      answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
      return answer;
    }
    Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE")
        .setPackage("com.android.vending")
        .putExtra("sku", sku);
    answer.putInt("RESPONSE_CODE", RESULT_OK);
    answer.putParcelable("BUY_INTENT",
        PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
    return answer;
  }

  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    ArrayList<String> skus = new ArrayList<String>();
    ArrayList<String> data = new ArrayList<String>();
    ArrayList<String> signatures = new ArrayList<String>();
    for (Map.Entry<String, String> purchase : sold.entrySet()) {
      skus.add(purchase.getKey());
      data.add(purchase.getValue());
      signatures.add(sign(purchase.getValue()));
    }
    Bundle answer = new Bundle();
    answer.putInt("RESPONSE_CODE", RESULT_OK);
    answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    return answer;
  }

  /** A test's own call: the user pays for sku. Returns the buy screen's answer, sent with RESULT_OK. */
  public Intent sell(String sku) {
    String data;
    try {
      data = new JSONObject()
          .put("orderId", "STANDIN." + (sold.size() + 1))
          .put("packageName", context.getPackageName())
          .put("productId", sku)
          .put("purchaseTime", System.currentTimeMillis())
          .put("purchaseState", 0)
          .put("purchaseToken", UUID.randomUUID().toString())
          .toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    sold.put(sku, data);
    return new Intent()
        .putExtra("RESPONSE_CODE", RESULT_OK)
        .putExtra("INAPP_PURCHASE_DATA", data)
        .putExtra("INAPP_DATA_SIGNATURE", sign(data));
  }

  /** The buy screen's answer when the user leaves it unpaid, sent with RESULT_CANCELED. */
  public Intent cancel() {
    return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
  }

  private String sign(String data) {
    try {
      Signature signature = Signature.getInstance("SHA1withRSA");
      signature.initSign(signingKey);
      signature.update(data.getBytes());
      return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
