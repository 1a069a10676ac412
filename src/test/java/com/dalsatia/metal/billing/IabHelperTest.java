/*
 * Drives IabHelper directly against StandInBillingService subclasses that return chosen answers,
 * and checks that setup, inventory and purchase failures each reach the listener as failed
 * IabResults whose message carries the expected code, never as exceptions. Each test collects
 * results in one list whose first entry is the setup result from setUp.
 */
package com.dalsatia.metal.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.dalsatia.metal.MainActivityTest.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.dalsatia.metal.StandInStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The error paths of IabHelper that BillingGoogle rests on. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
  private static final String KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
  private final List<IabResult> results = new ArrayList<>();

  private IabHelper setUp(StandInBillingService store) {
    StandInStore.install(store);
    IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), KEY);
    helper.startSetup(results::add);
    // Idling the main looper lets the bound connection deliver the setup result.
    shadowOf(Looper.getMainLooper()).idle();
    return helper;
  }

  private String lastMessage() {
    return results.get(results.size() - 1).getMessage();
  }

  @Test
  public void failedSetupsAreReportedNotThrown() {
    setUp(new StandInBillingService(RuntimeEnvironment.getApplication()) {
      @Override
      public int isBillingSupported(int apiVersion, String packageName, String type) {
        return IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
      }
    });
    // A null binder makes asInterface yield null, so the second setup reports billing unavailable
    // instead of throwing.
    StandInStore.install(null);
    new IabHelper(RuntimeEnvironment.getApplication(), KEY).startSetup(results::add);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(2, results.size());
    assertFalse(results.get(0).isSuccess());
    assertTrue(results.get(0).getMessage(), results.get(0).getMessage().contains("(response: 3)"));
    assertFalse(results.get(1).isSuccess());
  }

  @Test
  public void storeErrorsAndIncompleteAnswersFailTheInventoryQuery() throws InterruptedException {
    final Bundle[] answer = new Bundle[1];
    IabHelper helper = setUp(new StandInBillingService(RuntimeEnvironment.getApplication()) {
      @Override
      public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        return answer[0];
      }
    });
    final List<Inventory> inventories = new ArrayList<>();
    IabHelper.QueryInventoryFinishedListener listener = (result, inv) -> {
      results.add(result);
      inventories.add(inv);
    };

    // A store error code is passed through as the result's code.
    answer[0] = new Bundle();
    answer[0].putInt("RESPONSE_CODE", 6);
    helper.queryInventoryAsync(false, listener);
    // results already holds the setup result, so two entries means this query has answered.
    idleUntil(() -> results.size() == 2);
    assertTrue(lastMessage(), lastMessage().contains("(response: 6)"));

    // An empty bundle reads as OK but lacks both purchase lists, so the query fails with
    // IABHELPER_BAD_RESPONSE.
    answer[0] = new Bundle();
    helper.queryInventoryAsync(false, listener);
    idleUntil(() -> results.size() == 3);
    assertTrue(lastMessage(), lastMessage().contains("(response: " + IabHelper.IABHELPER_BAD_RESPONSE + ")"));
    assertEquals(2, inventories.size());
    assertNull(inventories.get(0));
    assertNull(inventories.get(1));
  }

  @Test
  public void failedPurchaseAnswersReachTheListenerAsFailures() {
    StandInBillingService store = new StandInBillingService(RuntimeEnvironment.getApplication());
    IabHelper helper = setUp(store);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<Purchase> purchases = new ArrayList<>();
    IabHelper.OnIabPurchaseFinishedListener listener = (result, purchase) -> {
      results.add(result);
      purchases.add(purchase);
    };
    // paid at another stand-in, so that this one has not sold it
    Intent paid = new StandInBillingService(RuntimeEnvironment.getApplication()).sell("version_pro");
    // Each row gives the buy screen's result code, its intent and the code the message must show:
    // a code sent as an int or a long both read as 6; a null intent, an OK code without purchase
    // data, or data that is not JSON give -1002; a sale whose signature does not verify against
    // KEY gives -1003.
    Object[][] answers = {
        {Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6), "(response: 6)"},
        {Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6L), "(response: 6)"},
        {Activity.RESULT_OK, null, "(response: -1002)"},
        {Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0), "(response: -1002)"},
        {Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{")
            .putExtra("INAPP_DATA_SIGNATURE", "c2ln"), "(response: -1002)"},
        {Activity.RESULT_OK, paid, "(response: -1003)"},
        {Activity.RESULT_CANCELED, store.cancel(), "(response: -1005)"},
        {Activity.RESULT_FIRST_USER, null, "(response: -1006)"},
    };
    for (Object[] answer : answers) {
      // Each round starts a fresh purchase under request code 7, so the answer below is matched
      // and consumed.
      helper.launchPurchaseFlow(activity, "version_pro", 7, listener);
      assertTrue(helper.handleActivityResult(7, (Integer) answer[0], (Intent) answer[1]));
      assertTrue(lastMessage(), lastMessage().contains((String) answer[2]));
    }
    // The last round cleared the pending listener, so a repeated answer is not taken.
    assertFalse("answered once only", helper.handleActivityResult(7, Activity.RESULT_CANCELED, null));

    store.sell("version_pro");
    Object lastBuyScreen = shadowOf(activity).getLastIntentSenderRequest();
    // After sell, getBuyIntent answers 7 (already owned), so the failure is reported at once, no
    // new buy screen starts and code 8 is never pending.
    helper.launchPurchaseFlow(activity, "version_pro", 8, listener);
    assertTrue(lastMessage(), lastMessage().contains("(response: 7)"));
    assertSame(lastBuyScreen, shadowOf(activity).getLastIntentSenderRequest());
    assertFalse(helper.handleActivityResult(8, Activity.RESULT_CANCELED, null));

    // One null purchase per row plus one for the owned case; results index 0 is the setup result,
    // so the failures start at 1.
    assertEquals(answers.length + 1, purchases.size());
    for (int i = 1; i < results.size(); i++) {
      assertFalse(results.get(i).isSuccess());
      assertNull(purchases.get(i - 1));
    }
  }
}
