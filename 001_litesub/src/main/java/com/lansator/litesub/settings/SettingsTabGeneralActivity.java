/*
 * Builds the general tab of a settings screen: it reads and writes the default SharedPreferences
 * and reacts when they change. onCreate picks one of two preference XMLs and starts analytics.
 * onResume wires the click listeners, restores checkbox states and settles the ad-free flag.
 * onSharedPreferenceChanged, registered only between onResume and onPause, turns preference edits
 * into service starts, broadcasts and tab visibility changes, and it starts the background service
 * through classes loaded at run time from a bundled archive that is first copied into private
 * storage. A seven-press volume key sequence, counted in onKeyDown and reset on each resume, opens
 * a dialog that can run a network check before a further settings screen opens, while nested
 * listener classes hold the activity through weak references and show dialogs or start other
 * activities.
 */
package com.lansator.litesub.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdView;
import com.lansator.litesub.R;
import com.lansator.litesub.billing3.PurchaseActivity;
import com.lansator.litesub.controller.AdScheduler;
import com.lansator.litesub.controller.CryptoUtil;
import com.lansator.litesub.controller.DebugLog;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.locknow.MyDeviceReceiver;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;

public class SettingsTabGeneralActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set to this activity in onCreate; every helper that needs a Context reads it from here,
	 * including the toast posted from the worker thread in startCertification.
	 */
	Context context;

	private final int magicValue = 1212433476;

	/**
	 * Banner view created lazily in onResume when ads are due; it is paused, resumed and destroyed
	 * with the activity lifecycle, and stays null whenever no banner has been made.
	 */
	private AdView adView = null;

	/**
	 * Position of the next volume key press within the sequence; onResume resets it to 0, and once
	 * it reaches the sequence length onKeyDown stops counting.
	 */
	private int keyIndex = 0;
	/**
	 * Expected presses, true meaning volume up and false volume down: up, down, up, up, down,
	 * down, up.
	 */
	private final boolean[] specialKeySequence = { true, false, true, true,
			false, false, true };
	/**
	 * Presses recorded so far, the same length as the expected sequence; they are compared element
	 * by element only after the last press.
	 */
	private boolean[] enteredKeys = new boolean[specialKeySequence.length];

	/**
	 * Copied from the launching intent's extras. When true, the first enabling of
	 * service_start_pre also opens the quick settings screen, and then the flag is cleared so that
	 * happens once per activity instance.
	 */
	private boolean firstInstall = false;
	private boolean initialized = false;

	private final int unusedLimit = 8;

	/**
	 * Accepts a server reply only when its first colon-separated token equals "0000". For example
	 * "0000:ok" passes and "0001:ok" fails, while null or an empty string returns false without
	 * being tokenized.
	 */
	private boolean isCertificationOk(String query) {
		if (query != null && query.length() > 0) {
			StringTokenizer st = new StringTokenizer(query, ":");
			if (st.hasMoreTokens()) {
				String res = st.nextToken();
				if (res.equals("0000")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs the network check for the special settings mode on a new thread, so the HTTP request
	 * stays off the UI thread. The base address is decrypted with the package name as key and the
	 * stored uuid is appended. The reply is read in 1024-byte chunks into a string and passed to
	 * isCertificationOk. On success the special control screen is started from the worker thread;
	 * on failure a toast is posted back to the UI thread.
	 */
	private void startCertification() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Read once, before the thread starts; onKeyDown stores a uuid before it shows the dialog
		// that leads here.
		final String uuid = prefs.getString("uuid", null);

		Thread thread = new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				InputStream inputStream = null;
				String ret = new String();
				try {
					String server = CryptoUtil
							.decryptBlowfish(
									getPackageName(),
									"jBH+mOKYANZ4EGvKy5l7h33n7l3SPA/+bak7mB1+AKMzr/qS+tUzy67Ooo3xcZg1P+DOqzE9Lh4=");
					server += uuid;
					URL url = new URL(server);
					conn = (HttpURLConnection) url.openConnection();

					// The five-second connect timeout bounds how long the worker thread waits for
					// the server to accept the connection.
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					conn.setDoOutput(true);

					conn.connect();

					inputStream = conn.getInputStream();
					byte[] flip = new byte[1024];
					while (inputStream.read(flip) > 0) {
						ret += new String(flip);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {

					// 通信のクローズ
					if (conn != null) {
						// The stream is closed only inside the conn != null check, since it can
						// only have been opened from a connection.
						conn.disconnect();
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Runs after finally, so the connection is already closed whichever path was
				// taken; an exception leaves ret empty, and an empty reply fails the check.
				if (isCertificationOk(ret)) {
					openSpecialControl();
				} else {
					// Toasts must be shown from the UI thread, so the failure message is posted
					// there instead of being shown from this worker.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context,
									"Certification was failed...",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		thread.start();
	}

	/**
	 * Starts the special control activity, with REORDER_TO_FRONT bringing an existing instance
	 * forward instead of stacking another; startCertification calls this from its worker thread.
	 */
	private void openSpecialControl() {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(context, SettingsSpecialControlActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Sends a settings-start event only when the user has not ticked disconnect_analystics;
	 * onCreate calls this as its last step.
	 */
	public void trackSettingsStart() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean disconnect_analystics = prefs.getBoolean(
				"disconnect_analystics", false);
		if (!disconnect_analystics) {
			// Track settings start for Google Analytics
			EasyTracker.getInstance(this).send(
					MapBuilder.createEvent("UX", "Settings", "StartSetting",
							null).set("&sc", "Start_Setting").build());
		}

	}

	/**
	 * Calls setServicePrefFromActivity on a class loaded at run time from lansator_util.zip,
	 * passing the activity in a weak reference. The archive is copied out of the assets into
	 * private storage only if it is not there yet, so later calls reuse the copy. Any failure
	 * while loading or invoking shows the permission error, finishes the activity and returns;
	 * otherwise the resulting service_start value is logged. Every service_start_pre change runs
	 * this first.
	 */
	public void loadPrefSetter(Activity act) {

		File diskCache = null;
		diskCache = new File(getFilesDir().getAbsolutePath()
				+ "/lansator_util.zip");
		// A failed copy deletes the partial file in the catch block, so this existence check
		// retries the copy on the next call.
		if (!diskCache.exists()) {
			InputStream in = null;
			OutputStream out = null;

			try {
				in = getAssets().open("lansator_util.zip");
				out = openFileOutput("lansator_util.zip", Context.MODE_PRIVATE);
				byte[] buf = new byte[1024];
				int length;
				// read returns -1 only at end of stream, and each chunk writes just the length
				// bytes actually read.
				while ((length = in.read(buf)) > -1) {
					out.write(buf, 0, length);
				}

			} catch (Throwable t) {
				diskCache.delete();
			} finally {
				// 開いたストリームを閉じます。
				if (in != null) {
					try {
						in.close();
					} catch (Throwable t) {
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Throwable t) {
					}

				}
			}
		}
		boolean ret = false;

		try {
			// The optimized output goes to the same private directory as the archive, and the
			// system class loader is the parent, so platform classes resolve through it.
			DexClassLoader dexLoader = new DexClassLoader(
					diskCache.getAbsolutePath(),
					diskCache.getParentFile().getAbsolutePath(), null,
					ClassLoader.getSystemClassLoader());
			Class<?> clazz = dexLoader
					.loadClass("com.lansator.util.PrefSetter");
			Method method = clazz.getMethod("setServicePrefFromActivity",
					new Class<?>[] { WeakReference.class });
			// Throwable is caught below, so a missing class, a missing method, a failed cast of
			// the result and an exception thrown inside the invoked method all take the same error
			// path.
			ret = (Boolean) method.invoke(clazz.newInstance(),
					new Object[] { new WeakReference<Activity>(act) });
		} catch (Throwable e) {
			String text = "setServicePrefFromActivity:"
					+ getText(R.string.permission_error).toString();
			DebugLog.logWithCaller(Log.ERROR, text);
			Toast.makeText(context, R.string.permission_error,
					Toast.LENGTH_LONG).show();
			// finish() ends the settings screen, and the return skips the logging that follows.
			finish();
			return;
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String text = "Res : " + prefs.getBoolean("service_start", false);
		DebugLog.logWithCaller(Log.ERROR, text);
	}

	/**
	 * Starts MainService through StartMain.startService, loaded from the same archive, which is
	 * copied the same way as in loadPrefSetter. On any failure the permission error is shown and
	 * the activity finishes, but execution does not return early because nothing follows.
	 */
	public void startMainService(Context context) {

		File diskCache = null;
		diskCache = new File(getFilesDir().getAbsolutePath()
				+ "/lansator_util.zip");
		if (!diskCache.exists()) {
			InputStream in = null;
			OutputStream out = null;

			try {
				in = getAssets().open("lansator_util.zip");
				out = openFileOutput("lansator_util.zip", Context.MODE_PRIVATE);
				byte[] buf = new byte[1024];
				int length;
				while ((length = in.read(buf)) > -1) {
					out.write(buf, 0, length);
				}

			} catch (Throwable t) {
				diskCache.delete();
			} finally {
				// 開いたストリームを閉じます。
				if (in != null) {
					try {
						in.close();
					} catch (Throwable t) {
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Throwable t) {
					}

				}
			}
		}
		boolean ret = false;

		try {
			DexClassLoader dexLoader = new DexClassLoader(
					diskCache.getAbsolutePath(),
					diskCache.getParentFile().getAbsolutePath(), null,
					ClassLoader.getSystemClassLoader());
			Class<?> clazz = dexLoader.loadClass("com.lansator.util.StartMain");
			Method method = clazz.getMethod("startService", new Class<?>[] {
					Context.class, Intent.class });

			// The parameter shadows the context field: the intent is built from the field, while
			// the invoked method receives the parameter.
			Intent intent = new Intent(this.context, MainService.class);
			ret = (Boolean) method.invoke(clazz.newInstance(), new Object[] {
					context, intent });
		} catch (Throwable e) {
			String text = "setServicePref:"
					+ getText(R.string.permission_error).toString();
			DebugLog.logWithCaller(Log.ERROR, text);
			Toast.makeText(this.context, R.string.permission_error,
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Chooses the preference layout, adds a store link when a companion package is absent, and
	 * starts or stops analytics tracking. preference_general is used only when this is not a first
	 * install and agreed_terms_and_condition2 is still false; every other combination loads
	 * preference_general_new. firstInstall is read straight from the extras, so the launching
	 * intent must carry them.
	 */
	@TargetApi(11)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		boolean agreed_terms_and_condition = false;
		firstInstall = extras.getBoolean("firstInstall");

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		agreed_terms_and_condition = prefs.getBoolean(
				"agreed_terms_and_condition2", false);

		if (firstInstall == false && agreed_terms_and_condition == false) {
			addPreferencesFromResource(R.xml.preference_general);
		} else {
			addPreferencesFromResource(R.xml.preference_general_new);
		}

		// Scans every installed application for a matching process name, and the loop stops at the
		// first match.
		List<ApplicationInfo> list = context.getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);
		boolean bunityLockInstalled = false;
		Iterator<ApplicationInfo> iterator = list.iterator();
		while (iterator.hasNext()) {
			ApplicationInfo appInfo = iterator.next();
			if ("com.lansator.unitylock".equals(appInfo.processName)) {
				bunityLockInstalled = true;
				break;
			}
		}

		if (bunityLockInstalled == false) {
			PreferenceCategory category = (PreferenceCategory) findPreference("pref_main_etc");
			Preference pref = new Preference(context);
			// Preference icons arrived in API 11, so older devices get the entry without an icon.
			if (Build.VERSION.SDK_INT >= 11) {
				pref.setIcon(R.drawable.ic_unitylock_icon);
			}
			pref.setTitle("Unity Lock");
			pref.setSummary(context.getString(R.string.ad_unity_lock));
			pref.setKey("unity_lock");

			SpannableString spanString = new SpannableString(pref.getTitle());
			int length = spanString.length();
			// Colours the whole title, from index 0 to its length, with alpha 255, red 0, green
			// 100 and blue 100.
			spanString.setSpan(new ForegroundColorSpan(Color.argb(255, 0, 100,
					100)), 0, length, 0);
			pref.setTitle(spanString);

			category.addPreference(pref);
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {
					Uri uri = Uri
							.parse("https://play.google.com/store/apps/details?id=com.lansator.unitylock");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					// Returning false lets the default click handling continue after the store
					// page has been opened.
					return false;
				}
			});
		}

		boolean disconnect_analystics = prefs.getBoolean(
				"disconnect_analystics", false);
		// When the user has opted out, the tracker is told the activity stopped instead of
		// started.
		if (!disconnect_analystics) {
			// Track app beginning for Google Analytics
			EasyTracker.getInstance(this).activityStart(this);

		} else {
			EasyTracker.getInstance(this).activityStop(this);
		}

		// trackSettingsStart runs its own opt-out check, so no event is sent when
		// disconnect_analystics is set.
		trackSettingsStart();
	}

	/**
	 * Releases the banner if onResume created one, and ends analytics tracking for the activity;
	 * activityStop is called whether or not tracking was started.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}

		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Records volume presses and, when the seventh one completes the expected sequence, shows the
	 * special settings dialog and a usage statistics dialog. Only the first seven volume presses
	 * after a resume count: once keyIndex reaches the length, every key returns false at once
	 * without reaching the superclass. Other keys do not advance the index. The check runs only
	 * after the seventh press, so an early mismatch is still counted to the end and then fails.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean ret = false;
		if (keyIndex >= specialKeySequence.length) {
			return false;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				enteredKeys[keyIndex] = true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				enteredKeys[keyIndex] = false;
			}

			// Example: the presses up, down, up, up, down, down, up fill enteredKeys with the
			// expected pattern and ret stays true; any single differing press sets it false and
			// stops the comparison.
			if (keyIndex == specialKeySequence.length - 1) {
				// CHECK KEY SEQUENCE
				ret = true;
				for (int i = 0; i < specialKeySequence.length; i++) {
					if (enteredKeys[i] != specialKeySequence[i]) {
						if (ret == true) {
							ret = false;
							break;
						}
					}
				}
			}
			// Incremented after the check, so after the seventh press keyIndex equals the length
			// and the early return above blocks further counting until onResume.
			keyIndex++;
		}

		if (ret == true) {
			DebugLog.logWithCaller(6, "Spceical MODE!!!!!!!!!!");

			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			String uuidString = prefs.getString("uuid", null);
			// A random uuid with a "lite-" prefix is generated and committed the first time the
			// mode is reached; later entries reuse it, and startCertification sends it to the
			// server.
			if (uuidString == null) {

				uuidString = "lite-" + UUID.randomUUID().toString();
				Editor edit = prefs.edit();
				edit.putString("uuid", uuidString);
				edit.commit();
			}

			DebugLog.logWithCaller(6, "Spceical MODE your key:" + uuidString);

			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("Entrance of special settings mode");
			String message = "It is needed to regster your key to enter this special settings mode for special purposes (emergency case).\nYour Key (ramdomly unique):\n\n"
					+ uuidString
					+ "\n\nIf you need to enter this mode, please contact the developer with this key.\nDo you want to network certification to enter the mode?";
			adb.setMessage(message);
			adb.setPositiveButton("Yes",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							// The network request runs on its own thread inside
							// startCertification, so the click returns at once.
							startCertification();
						}
					});
			adb.setNegativeButton("Cancel",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});

			adb.setCancelable(true);
			adb.create().show();

			// The statistics dialog is shown together with the special mode dialog, using the
			// stored first installation day and the launch counter, both of which default to 0.
			int day = prefs.getInt("the_first_installation_day", 0);
			int counter = prefs.getInt("launcher_counter", 0);
			Date d = new Date();
			long time = d.getTime();
			// Julian day number for the current time with a zero offset; diffDay is the whole-day
			// gap to the stored day.
			int now = Time.getJulianDay(time, 0);
			int diffDay = now - day;

			String content1 = getString(R.string.statistics_content1, diffDay,
					counter);

			String content2 = "";
			// The per-day average is added only for a positive gap, which avoids dividing by zero.
			// Example: a counter of 30 over a diffDay of 4 formats as 7.5.
			if (diffDay > 0) {
				String diff1 = String.format("%.1f", (float)counter / (float)diffDay);
				content2 = getString(R.string.statistics_content2, diff1);
				content1 += content2;
			}

			// The device model and a closing string are appended in every case.
			content1 += "\n\n\n" + "MODEL: " + Build.MODEL;
			content1 += getString(R.string.statistics_content3);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.statistics_title);

			builder.setMessage(content1);
			builder.setPositiveButton(getString(R.string.ok),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();

		}
		// Volume keys still reach the superclass here, so they keep their normal effect while the
		// sequence is entered.
		return super.onKeyDown(keyCode, e);
	}

	/**
	 * Pauses the banner and unregisters the change listener, so preference writes made while the
	 * screen is hidden do not reach onSharedPreferenceChanged.
	 */
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}

		super.onPause();

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Rebuilds the screen's state from the stored preferences each time the activity returns,
	 * wires every click listener and settles the ad-free flag, then registers for preference
	 * changes and may create the banner. The body runs in a try that catches NullPointerException,
	 * so a preference missing from the loaded XML stops the rest of the setup without any message.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();

			if (adView != null) {
				adView.resume();
			}

			// Each resume restarts the volume key sequence from the first press.
			keyIndex = 0;

			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			boolean change_to_english = prefs.getBoolean("change_to_english",
					false);
			// Forces English for both the default locale and this context's resources; only the
			// true case is acted on here.
			if (change_to_english) {

				Locale.setDefault(Locale.ENGLISH);
				Configuration c = new Configuration();
				c.locale = Locale.ENGLISH;
				getBaseContext()
						.getResources()
						.updateConfiguration(
								c,
								getBaseContext().getResources()
										.getDisplayMetrics());
			}

			boolean service_start_pre = false;
			CheckBoxPreference checkbox2 = (CheckBoxPreference) findPreference("service_start_pre");
			SpannableString spanString2 = new SpannableString(
					checkbox2.getTitle());
			int length2 = spanString2.length();
			// Colours the title blue across its whole length, with alpha 255, red 0, green 0 and
			// blue 200.
			spanString2.setSpan(new ForegroundColorSpan(Color.argb(255, 0, 0,
					200)), 0, length2, 0);
			checkbox2.setTitle(spanString2);
			service_start_pre = prefs.getBoolean("service_start_pre", false);
			// The service sub-options are enabled only while service_start_pre is true, matching
			// what onSharedPreferenceChanged does when it toggles.
			checkbox2.setChecked(service_start_pre);

			CheckBoxPreference checkbox_statusbar_hide = (CheckBoxPreference) findPreference("service_statusbar_hide");
			boolean service_statusbar_hide = prefs.getBoolean(
					"service_statusbar_hide", false);
			checkbox_statusbar_hide.setChecked(service_statusbar_hide);
			checkbox_statusbar_hide.setEnabled(service_start_pre);

			CheckBoxPreference force_always_status_bar_shown = (CheckBoxPreference) findPreference("force_always_statusbar_shown");

			force_always_status_bar_shown.setChecked(prefs.getBoolean(
					"force_always_statusbar_shown", false));
			force_always_status_bar_shown.setEnabled(service_start_pre);

			Preference statusbar_icon_change = (Preference) findPreference("statusbar_icon_change");
			statusbar_icon_change
					.setOnPreferenceClickListener(new StatusbarIconClickListener(
							SettingsTabGeneralActivity.this));

			// Changing the icon is offered only while the status bar icon is not hidden.
			statusbar_icon_change.setEnabled(!service_statusbar_hide);

			Preference launcher_quick_settings = (Preference) findPreference("launcher_quick_settings");
			launcher_quick_settings
					.setOnPreferenceClickListener(new QuickSettingsClickListener(
							SettingsTabGeneralActivity.this));

			launcher_quick_settings.setEnabled(service_start_pre);

			Preference uninstall = (Preference) findPreference("uninstall");
			SpannableString spanString6 = new SpannableString(
					uninstall.getTitle());
			int length6 = spanString6.length();
			spanString6.setSpan(new ForegroundColorSpan(
					Color.argb(255, 0, 100, 0)), 0, length6, 0);
			uninstall.setTitle(spanString6);

			uninstall
					.setOnPreferenceClickListener(new UninstallClickListener(
							SettingsTabGeneralActivity.this));

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);

			// A companion package counts as installed when getApplicationInfo finds it;
			// NameNotFoundException leaves its flag false.
			boolean easyCleanerInstalled = false;

			try {
				getPackageManager().getApplicationInfo(
						"com.lansator.easymemorycleaner",
						PackageManager.GET_META_DATA);

				easyCleanerInstalled = true;
			} catch (NameNotFoundException e) {
			}

			boolean ramCleanupSimpleInstalled = false;
			try {
				getPackageManager().getApplicationInfo(
						"com.lansator.ramcleanupsimple",
						PackageManager.GET_META_DATA);

				ramCleanupSimpleInstalled = true;
			} catch (NameNotFoundException e) {
			}

			SharedPreferences.Editor editor;
			// Ad-free rules: with either companion package installed, remove_ad is set true, and
			// the thank-you toast appears only when it was false before. Without one, remove_ad is
			// reset to false unless paid_item_remove_ad records a purchase, in which case the
			// stored value is left as it is.
			if (easyCleanerInstalled || ramCleanupSimpleInstalled) {
				if (pref.getBoolean("remove_ad", false) == false)
					Toast.makeText(
							getApplicationContext(),
							"Thank you for using our memory cleaner. Ad-Free option is activated.",
							Toast.LENGTH_LONG).show();

				editor = pref.edit().putBoolean("remove_ad", true);
				editor.apply();
			} else {
				boolean paid_item_remove_ad_prev = pref.getBoolean(
						"paid_item_remove_ad", false);
				if (paid_item_remove_ad_prev)
					;
				else {
					editor = pref.edit().putBoolean("remove_ad", false);
					editor.apply();
				}
			}

			Preference bonus_app = (Preference) findPreference("bonus_app");
			bonus_app
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference arg0) {

							Uri uri = Uri
									.parse("https://play.google.com/store/apps/details?id=com.lansator.easymemorycleaner");
							Intent intent = new Intent(Intent.ACTION_VIEW,
									uri);
							startActivity(intent);
							return false;
						}

					});

			// The checkbox shows remove_ad, but it can be toggled only after a purchase has been
			// recorded in paid_item_remove_ad.
			CheckBoxPreference remove_ad = (CheckBoxPreference) findPreference("remove_ad");

			boolean disabled = prefs.getBoolean("remove_ad", false);
			boolean enable = prefs.getBoolean("paid_item_remove_ad", false);
			remove_ad.setChecked(disabled);
			remove_ad.setEnabled(enable);

			Preference purchase = (Preference) findPreference("purchase");
			purchase.setOnPreferenceClickListener(new PurchaseClickListener(
					SettingsTabGeneralActivity.this));

			Preference tutorial = (Preference) findPreference("tutorial");
			tutorial.setOnPreferenceClickListener(new TutorialClickListener(
					SettingsTabGeneralActivity.this));

			Preference terms_and_conditions = (Preference) findPreference("terms_and_conditions");

			terms_and_conditions
					.setOnPreferenceClickListener(new TermsClickListener(
							SettingsTabGeneralActivity.this));

			Preference used_license = (Preference) findPreference("used_license");
			used_license
					.setOnPreferenceClickListener(new UsedLicenseClickListener(
							SettingsTabGeneralActivity.this));
			// The box shows the inverse of agreed_analystics, which defaults to true, so it is
			// unchecked by default; the null check covers a layout without this entry.
			CheckBoxPreference disconnect_analystics = (CheckBoxPreference) findPreference("disconnect_analystics");
			if (disconnect_analystics != null) {
				disconnect_analystics.setChecked(!prefs.getBoolean(
						"agreed_analystics", true));
			}

			{
				Preference intent_info = (Preference) findPreference("intent_info");

				intent_info
						.setOnPreferenceClickListener(new IntentInfoClickListener(
								SettingsTabGeneralActivity.this));
			}

			{
				Preference about = (Preference) findPreference("about");

				about.setOnPreferenceClickListener(new AboutClickListener(
						SettingsTabGeneralActivity.this));
			}

			// Registered only after the remove_ad writes above, which keeps them from being
			// delivered to this activity's handler, whose remove_ad branch finishes the screen.
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);

			// A banner is created only when ads are not removed and AdScheduler reports one is
			// due, and at most once per activity, since an existing view is kept.
			if (prefs.getBoolean("remove_ad", false) == false
					&& AdScheduler.isOpenAdDue(context)) {
				if (adView == null) {
					adView = SettingsTabControllerActivity.createBannerAd(this);
				}
			}

			// Committed after registration, so when service_start_pre was off, turning it on here
			// reaches onSharedPreferenceChanged and the service start path runs; the flag is
			// cleared in the same commit, so this happens once.
			if (prefs.getBoolean("need_quick_settings_on_first_open", false)) {
				Editor editor2 = prefs.edit();
				editor2.putBoolean("service_start_pre", true);
				editor2.putBoolean("need_quick_settings_on_first_open", false);
				editor2.commit();
			}
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Routes each changed key to its action. service_start_pre first runs loadPrefSetter, then
	 * either enables the sub-options, shows the second tab and starts the service, or hides that
	 * tab, disables the sub-options and broadcasts a stop request. The status bar keys forward
	 * show or hide requests to MainService, disconnect_analystics is mirrored into
	 * agreed_analystics, and turning remove_ad on closes the screen. The parent is cast to
	 * TabActivity, so this activity must be hosted in one.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		final SharedPreferences.Editor edit;

		if (key.equals("service_start_pre")) {
			loadPrefSetter(this);
			boolean res = prefs.getBoolean(key, false);

			if (res) {
				// Only the first enabling after a first-install launch opens quick settings, with
				// its own firstInstall extra; clearing the field stops later toggles from opening
				// it again.
				if (firstInstall) {
					final CheckBoxPreference checkbox2 = (CheckBoxPreference) findPreference("service_start_pre");
					checkbox2.setChecked(true);
					firstInstall = false;
					// Quick Settingsを表示
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setClass(this, QuickSettingsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("firstInstall", true);

					startActivity(intent);

				}

				// 詳細メニュー有効化
				CheckBoxPreference checkbox_statusbar_hide = (CheckBoxPreference) findPreference("service_statusbar_hide");
				checkbox_statusbar_hide.setEnabled(true);

				CheckBoxPreference force_always_status_bar_shown = (CheckBoxPreference) findPreference("force_always_statusbar_shown");
				force_always_status_bar_shown.setEnabled(true);

				Preference launcher_quick_settings = (Preference) findPreference("launcher_quick_settings");
				launcher_quick_settings.setEnabled(true);

				// タブ発現
				TabActivity ta = (TabActivity) getParent();
				TabHost tabhost = ta.getTabHost();
				TabWidget tabwidget = tabhost.getTabWidget();
				// Index 1 is the second tab of the parent's tab widget, which is visible only
				// while the service option is on.
				int tabCount = 1;
				View view = tabwidget.getChildTabViewAt(tabCount);
				view.setVisibility(View.VISIBLE);

				// Started after the tab is revealed; on failure startMainService finishes this
				// activity.
				this.startMainService(this);

			} else {

				// タブ消去
				TabActivity ta = (TabActivity) getParent();
				TabHost tabhost = ta.getTabHost();
				TabWidget tabwidget = tabhost.getTabWidget();
				int tabCount = 1;
				View view = tabwidget.getChildTabViewAt(tabCount);
				view.setVisibility(View.INVISIBLE);

				// 詳細メニュー無効化
				CheckBoxPreference checkbox_statusbar_hide = (CheckBoxPreference) findPreference("service_statusbar_hide");
				checkbox_statusbar_hide.setEnabled(false);

				CheckBoxPreference force_always_status_bar_shown = (CheckBoxPreference) findPreference("force_always_statusbar_shown");
				force_always_status_bar_shown.setEnabled(false);

				Preference launcher_quick_settings = (Preference) findPreference("launcher_quick_settings");
				launcher_quick_settings.setEnabled(false);

				// サービス停止
				Intent intent = new Intent("com.lansator.litesub.controller.MainService.stop_service");
				sendBroadcast(intent);
				DebugLog.logWithCaller(Log.ERROR, "Stop Service!");

			}

		} else if (key.equals("service_statusbar_hide")) {
			boolean res = prefs.getBoolean(key, false);

			Intent intent;
			if (res) {

				// アイコンを　変更にDISABLE
				Preference statusbar_icon_change = (Preference) findPreference("statusbar_icon_change");
				statusbar_icon_change.setEnabled(false);

				// Rewrites the value the key already holds, so no further change is reported for
				// it.
				edit = prefs.edit();
				edit.putBoolean("service_statusbar_hide", true);
				edit.commit();

				// The hide request is sent to MainService only while the service option is on.
				if (!prefs.getBoolean("service_start_pre", false))
					return;

				intent = new Intent(this, MainService.class);
				intent.setAction("com.lansator.litesub.controller.MainService.hide_statusbar_icon");

			} else {

				Preference statusbar_icon_change = (Preference) findPreference("statusbar_icon_change");
				statusbar_icon_change.setEnabled(true);

				edit = prefs.edit();
				edit.putBoolean("service_statusbar_hide", false);
				edit.commit();

				if (!prefs.getBoolean("service_start_pre", false))
					return;

				intent = new Intent(this, MainService.class);
				intent.setAction("com.lansator.litesub.controller.MainService.show_statusbar_icon");

			}

			// Both branches reach this point with an action naming the wanted icon state, unless
			// an early return above skipped it.
			startService(intent);
		} else if (key.equals("force_always_statusbar_shown")) {
			CheckBoxPreference force_always_status_bar_shown = (CheckBoxPreference) findPreference("force_always_statusbar_shown");

			boolean always_shown = prefs.getBoolean(key, false);
			// Syncs the checkbox with the stored value before MainService is asked to show the
			// bar.
			force_always_status_bar_shown.setChecked(always_shown);

			// 表示ロジックに入れる
			Intent intent;
			intent = new Intent(context, MainService.class);
			intent.setAction("show");

			try {
				// Blocks the UI thread for 500 ms before the show request is sent.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			startService(intent);

		} else if (key.equals("change_to_english")) {

		} else if (key.equals("disconnect_analystics")) {
			boolean res = prefs.getBoolean(key, false);

			SharedPreferences.Editor edit2;
			// The stored agreement is always the inverse of the checkbox, and onResume reads it
			// back to set the box.
			if (res) {
				edit2 = prefs.edit();
				edit2.putBoolean("agreed_analystics", false);
			} else {
				edit2 = prefs.edit();
				edit2.putBoolean("agreed_analystics", true);
			}
			edit2.commit();

		} else if (key.equals("remove_ad")) {
			// Only switching on is handled: after the toast,
			// start_settings_page_at_service_restart is committed and the screen closes.
			if (prefs.getBoolean(key, false)) {
				Toast.makeText(this, R.string.remove_ad_activated,
						Toast.LENGTH_LONG).show();
				Editor edit2 = prefs.edit();
				edit2.putBoolean("start_settings_page_at_service_restart", true);
				edit2.commit();
				finish();
			}
		}
	}

	/**
	 * Shows a dialog whose title holds the app name and version and whose body is a WebView with
	 * the about page for the locale. Only an exact match with Locale.JAPAN gets the _jp page;
	 * every other locale gets the _en page. The activity is held through a weak reference, and
	 * each use calls get(), so this relies on the activity still being alive when the preference
	 * is clicked.
	 */
	private static class AboutClickListener implements OnPreferenceClickListener {

		private WeakReference<Activity> activityRef = null;

		AboutClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference arg0) {
			WebView view = new WebView(activityRef.get());

			Locale current = Locale.getDefault();
			if (current.equals(Locale.JAPAN)) {

				view.loadUrl("file:///android_asset/about_this_app_jp.html");
			} else {
				view.loadUrl("file:///android_asset/about_this_app_en.html");
			}

			// An SSL error on the page asks the user what to do: yes proceeds, while no or the
			// back key cancels the load.
			view.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedSslError(WebView view,
						final SslErrorHandler handler, SslError error) {
					// ユーザの選択肢に基づいて、以下のメソッドの呼び分ける（アラート表示のテンプレ）。

					final AlertDialog.Builder builder = new AlertDialog.Builder(
							activityRef.get());
					// ダイアログの設定
					builder.setMessage("Is it OK to open this page?"); // 本文
					builder.setPositiveButton("yes", // ボタンに表示する文言
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 続行処理を実行
									handler.proceed();
								}
							});
					builder.setNegativeButton("no", // ボタンに表示する文言
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// キャンセル処理を実行
									handler.cancel();
								}
							});
					// キャンセル時（戻るキー押下）のリスナを登録
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							// Only the release of the back key is handled, so the press and the
							// release are not both acted on.
							if ((event.getAction() == KeyEvent.ACTION_UP)
									&& (keyCode == KeyEvent.KEYCODE_BACK)) {
								// ダイアログを消して、処理は終了しておく。
								handler.cancel();
								dialog.dismiss();
								return true;
							} else {
								return false;
							}
						}
					});

					// ダイアログオブジェクトを生成して画面に表示
					final AlertDialog dialog = builder.create();
					dialog.show();
				}
			});

			// The package's own info is looked up for its versionName, which goes into the dialog
			// title after the app name.
			Activity activity = activityRef.get();
			PackageManager pm = activity.getPackageManager();
			PackageInfo pi = null;
			try {
				pi = pm.getPackageInfo(activity.getPackageName(),
						PackageManager.GET_META_DATA);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			String version = pi.versionName;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					activityRef.get());
			builder.setTitle(activityRef.get().getString(R.string.app_name_main)+"\n"+"ver."+version);
			builder.setView(view);
			builder.setPositiveButton(activityRef.get().getString(R.string.ok),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setCancelable(true);
			builder.create().show();

			return true;
		}
	}

	/**
	 * Builds the same WebView dialog as the about entry, with the intent info page for the locale
	 * and a fixed title taken from resources.
	 */
	private static class IntentInfoClickListener implements
			OnPreferenceClickListener {

		private WeakReference<Activity> activityRef = null;

		IntentInfoClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference arg0) {
			WebView view = new WebView(activityRef.get());

			Locale current = Locale.getDefault();
			if (current.equals(Locale.JAPAN)) {

				view.loadUrl("file:///android_asset/intent_info_jp.html");
			} else {
				view.loadUrl("file:///android_asset/intent_info_en.html");
			}

			view.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedSslError(WebView view,
						final SslErrorHandler handler, SslError error) {
					// ユーザの選択肢に基づいて、以下のメソッドの呼び分ける（アラート表示のテンプレ）。

					final AlertDialog.Builder builder = new AlertDialog.Builder(
							activityRef.get());
					// ダイアログの設定
					builder.setMessage("Is it OK to open this page?"); // 本文
					builder.setPositiveButton("yes", // ボタンに表示する文言
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 続行処理を実行
									handler.proceed();
								}
							});
					builder.setNegativeButton("no", // ボタンに表示する文言
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// キャンセル処理を実行
									handler.cancel();
								}
							});
					// キャンセル時（戻るキー押下）のリスナを登録
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if ((event.getAction() == KeyEvent.ACTION_UP)
									&& (keyCode == KeyEvent.KEYCODE_BACK)) {
								// ダイアログを消して、処理は終了しておく。
								handler.cancel();
								dialog.dismiss();
								return true;
							} else {
								return false;
							}
						}
					});

					// ダイアログオブジェクトを生成して画面に表示
					final AlertDialog dialog = builder.create();
					dialog.show();
				}
			});

			Activity activity = activityRef.get();
			PackageManager pm = activity.getPackageManager();
			PackageInfo pi = null;
			try {
				pi = pm.getPackageInfo(activity.getPackageName(),
						PackageManager.GET_META_DATA);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			String version = pi.versionName;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					activityRef.get());
			builder.setTitle(activityRef.get().getString(R.string.intent_info_title));
			builder.setView(view);
			builder.setPositiveButton(activityRef.get().getString(R.string.ok),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setCancelable(true);
			builder.create().show();

			return true;
		}
	}

	/**
	 * Reads the raw license text into memory, turns its web URLs into clickable links, and shows
	 * it in an inflated layout inside a dialog. ByteArrayOutputStream.toString decodes with the
	 * platform default charset. An IOException while reading is printed, and whatever was read up
	 * to that point is shown.
	 */
	private static class UsedLicenseClickListener implements
			OnPreferenceClickListener {

		private WeakReference<Activity> activityRef = null;

		UsedLicenseClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference arg0) {
			InputStream inputStream = activityRef.get().getResources()
					.openRawResource(R.raw.used_lisence);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				int ch;
				// Copies one byte at a time, and the stream is closed only when the whole read
				// succeeds.
				while ((ch = inputStream.read()) != -1) {
					out.write(ch);
				}
				inputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			LayoutInflater factory = LayoutInflater.from(activityRef.get());
			final View contentView = factory.inflate(R.layout.used_lisence,
					null);
			TextView terms = (TextView) contentView
					.findViewById(R.id.used_lisence);
			if (out != null) {
				SpannableString spanText = new SpannableString(out.toString());
				Linkify.addLinks(spanText, Linkify.WEB_URLS);
				terms.setText(spanText);
				terms.setMovementMethod(LinkMovementMethod.getInstance());
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(
					activityRef.get());
			builder.setTitle(R.string.used_license_title);
			builder.setView(contentView);
			builder.setPositiveButton(activityRef.get().getString(R.string.ok),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.setCancelable(true);
			builder.create().show();
			return true;
		}

	}

	/**
	 * Shows the terms and conditions for the locale in a dialog; its static setTermsText can fill
	 * any TextView and is reachable from the rest of the package.
	 */
	static class TermsClickListener implements
			OnPreferenceClickListener {

		private WeakReference<Activity> activityRef = null;

		TermsClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		/** Reads the terms for the current locale into the view, with clickable links. */
		static void setTermsText(Activity activity, TextView terms) {
			Locale current = Locale.getDefault();

			InputStream inputStream;
			if (current.equals(Locale.JAPAN)) {
				inputStream = activity.getResources()
						.openRawResource(R.raw.terms_and_conditions_jp);
			} else {
				inputStream = activity.getResources()
						.openRawResource(R.raw.terms_and_conditions_en);
			}

			BufferedReader reader = null;
			try {
				// The raw files are decoded as MS932; if that charset is unsupported, the reader
				// stays null and the view gets empty text.
				reader = new BufferedReader(new InputStreamReader(inputStream,
						"MS932"));
			} catch (UnsupportedEncodingException e1) {

				e1.printStackTrace();
			}

			StringBuilder text = new StringBuilder();

			String line;
			if (reader != null) {
				try {
					// Each line gets its newline back, since readLine strips it.
					while ((line = reader.readLine()) != null) {
						text.append(line);
						text.append("\n");
					}
					inputStream.close();
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			SpannableString spanText = new SpannableString(text.toString());
			Linkify.addLinks(spanText, Linkify.WEB_URLS);
			terms.setText(spanText);
			terms.setMovementMethod(LinkMovementMethod.getInstance());
		}

		/**
		 * Inflates the terms layout, fills its text view through setTermsText, and shows it with
		 * an OK button that only closes the dialog.
		 */
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			LayoutInflater factory = LayoutInflater.from(activityRef.get());
			final View contentView = factory.inflate(R.layout.terms_and_conditions,
					null);
			TextView terms = (TextView) contentView
					.findViewById(R.id.textview_terms_and_conditions);
			setTermsText(activityRef.get(), terms);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					activityRef.get());
			builder.setTitle(R.string.terms_and_conditions_title);
			builder.setView(contentView);
			builder.setPositiveButton(activityRef.get().getString(R.string.ok),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.setCancelable(true);
			builder.create().show();
			return true;
		}

	}

	private static class TutorialClickListener implements
			OnPreferenceClickListener {

		private WeakReference<Activity> activityRef = null;

		TutorialClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference arg0) {
			TutorialDialog.createTutorialDialog(activityRef.get(), true)
					.show();
			return true;
		}

	}

	/**
	 * Opens the purchase screen, bringing an existing instance to the front instead of stacking
	 * another.
	 */
	private static class PurchaseClickListener implements
			OnPreferenceClickListener {

		private WeakReference<Activity> activityRef = null;

		PurchaseClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference arg0) {

			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(activityRef.get(), PurchaseActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activityRef.get().startActivity(intent);

			return true;
		}

	}

	/**
	 * Asks before uninstalling, with Yes, Cancel and a neutral button that composes a feedback
	 * mail. Yes tells MainService about the uninstall, removes this app's device administrator
	 * component, waits one second on the UI thread, then opens the system uninstall screen for
	 * this package and finishes the activity. setCancelable(false) keeps the dialog from being
	 * dismissed by the back key.
	 */
	private static class UninstallClickListener implements
			OnPreferenceClickListener {

		private WeakReference<Activity> activityRef = null;

		UninstallClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference arg0) {

			final AlertDialog alertDialog = new AlertDialog.Builder(
					activityRef.get())
					.setMessage(R.string.settings_uninstall_question)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// PositiveButton表示、その処理
									dialog.cancel();
									Intent intent = new Intent(
											activityRef.get(),
											MainService.class);
									intent.setAction("uninstall_notification");
									activityRef.get().startService(intent);

									// アプリのデバイス管理特権を外す
									DevicePolicyManager mDPM = (DevicePolicyManager) activityRef
											.get()
											.getSystemService(
													Context.DEVICE_POLICY_SERVICE);
									ComponentName cn = new ComponentName(
											activityRef.get(),
											MyDeviceReceiver.class);
									// An active device administrator cannot be uninstalled, so the
									// admin component is removed before the delete intent is sent.
									mDPM.removeActiveAdmin(cn);
									Toast.makeText(
											activityRef.get(),
											R.string.settings_uninstall_dv_admin_unregistered,
											Toast.LENGTH_LONG).show();

									try {
										// Blocks for one second between removing the administrator
										// and opening the uninstall screen.
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									// アプリのアンインストールを発行
									Uri packageUri = Uri.fromParts("package",
											activityRef.get().getPackageName(),
											null);
									Intent uninstallIntent = new Intent(
											Intent.ACTION_DELETE, packageUri);

									activityRef.get().startActivity(
											uninstallIntent);
									activityRef.get().finish();
								}

							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// NegativeButton表示、その処理
									dialog.cancel();

								}

							})
					.setNeutralButton(R.string.uninstall_reason_send,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									// ACTION_SENDTO with a mailto URI targets mail apps; the data
									// is then replaced with the feedback address, and a subject
									// and body are filled in.
									Intent i = new Intent(
											Intent.ACTION_SENDTO,
											Uri.parse("mailto:"));
									i.setData(Uri
											.parse("mailto:feedback@mail.example"));
									i.putExtra(
											android.content.Intent.EXTRA_SUBJECT,
											"[SubLauncherLite] Uninstall Reason");
									i.putExtra(
											android.content.Intent.EXTRA_TEXT,
											activityRef.get()
													.getString(
															R.string.uninstall_reason_mail));
									activityRef.get().startActivity(i);

								}

							}).create();
			alertDialog.show();
			// button3 is the neutral button, and it can be found only once the dialog has been
			// shown, so its text size is changed after show().
			Button btn = (Button) alertDialog
					.findViewById(android.R.id.button3);
			btn.setTextSize(10);
			return true;
		}

	}

	/**
	 * Opens the quick settings screen without the firstInstall extra that the first-enable path
	 * passes.
	 */
	private static class QuickSettingsClickListener implements
			OnPreferenceClickListener {

		private WeakReference<Activity> activityRef = null;

		QuickSettingsClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference arg0) {

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(activityRef.get(), QuickSettingsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activityRef.get().startActivity(intent);

			return true;
		}

	}

	/**
	 * Builds the intent for the icon change dialog activity from the application context, but
	 * starts it through the referenced activity.
	 */
	private static class StatusbarIconClickListener implements
			OnPreferenceClickListener {

		private WeakReference<Activity> activityRef = null;

		StatusbarIconClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference arg0) {

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(activityRef.get().getApplicationContext(),
					StatusbarIconChangeDialogActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activityRef.get().startActivity(intent);
			return true;
		}

	}
}
