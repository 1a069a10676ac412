/*
 * Starts MainActivity with StandInBillingService installed, waits until goPro is shown and prints
 * whether billing is ready and the button's text; it asserts nothing beyond the wait.
 */
package com.dalsatia.metal;

import android.view.View;
import android.widget.Button;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app under Robolectric with the store's stand-in installed: mvn -B test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws InterruptedException {
    StandInStore.install(new StandInBillingService(RuntimeEnvironment.getApplication()));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final Button goPro = activity.findViewById(R.id.goPro);
    // Reuses the test's polling, since the inventory answer reaches the main looper from a worker
    // thread.
    MainActivityTest.idleUntil(() -> goPro.getVisibility() == View.VISIBLE);
    System.out.println("MainActivity started; billing ready: " + activity.billing.isReady()
        + "; goPro shown with the text \"" + goPro.getText() + "\"");
  }
}
