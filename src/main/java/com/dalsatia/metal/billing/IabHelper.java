/*
 * Binds the store's in-app billing service, asks whether in-app items are supported, lists owned
 * purchases and starts the buy screen, handing outcomes to a listener as IabResults instead of
 * throwing. startSetup must run first, since it stores the service the other calls use. A purchase
 * takes two calls that share requestCode and purchaseListener: launchPurchaseFlow records them and
 * starts the buy screen, and handleActivityResult consumes them when the result comes back.
 * Purchase data counts only once its signature verifies against the key given to the constructor.
 */
package com.dalsatia.metal.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/** Talks to the store's in-app billing service (API 3) for one-time in-app products. */
public class IabHelper {
  private static final String TAG = "IabHelper";

  // the store's response codes
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  /**
   * Also used for the helper's own unavailable cases: no service found, a failed bind, a binder
   * without this interface, or a disconnected service.
   */
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

  // this helper's own failures
  public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
  /**
   * IabResult.isSuccess compares only with BILLING_RESPONSE_RESULT_OK, so each of these counts as
   * a failure.
   */
  public static final int IABHELPER_BAD_RESPONSE = -1002;
  public static final int IABHELPER_VERIFICATION_FAILED = -1003;
  public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
  public static final int IABHELPER_USER_CANCELLED = -1005;
  public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

  /**
   * Sent with every store call; the store says whether it supports this version through
   * isBillingSupported.
   */
  private static final int API_VERSION = 3;
  private static final String ITEM_TYPE_INAPP = "inapp";
  private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
  private static final String STORE_PACKAGE = "com.android.vending";

  // keys of the store's bundles and intents
  private static final String RESPONSE_CODE = "RESPONSE_CODE";
  private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
  private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
  private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
  private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
  private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
  private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

  private final Context context;
  private final String signatureBase64;
  private boolean debugLog = false;
  /**
   * Set by dispose; later connection callbacks and inventory answers are dropped once it is true.
   */
  private boolean disposed = false;
  /**
   * Null until the service connects, and again after a disconnect or dispose; launchPurchaseFlow
   * checks it before each purchase.
   */
  private IInAppBillingService service;
  private ServiceConnection serviceConn;

  // the purchase flow waiting for its activity result
  private int requestCode;
  /**
   * Non-null only while a buy screen's answer is pending; handleActivityResult clears it first, so
   * each purchase is answered once.
   */
  private OnIabPurchaseFinishedListener purchaseListener;

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inv);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase info);
  }

  public IabHelper(Context context, String base64PublicKey) {
    // The application context outlives any activity, so the binding and the package name do not
    // hold on to the caller.
    this.context = context.getApplicationContext();
    this.signatureBase64 = base64PublicKey;
  }

  public void enableDebugLogging(boolean enable) {
    debugLog = enable;
  }

  /** Binds the store's billing service; the listener hears whether in-app billing is supported. */
  public void startSetup(final OnIabSetupFinishedListener listener) {
    // The connection answers the listener from onServiceConnected, so when the bind succeeds,
    // setup finishes after startSetup has returned.
    ServiceConnection conn = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        // A dispose that came before the connection leaves the setup listener unanswered.
        if (disposed) {
          return;
        }
        service = IInAppBillingService.Stub.asInterface(binder);
        // asInterface returns null for a null binder or one without this interface in the process,
        // which is reported as billing unavailable.
        if (service == null) {
          listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
              "Billing service did not answer."));
          return;
        }
        try {
          int response = service.isBillingSupported(API_VERSION, context.getPackageName(),
              ITEM_TYPE_INAPP);
          logDebug("isBillingSupported: " + response);
          listener.onIabSetupFinished(new IabResult(response,
              response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing not supported."));
        } catch (RemoteException e) {
          listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
              "RemoteException while setting up in-app billing."));
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // Later purchases fail at once as unavailable until onServiceConnected sets the service
        // again.
        service = null;
      }
    };

    Intent intent = new Intent(BIND_ACTION);
    intent.setPackage(STORE_PACKAGE);
    List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
    if (services != null && !services.isEmpty()
        && context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
      serviceConn = conn;
    } else {
      listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
          "Billing service unavailable on device."));
    }
  }

  /** Asks the store for the purchases owned off the main thread; answers on the main thread. */
  public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
    // Read once on the calling thread, so the worker keeps using this service even if a disconnect
    // clears the field meanwhile.
    final IInAppBillingService store = service;
    final String packageName = context.getPackageName();
    // Results are posted to the main looper, so the listener runs on the main thread whichever
    // thread called.
    final Handler handler = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      @Override
      public void run() {
        final Inventory inv = new Inventory();
        final IabResult result = queryPurchases(store, packageName, inv);
        handler.post(new Runnable() {
          @Override
          public void run() {
            // Checked on the main thread when the answer is delivered, so a query still running at
            // dispose is discarded.
            if (!disposed) {
              // A failed query hands the listener a null inventory, even if some pages were
              // already read.
              listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
            }
          }
        });
      }
    }, "IabHelper inventory").start();
  }

  private IabResult queryPurchases(IInAppBillingService store, String packageName, Inventory inv) {
    // Null asks for the first page; each later call passes the token returned with the page
    // before.
    String continuationToken = null;
    try {
      do {
        Bundle owned = store.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) {
          return new IabResult(response, "Error refreshing inventory.");
        }
        ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        // Data and signatures are paired by index, so missing lists or lists of different lengths
        // fail the whole query.
        if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
          return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases is incomplete.");
        }
        for (int i = 0; i < dataList.size(); i++) {
          // A purchase whose signature fails is left out without failing the query, so it reads as
          // not owned.
          if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
            inv.addPurchase(new Purchase(dataList.get(i)));
          } else {
            Log.w(TAG, "Purchase signature verification failed; not added to the inventory.");
          }
        }
        // An empty or missing token ends the loop; example: a first page with a token and a second
        // without one make two getPurchases calls.
        continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
      } while (!TextUtils.isEmpty(continuationToken));
    } catch (RemoteException e) {
      return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
    } catch (JSONException e) {
      return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data.");
    }
    return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
  }

  /** Starts the store's buy screen; its answer comes back through handleActivityResult. */
  public void launchPurchaseFlow(Activity act, String sku, int requestCode,
      OnIabPurchaseFinishedListener listener) {
    // A disconnected or never-connected service fails the purchase at once, and no buy screen
    // starts.
    if (service == null) {
      listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
          "Billing service disconnected."), null);
      return;
    }
    try {
      Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
          ITEM_TYPE_INAPP, "");
      int response = getResponseCode(buyIntentBundle);
      if (response != BILLING_RESPONSE_RESULT_OK) {
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
        return;
      }
      PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
      logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
      // Recorded before the buy screen starts so its answer can be matched; a second call before
      // that answer replaces the pending request code and listener.
      this.requestCode = requestCode;
      this.purchaseListener = listener;
      act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      // Clears the pending listener so a later result with this request code is not taken as this
      // purchase's answer.
      purchaseListener = null;
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
          "Failed to send intent."), null);
    } catch (RemoteException e) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
          "Remote exception while starting purchase flow."), null);
    }
  }

  /**
   * Takes the buy screen's answer; returns false when requestCode is not the pending purchase's,
   * so the caller handles it itself.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    OnIabPurchaseFinishedListener listener = purchaseListener;
    // Example: with request code 7 pending, an answer for 42 returns false and leaves the purchase
    // pending; once 7 is answered, a further answer for 7 also returns false.
    if (requestCode != this.requestCode || listener == null) {
      return false;
    }
    // Cleared before any listener call, so each path below answers exactly once and returns true.
    purchaseListener = null;

    if (resultCode == Activity.RESULT_CANCELED) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
      return true;
    }
    if (resultCode != Activity.RESULT_OK) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
          "Unknown purchase response."), null);
      return true;
    }
    if (data == null) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
      return true;
    }
    // getExtras is null for an intent without extras; getResponseCode reads that, like a missing
    // key, as OK, and the missing purchase data then fails below.
    int response = getResponseCode(data.getExtras());
    if (response != BILLING_RESPONSE_RESULT_OK) {
      listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
      return true;
    }
    String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
    String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
    if (purchaseData == null || signature == null) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
          "IAB returned null purchase data or signature."), null);
      return true;
    }
    Purchase purchase;
    try {
      purchase = new Purchase(purchaseData);
    } catch (JSONException e) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
          "Failed to parse purchase data."), null);
      return true;
    }
    // Purchase data whose signature does not verify against the constructor's key fails here with
    // IABHELPER_VERIFICATION_FAILED, even when the store's response was OK.
    if (!verifyPurchase(purchaseData, signature)) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
          "Signature verification failed for sku " + purchase.getSku() + "."), null);
      return true;
    }
    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
    return true;
  }

  /** Unbinds the store's service; the helper is not used again. */
  public void dispose() {
    disposed = true;
    if (serviceConn != null) {
      context.unbindService(serviceConn);
    }
    serviceConn = null;
    service = null;
    purchaseListener = null;
  }

  /** True only when the signature verifies, under SHA1withRSA, against the key given to the constructor. */
  private boolean verifyPurchase(String purchaseData, String signature) {
    try {
      // The key is decoded on every check; a key or signature that is not base64 throws
      // IllegalArgumentException, caught below as a failed check.
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT));
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(keySpec));
      sig.update(purchaseData.getBytes());
      return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (GeneralSecurityException e) {
      Log.w(TAG, "Signature not verified: " + e);
      return false;
    } catch (IllegalArgumentException e) {
      Log.w(TAG, "Key or signature is not base64: " + e);
      return false;
    }
  }

  /** The store leaves RESPONSE_CODE out on success, and sends it as an int or a long. */
  private static int getResponseCode(Bundle bundle) {
    Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
    if (code == null) {
      return BILLING_RESPONSE_RESULT_OK;
    }
    // Example: Integer 6 and Long 6 both give 6; a value of any other type, such as a String,
    // gives IABHELPER_BAD_RESPONSE.
    return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
  }

  private void logDebug(String msg) {
    if (debugLog) {
      Log.d(TAG, msg);
    }
  }
}
