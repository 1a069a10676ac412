package com.dalsatia.metal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;

/** Installs a billing service in Robolectric where the app looks for the store's. */
public final class StandInStore {
  /** The store's billing service, under which install() puts the binder. */
  public static final ComponentName SERVICE =
      new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

  private StandInStore() {
  }

  /** Makes the store's service findable; binding it hands the app this binder (null: one that answers nothing). */
  public static void install(IBinder binder) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVICE);
    shadowOf(app.getPackageManager()).addIntentFilterForService(SERVICE,
        new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, binder);
  }
}
