/*
 * Shows the main layout and sells pro through BillingGoogle: its query answer shows goPro only
 * when pro is not owned, a tap starts the purchase once billing is ready, and success hides goPro
 * and thanks the user. Activity results go to billing first, and billing is destroyed with the
 * activity.
 */
package com.dalsatia.metal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dalsatia.metal.billing.BillingGoogle;

public class MainActivity extends Activity {
  BillingGoogle billing;
  private Button goPro;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    // goPro stays hidden (as the layout has it) until the store says pro is not owned.
    goPro = findViewById(R.id.goPro);
    goPro.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener is set before billing is assigned below, but it reads the field only on a
        // tap, after onCreate has finished.
        if (billing.isReady()) {
          billing.purchasePro(new BillingGoogle.OnPurchaseResultListener() {
            @Override
            public void onResult(boolean success) {
              if (success) {
                goPro.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, R.string.billing_thx, Toast.LENGTH_LONG).show();
              }
            }
          });
        }
      }
    });

    billing = new BillingGoogle(this, new BillingGoogle.OnQueryResultListener() {
      @Override
      public void onResult(boolean hasPro) {
        goPro.setVisibility(hasPro ? View.GONE : View.VISIBLE);
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results that billing does not claim fall through to the default handling.
    if (!billing.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onDestroy() {
    billing.destroy();
    super.onDestroy();
  }
}
