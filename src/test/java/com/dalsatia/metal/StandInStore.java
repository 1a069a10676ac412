package com.dalsatia.metal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;

/** Installs a billing service in Robolectric where the app looks for the store's. */
public final class StandInStore {
  private StandInStore() {
  }

  /** Makes the store's service findable; binding it hands the app this binder (null: one that answers nothing). */
  public static void install(IBinder binder) {
    Application app = RuntimeEnvironment.getApplication();
    ComponentName cn = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
    shadowOf(app.getPackageManager()).addIntentFilterForService(cn,
        new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    shadowOf(app).setComponentNameAndServiceForBindService(cn, binder);
  }
}
