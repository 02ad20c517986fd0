package com.lansator.litesub.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.lansator.litesub.R;

/**
 * The launcher: a TabActivity with the General tab (0) and the side-launcher tab (1). Tab 1 is
 * shown only while the service is on (the General tab shows/hides it when service_start_pre
 * changes). On the first start it seeds the_first_installation_day and hands firstInstall to the
 * General tab; until agreed_terms_and_condition2 is set it asks for the terms, and on the first
 * install it then shows the tutorial and has the General tab open the quick settings.
 */
public class SettingsTabControllerActivity extends TabActivity {

	private boolean firstInstall = false;

	public static AdView createBannerAd(Activity activity) {
		return new AdView(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getInt("the_first_installation_day", 0) == 0) {
			firstInstall = true;
			prefs.edit().putInt("the_first_installation_day",
					Time.getJulianDay(System.currentTimeMillis(), 0)).commit();
		}

		TabHost tabHost = getTabHost();
		Intent general = new Intent().setClass(this, SettingsTabGeneralActivity.class);
		general.putExtra("firstInstall", firstInstall);
		tabHost.addTab(tabHost.newTabSpec("general")
				.setIndicator(getString(R.string.settings_tab_general))
				.setContent(general));
		Intent sideLauncher = new Intent().setClassName(this,
				"com.lansator.litesub.settings.SettingsTabSideLauncherActivity");
		tabHost.addTab(tabHost.newTabSpec("sidelauncher")
				.setIndicator(getString(R.string.settings_tab_sidelauncher))
				.setContent(sideLauncher));
		tabHost.setCurrentTab(0);

		if (!prefs.getBoolean("service_start_pre", false)) {
			tabHost.getTabWidget().getChildTabViewAt(1).setVisibility(View.INVISIBLE);
		}

		if (!prefs.getBoolean("agreed_terms_and_condition2", false)) {
			showTermsAndConditions();
		}
	}

	private void showTermsAndConditions() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.terms_and_conditions_title);
		View contentView = getLayoutInflater().inflate(R.layout.terms_and_conditions, null);
		SettingsTabGeneralActivity.TermsClickListener.setTermsText(this,
				(TextView) contentView.findViewById(R.id.textview_terms_and_conditions));
		builder.setView(contentView);
		builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PreferenceManager.getDefaultSharedPreferences(SettingsTabControllerActivity.this)
						.edit().putBoolean("agreed_terms_and_condition2", true).commit();
				if (firstInstall) {
					showFirstTutorial();
				}
			}
		});
		builder.setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}

	private void showFirstTutorial() {
		AlertDialog tutorial = TutorialDialog.createTutorialDialog(this, false);
		tutorial.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				PreferenceManager.getDefaultSharedPreferences(SettingsTabControllerActivity.this)
						.edit().putBoolean("need_quick_settings_on_first_open", true).commit();
				// The General tab acts on the flag when it resumes.
				getLocalActivityManager().dispatchPause(false);
				getLocalActivityManager().dispatchResume();
			}
		});
		tutorial.show();
	}
}
