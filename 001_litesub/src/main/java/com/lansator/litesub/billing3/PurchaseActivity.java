/*
 * Shows the one remove-ad item for sale and runs its purchase through the billing service held in
 * a single field. On creation, billing support is checked before anything else. Only when billing
 * is supported are the owned items read and the item row built. The same read runs again when the
 * purchase flow returns. Each successful read stores the owned state and clears
 * need_to_initialize_purchase_db in the default preferences. A failed read falls back to the
 * stored flag.
 */
package com.lansator.litesub.billing3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.lansator.litesub.R;

import java.util.ArrayList;

/**
 * The ad-free purchase (item paid_item_remove_ad) over Google Play's in-app billing, API 3. The
 * owned items are read from the billing service each time the screen opens (which also answers
 * need_to_initialize_purchase_db, set after a restore); paid_item_remove_ad follows what the
 * service answers.
 */
public class PurchaseActivity extends Activity {
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String SKU_REMOVE_AD = "paid_item_remove_ad";
	private static final int REQUEST_PURCHASE = 1001;

	private IInAppBillingService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = IInAppBillingService.connect(this);
		// An unsupported answer shows the not-supported layout and returns, so the purchase layout
		// and queryOwned are never reached.
		if (service.isBillingSupported(API_VERSION, getPackageName(), ITEM_TYPE_INAPP)
				!= IInAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			setContentView(R.layout.purchse_billing_not_supported);
			return;
		}
		setContentView(R.layout.purchase);
		showItems(queryOwned());
	}

	/**
	 * Returns whether the item is owned. A non-OK response answers from the last stored flag and
	 * leaves preferences alone. An OK response overwrites that flag with the service's list, so an
	 * item no longer listed turns it back to false.
	 */
	private boolean queryOwned() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Bundle owned = service.getPurchases(API_VERSION, getPackageName(), ITEM_TYPE_INAPP, null);
		if (owned.getInt(IInAppBillingService.RESPONSE_CODE) != IInAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			return prefs.getBoolean("paid_item_remove_ad", false);
		}
		ArrayList<String> items = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_ITEM_LIST);
		// A missing list counts as not owned, the same as a list without the SKU.
		boolean paid = items != null && items.contains(SKU_REMOVE_AD);
		prefs.edit().putBoolean("paid_item_remove_ad", paid)
				.putBoolean("need_to_initialize_purchase_db", false).commit();
		return paid;
	}

	/**
	 * Empties the container first, so calling this again after a purchase replaces the row instead
	 * of adding a second one.
	 */
	private void showItems(boolean paid) {
		((TextView) findViewById(R.id.billing_supported)).setText(R.string.items_for_sale);
		LinearLayout container = (LinearLayout) findViewById(R.id.container);
		container.removeAllViews();
		View row = getLayoutInflater().inflate(R.layout.purchase_item_row, container, false);
		((TextView) row.findViewById(R.id.item_name)).setText(R.string.paid_item_remove_ad);
		((TextView) row.findViewById(R.id.item_quantity)).setText(paid ? getString(R.string.items_bought) : "");
		Button buy = (Button) row.findViewById(R.id.buy_button);
		// An owned item cannot be bought again: the button is disabled and the quantity shows
		// items_bought.
		buy.setEnabled(!paid);
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy();
			}
		});
		container.addView(row);
	}

	/**
	 * A non-OK buy-intent answer and a failed send end in the same toast. Nothing is stored here;
	 * the outcome is read in onActivityResult under REQUEST_PURCHASE.
	 */
	private void buy() {
		Bundle buyIntent = service.getBuyIntent(API_VERSION, getPackageName(), SKU_REMOVE_AD, ITEM_TYPE_INAPP, "");
		if (buyIntent.getInt(IInAppBillingService.RESPONSE_CODE) != IInAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			Toast.makeText(this, R.string.billing_not_supported_message, Toast.LENGTH_LONG).show();
			return;
		}
		PendingIntent pendingIntent = buyIntent.getParcelable(IInAppBillingService.BUY_INTENT);
		try {
			startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Toast.makeText(this, R.string.billing_not_supported_message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of other requests go to the superclass untouched.
		if (requestCode != REQUEST_PURCHASE) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// The purchase counts only when the billing service lists it as owned.
		showItems(queryOwned());
	}
}
