/*
 * Runs MainActivity under Robolectric against StandInBillingService, bound where the app looks for
 * the store's service, and checks what the user sees: goPro shown when pro is not owned or not
 * verified, hidden without a billing service, a tap starting the buy screen with request code
 * 100010, and failed or unclaimed answers never hiding goPro or thanking. Because the inventory
 * answer comes from a worker thread, tests wait with idleUntil before asserting.
 */
package com.dalsatia.metal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final StandInBillingService store = new StandInBillingService(RuntimeEnvironment.getApplication());

  /** Runs the main looper until the inventory query, which runs on a thread of its own, has answered. */
  public static void idleUntil(BooleanSupplier done) throws InterruptedException {
    // Polls for up to 500 rounds of 10 ms, about five seconds, running posted main-looper tasks
    // after each sleep.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Fails the test instead of returning quietly when the condition never held.
    assertTrue("timed out", done.getAsBoolean());
  }

  /** Starts MainActivity with the stand-in installed and waits until it shows goPro. */
  private ActivityController<MainActivity> startShowingGoPro() throws InterruptedException {
    // Installed before the activity is built, so the service can be found when billing starts.
    StandInStore.install(store);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final Button goPro = controller.get().findViewById(R.id.goPro);
    idleUntil(() -> goPro.getVisibility() == View.VISIBLE);
    return controller;
  }

  @Test
  public void startsAndShowsGoProWhenProIsNotOwned() throws InterruptedException {
    MainActivity activity = startShowingGoPro().get();
    assertTrue(activity.billing.isReady());
    Button goPro = activity.findViewById(R.id.goPro);
    assertEquals(activity.getString(R.string.billing_desc), goPro.getText().toString());
  }

  @Test
  public void proSoldBeforeStartStillShowsGoProAsItsSignatureDoesNotVerify() throws InterruptedException {
    // Sold before launch, but signed with the StandInBillingService's own key, whose public half
    // the app does not have, so the inventory query drops it and goPro still shows.
    store.sell("version_pro");
    startShowingGoPro();
  }

  @Test
  public void withoutBillingServiceBillingIsNotReadyAndGoProStaysHidden() {
    // Without install the store's service cannot be found.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.billing.isReady());
    assertEquals(View.GONE, activity.findViewById(R.id.goPro).getVisibility());
    activity.findViewById(R.id.goPro).performClick();
    assertNull(shadowOf(activity).getLastIntentSenderRequest());
  }

  @Test
  public void tapOnGoProStartsTheBuyScreenAndNoAnswerThanks() throws InterruptedException {
    MainActivity activity = startShowingGoPro().get();
    View goPro = activity.findViewById(R.id.goPro);
    goPro.performClick();
    assertEquals(100010, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    // The cancelled answer goes to MainActivity's own listener, which does nothing on failure.
    shadowOf(activity).callOnActivityResult(100010, Activity.RESULT_CANCELED, store.cancel());

    List<Boolean> heard = new ArrayList<>();
    // Further purchases through billing directly, answered once by a cancel and once by a sale
    // whose signature cannot verify; both must report false.
    activity.billing.purchasePro(heard::add);
    shadowOf(activity).callOnActivityResult(100010, Activity.RESULT_CANCELED, store.cancel());
    activity.billing.purchasePro(heard::add);
    shadowOf(activity).callOnActivityResult(100010, Activity.RESULT_OK, store.sell("version_pro"));

    assertEquals(Arrays.asList(false, false), heard);
    assertEquals(View.VISIBLE, goPro.getVisibility());
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void tapOnGoProWhileTheStoreIsDisconnectedFailsUntilItReconnects() throws InterruptedException {
    MainActivity activity = startShowingGoPro().get();
    ServiceConnection conn = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
    // Simulates the store dropping the bound connection, which clears IabHelper's service.
    conn.onServiceDisconnected(StandInStore.SERVICE);
    View goPro = activity.findViewById(R.id.goPro);
    goPro.performClick();
    assertNull(shadowOf(activity).getLastIntentSenderRequest());
    assertEquals(View.VISIBLE, goPro.getVisibility());

    // Reconnecting with the same binder restores the service, so the next tap starts the buy
    // screen.
    conn.onServiceConnected(StandInStore.SERVICE, store);
    goPro.performClick();
    assertEquals(100010, shadowOf(activity).getLastIntentSenderRequest().requestCode);
  }

  @Test
  public void anotherRequestCodeIsNotTakenByBilling() throws InterruptedException {
    MainActivity activity = startShowingGoPro().get();
    List<Boolean> heard = new ArrayList<>();
    activity.billing.purchasePro(heard::add);
    // Request code 42 is not billing's, so the result reaches the activity's default handling and
    // the pending purchase stays open.
    shadowOf(activity).callOnActivityResult(42, Activity.RESULT_OK, store.sell("version_pro"));
    assertEquals(Arrays.asList(), heard);
    assertFalse(activity.billing.handleActivityResult(42, Activity.RESULT_CANCELED, null));
    // The purchase pending under 100010 is still there and is answered now, once, as a failure.
    assertTrue(activity.billing.handleActivityResult(100010, Activity.RESULT_CANCELED, null));
    assertEquals(Arrays.asList(false), heard);
  }

  @Test
  public void destroyUnbindsTheBillingService() throws InterruptedException {
    ActivityController<MainActivity> controller = startShowingGoPro();
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    controller.destroy();
    // destroy must unbind exactly the one connection that setup bound.
    assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
  }
}
