/*
 * Shows the full-mode offer and starts a purchase of one product when the purchase button is
 * tapped. BillingStandIn reports the result through a listener. A paid answer stores Full_Mode
 * true in the default preferences, which MainActivity reads when it builds its menu, and every
 * answer updates the status text. The home button only closes the screen.
 */
package com.obdedor.weather;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import billing.BillingStandIn;

/**
 * Says what full mode gives and offers the purchase; Full_Mode is stored only when the billing
 * service answers paid.
 */
public class UnlockFeaturesActivity extends ActionBarActivity {

	/**
	 * The product id passed to BillingStandIn.purchase.
	 */
	static final String FULL_MODE_PRODUCT = "full_mode";

	TextView txtStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlock_features);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.actionbar_view);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		TextView txt_actionTitle = (TextView) actionBar.getCustomView().findViewById(R.id.action_title);
		txt_actionTitle.setText(getString(R.string.str_unlock_all_features));
		txt_actionTitle.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf"));

		txtStatus = (TextView) findViewById(R.id.unlock_status);
		findViewById(R.id.btnPurchase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BillingStandIn.purchase(FULL_MODE_PRODUCT, new BillingStandIn.PurchaseListener() {
					@Override
					public void onPurchaseFinished(boolean paid) {
						if (paid) {
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(UnlockFeaturesActivity.this).edit();
							editor.putBoolean("Full_Mode", true);
							// commit writes synchronously, so Full_Mode is saved before the status
							// changes. An unpaid answer never clears an earlier true value.
							editor.commit();
							txtStatus.setText(R.string.str_purchase_paid);
						} else {
							txtStatus.setText(R.string.str_purchase_not_paid);
						}
					}
				});
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
