/*
 * Wraps an in-app billing helper to check and buy a single pro product for one Activity. The
 * constructor starts asynchronous setup, and only when setup succeeds does it mark billing ready
 * and query the inventory, reporting through the query listener whether the pro item is owned.
 * purchasePro stores the caller's listener and launches the purchase flow, whose outcome arrives
 * only after the host Activity forwards its results to handleActivityResult. destroy releases the
 * helper.
 */
package com.dalsatia.metal.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class BillingGoogle {
  private static final String TAG = "BillingGoogle";
  
  /**
   * Request code given to the purchase flow; the helper matches results forwarded through
   * handleActivityResult against it.
   */
  private static final int RC_PRO = 100010;
  private static final String SKU_PRO = "version_pro";
  
  // billing
  private Activity activity;
  private IabHelper helper;
  /**
   * Set only from the setup callback, so it stays false until setup succeeds and is never reset.
   */
  private boolean isBillingReady = false;

  // pro
  private OnQueryResultListener queryResultListener;
  private OnPurchaseResultListener purchaseResultListener;

  public interface OnQueryResultListener {
    public void onResult(boolean hasPro);
  }
  
  public interface OnPurchaseResultListener {
    public void onResult(boolean success);
  }

  /**
   * Setup starts here, so the query listener may be called asynchronously after construction
   * returns.
   */
  public BillingGoogle(Activity activity, OnQueryResultListener queryResultListener) {
    this.activity = activity;
    this.queryResultListener = queryResultListener;
    initBilling();
  }

  public void destroy() {
    if (helper != null) {
      helper.dispose();
    }
  }

  /**
   * Returns false before a helper exists; otherwise returns the helper's answer on whether it
   * handled the result.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (helper == null) {
      return false;
    }
    
    return helper.handleActivityResult(requestCode, resultCode, data);
  }

  public boolean isReady() {
    return isBillingReady;
  }
  
  public void purchasePro(OnPurchaseResultListener listener) {
    // Replaces any earlier listener, so only the latest caller hears the outcome.
    purchaseResultListener = listener;

    helper.launchPurchaseFlow(
        this.activity, 
        SKU_PRO, 
        RC_PRO, 
        purchaseFinishedListener);
  }

  // google: init billing
  private void initBilling() {
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    helper = new IabHelper(activity.getApplicationContext(), base64EncodedPublicKey);
    helper.enableDebugLogging(false);
    helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      @Override
      public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
          Log.d(TAG, "startSetup OK");
          isBillingReady = true;
          // A failed setup skips this query, so queryResultListener is never called.
          helper.queryInventoryAsync(false, queryInventoryFinishedListener);
        }
      }
    });
  }

  private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener =
      new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
          Log.d(TAG, "onQueryInventoryFinished");
          if (result.isSuccess()) {
            queryResultListener.onResult(inv.hasPurchase(SKU_PRO));
          } else {
            // On query failure the listener receives no callback.
            Log.w(TAG, "onQueryInventoryFinished w/ error " + result.getMessage());
          }
        }
      };

  private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =
      new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
          // Any failure reports false, while a successful purchase of a different SKU reports
          // nothing.
          if (!result.isSuccess()) {
            purchaseResultListener.onResult(false);
          } else if (info.getSku().equals(SKU_PRO)) {
            purchaseResultListener.onResult(true);
          }
        }
      };
}
