package com.lansator.litesub.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdView;
import com.lansator.litesub.R;
import com.lansator.litesub.sidelauncher.AppPackageDatabase;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class SettingsTabSideLauncherActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	AppPackageDatabase appDatabase;
	Context context;
	private ProgressDialog progressDialog;
	private boolean isAdShown;
	private AdView adView;

	private static class FloatingIconImageClickListener implements Preference.OnPreferenceClickListener{
		/**
		 * Holds the activity only weakly, so the listener does not keep it alive.
		 */
		private WeakReference<SettingsTabSideLauncherActivity> activityRef;

		FloatingIconImageClickListener(SettingsTabSideLauncherActivity activity){
			activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
		}
		@Override
		public boolean onPreferenceClick(final Preference preference) {

			// Only this key is acted on. The click is reported as handled in every case.
			if(preference.getKey().equals("sidelauncher_view_floating_icon_image_change")){
				activityRef.get().showIconPickerDialog(501);
			}

			return true;
		}
	}

	private static class BlackFilterOffTimerClickListener implements Preference.OnPreferenceClickListener{
		private WeakReference<Activity> activityRef;

		BlackFilterOffTimerClickListener(Activity activity){
			activityRef = new WeakReference<Activity>(activity);
		}
		@SuppressLint("NewApi")
		@Override
		public boolean onPreferenceClick(final Preference preference) {


			AlertDialog dialog = new AlertDialog.Builder(activityRef.get()).create();
			dialog.setTitle(R.string.sidelauncher_blackfilter_offtimer_title);

			LayoutInflater factory = (LayoutInflater)activityRef.get().getSystemService(LAYOUT_INFLATER_SERVICE);
			View customView = factory.inflate(R.layout.black_filter_offtimer, null);

			final TextView startView = (TextView)customView.findViewById(R.id.textViewStartTime);
			final TextView endView = (TextView)customView.findViewById(R.id.textViewEndTime);
			final LinearLayout timeSettings = (LinearLayout)customView.findViewById(R.id.layoutTimesettings);

			final CheckBox box = (CheckBox)customView.findViewById(R.id.checkBoxOfftimer);
			// Uses the default shared preferences of the application context, the same store read
			// by the other listeners in this class.
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityRef.get().getApplicationContext());

			// The start and end times are dimmed to 0.3 alpha and made unclickable while the off
			// timer is disabled.
			if(prefs.getBoolean("black_filter_offtimer_enabled", false)){
				box.setChecked(true);
				timeSettings.setAlpha(1f);
				startView.setClickable(true);
				endView.setClickable(true);
			}else{
				box.setChecked(false);
				timeSettings.setAlpha(0.3f);
				startView.setClickable(false);
				endView.setClickable(false);
			}

			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// commit writes synchronously, so the value is stored before the summary
						// below reads the times back.
						SharedPreferences.Editor editor = prefs.edit();
				        editor.putBoolean("black_filter_offtimer_enabled",true);
				        editor.commit();

						timeSettings.setAlpha(1f);
						startView.setClickable(true);
						endView.setClickable(true);

						Preference preference = ((PreferenceActivity)activityRef.get()).findPreference("sidelauncher_blackfilter_offtimer");

						// Both times default to 0 (midnight) when never set.
						int on = prefs.getInt("black_filter_offtimer_starttime", 0);
						int off = prefs.getInt("black_filter_offtimer_endtime", 0);

						String plist1 = TimeFormatUtil.formatMinutes(on);
						String plist2 = TimeFormatUtil.formatMinutes(off);

						preference.setSummary(activityRef.get().getString(R.string.on)+"  "+plist1+"-"+plist2);


					} else {

						SharedPreferences.Editor editor = prefs.edit();
				        editor.putBoolean("black_filter_offtimer_enabled",false);
				        editor.commit();

						timeSettings.setAlpha(0.3f);
						startView.setClickable(false);
						endView.setClickable(false);

						Preference preference = ((PreferenceActivity)activityRef.get()).findPreference("sidelauncher_blackfilter_offtimer");
						preference.setSummary(activityRef.get().getString(R.string.off));

					}
				}
			});

			int starttime = prefs.getInt("black_filter_offtimer_starttime", 0);
			int endtime = prefs.getInt("black_filter_offtimer_endtime", 0);

			String plist1 = TimeFormatUtil.formatMinutes(starttime);
			String plist2 = TimeFormatUtil.formatMinutes(endtime);

			startView.setText(plist1);
			endView.setText(plist2);

			startView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// times are stored as minutes since midnight
					int time = prefs.getInt("black_filter_offtimer_starttime", 0);
					// Minutes since midnight split into hours and minutes, e.g. 615 gives 10 and
					// 15 (10:15).
					int hh = time/60;
					int mm = time%60;

					TimePickerDialog timePickerDialog =new TimePickerDialog(activityRef.get()
							, new TimePickerDialog.OnTimeSetListener() {
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

									SharedPreferences.Editor editor = prefs.edit();
									// Stored back as minutes since midnight, e.g. 22:30 gives
									// 1350. The 24-hour picker keeps this within 0 to 1439.
									int mmm = hourOfDay*60+minute;
								    editor.putInt("black_filter_offtimer_starttime",mmm);
								    editor.commit();
									String p = TimeFormatUtil.formatMinutes(mmm);
									startView.setText(p);

									Preference preference = ((PreferenceActivity)activityRef.get()).findPreference("sidelauncher_blackfilter_offtimer");

									int time = prefs.getInt("black_filter_offtimer_endtime", 0);

									String plist2 = TimeFormatUtil.formatMinutes(time);

									// The new start time comes first in the summary, followed by
									// the stored end time.
									preference.setSummary(activityRef.get().getString(R.string.on)+"  "+p+"->"+plist2);


								}
							}
							,hh, mm,true);
					timePickerDialog.show();




				}
			});


			endView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					int time = prefs.getInt("black_filter_offtimer_endtime", 0);
					int hh = time/60;
					int mm = time%60;

					TimePickerDialog timePickerDialog =new TimePickerDialog(activityRef.get()
							, new TimePickerDialog.OnTimeSetListener() {
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

									SharedPreferences.Editor editor = prefs.edit();
									int mmm = hourOfDay*60+minute;
								    editor.putInt("black_filter_offtimer_endtime",mmm);
								    editor.commit();
									String p = TimeFormatUtil.formatMinutes(mmm);
									endView.setText(p);


									Preference preference = ((PreferenceActivity)activityRef.get()).findPreference("sidelauncher_blackfilter_offtimer");

									int time = prefs.getInt("black_filter_offtimer_starttime", 0);

									String plist2 = TimeFormatUtil.formatMinutes(time);

									// The stored start time comes first in the summary, followed
									// by the new end time.
									preference.setSummary(activityRef.get().getString(R.string.on)+"  "+plist2+"->"+p);
								}
							}
							,hh, mm,true);
					timePickerDialog.show();
				}
			});


			dialog.setView(customView);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, activityRef.get().getString(R.string.sidelauncher_app_current_tasks_close), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog.show();


			return true;
		}
	}

	class CheckBoxItemView extends LinearLayout {
		private CheckBox checkBox;

		public CheckBoxItemView(Context context) {
			super(context);

			LayoutInflater inflater = (LayoutInflater)context.getSystemService
					(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.checkbox_icon_text_item, this, false);

			checkBox = (CheckBox)view.findViewById(R.id.checkBox1);
			view.setOnClickListener(new View.OnClickListener() {
				// Tapping anywhere on the row toggles the checkbox, which fires its change
				// listener.
				public void onClick(View v) {
					checkBox.setChecked(!checkBox.isChecked());
				}
			});

			addView(view);
		}
	}

	static class ViewHolder {
		TextView nameView;
		ImageView iconView;
		CheckBox checkBox;
	}

	public class AppItem {
		public CharSequence label;
		public Drawable icon;
		public String packageName;
	}

	private List<AppItem> appItems2;
	private List<Boolean> checkedStates;
	private final int iconSize;

	public class AppListAdapter2 extends ArrayAdapter<AppItem> {
		public AppListAdapter2(Context context, List<AppItem> appItems) {
			super(context, 0, appItems);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			View view = convertView;

			if (view == null) {
				view = new CheckBoxItemView(context);
				holder = new ViewHolder();
				holder.nameView = (TextView)view.findViewById(R.id.textViewAppName);
				holder.iconView = (ImageView)view.findViewById(R.id.imageView1);
				holder.checkBox = (CheckBox)view.findViewById(R.id.checkBox1);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}

			DisplayMetrics dm = new DisplayMetrics();

			WindowManager windowManager = (WindowManager) SettingsTabSideLauncherActivity.this.getSystemService(WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(dm);

			// 50 scaled pixels, e.g. a scaledDensity of 2.0 gives 100 px for the maximum width and
			// height.
			int size = (int)(50.0F * dm.scaledDensity);

			holder.iconView.setAdjustViewBounds(true);
			holder.iconView.setMaxWidth(size);
			holder.iconView.setMaxHeight(size);
			holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);

			// A row past the end of appItems2 is returned without being rebound.
			if(position < appItems2.size()){

				AppItem item = appItems2.get(position);

				String label = item == null ? null : (String) item.label;
				String packageName = item == null ? null : item.packageName;
				Drawable icon = item.icon;

				BitmapDrawable bd = icon instanceof BitmapDrawable
						? (BitmapDrawable)icon : null;

						bd =  item == null ? null : bd ;

						// Non-bitmap icons, or a null item, fall back to the default launcher
						// icon.
						if(bd == null){
							Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
									R.drawable.ic_launcher_application);
							bd = new BitmapDrawable(bitmap);
						}


						holder.nameView.setText(label);
						holder.iconView.setImageDrawable(resizeIcon(bd, 1.f));

						// The tag is set before the listener and before setChecked, so on a
						// recycled row the listener fires with the new position and writes back
						// checkedStates.get(position), which leaves the list unchanged.
						holder.checkBox.setTag(position);

						holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								int n = (Integer) ((CheckBox)buttonView).getTag();
								checkedStates.set(n, isChecked);
							}
						});

						// checkedStates must be at least as long as appItems2, or this get and the
						// set in the listener go out of range.
						boolean b = checkedStates.get(position);
						holder.checkBox.setChecked(b);
			}

			return view;
		}
	}

	public class AppListLoadTask extends AsyncTask {
		final String tag = "MyAsyncTask";
		int mode=0;
		Activity activity;

		public AppListLoadTask(Activity activity,int mode){
			this.activity=  activity;
			this.mode =  mode;
		}

		@SuppressLint("NewApi")
		protected Long loadAppList(String... params){

			PackageManager packageManager = getPackageManager(); 

			List<ApplicationInfo> applications =
			    packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);

                    // Sorted by display label, so rows go into the database in label order.
                    Collections.sort(applications, new ApplicationInfo.DisplayNameComparator(packageManager));

			PackageManager pm = context.getPackageManager();

			if(applications == null){
				return (long) 123;
			}

			if(appDatabase == null){
				appDatabase = new AppPackageDatabase(getApplicationContext());
			}

			if(appDatabase != null){

				// The table is rebuilt inside one transaction. Rows removed by deleteAll are only
				// kept gone if setTransactionSuccessful is reached after the loop.
				appDatabase.open();
				appDatabase.beginTransaction();
				appDatabase.deleteAll();

				int size = applications.size();

				for(int i = 0; i < size; i++){
					ApplicationInfo ri = applications.get(i);

					if(ri == null){
					}else{

						Intent intent = packageManager.getLaunchIntentForPackage(ri.packageName);

      						// Apps with no launch intent are skipped but still advance the
      						// progress bar, so it reaches the same percentage either way.
      						if(intent != null){

	        				}else{

    							// Percentage of apps processed, e.g. i = 50 of size = 200 gives
    							// 25. It matches the dialog maximum of 100.
    							int p = (i * 100) / size;
							  publishProgress(new Integer[]{p});

			      			continue;

	      				}


						String s1 = ri == null ? null : packageManager.getApplicationLabel(ri).toString();
						String label = s1;
						String packageName = ri == null ? null : ri.packageName;
						Drawable icon = null;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageName != null) {
							try {
								icon = pm.getApplicationIcon(packageName);

								// flatten adaptive icons into a plain bitmap
								if (icon instanceof AdaptiveIconDrawable) {
									Drawable backgroundDr =
											((AdaptiveIconDrawable) icon).getBackground();
									Drawable foregroundDr =
											((AdaptiveIconDrawable) icon).getForeground();

									Drawable[] drr = new Drawable[2];
									drr[0] =  backgroundDr;  
									drr[1] =  foregroundDr;    

									LayerDrawable layerD = new LayerDrawable(drr);


									Bitmap bitmap = Bitmap.createBitmap(layerD.getIntrinsicWidth(), layerD
											.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
									Canvas canvas = new Canvas(bitmap);
									layerD.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
									layerD.draw(canvas);

									icon = new BitmapDrawable(context.getResources(), bitmap);
								}
							} catch (PackageManager.NameNotFoundException e) {
							} catch (NullPointerException e) {
							}

						} else {
							icon = ri == null ? null : ri.loadIcon(pm);
						}

						// Only BitmapDrawable icons are kept. Anything else becomes null and is
						// replaced by the default launcher icon.
						icon = icon instanceof BitmapDrawable
								? (BitmapDrawable)icon : null;

						icon =  ri == null ? null : icon ;


						Bitmap iconbmp = icon == null ? null : ((BitmapDrawable) icon).getBitmap(); 

						if(icon == null){
							iconbmp = BitmapFactory.decodeResource(getResources(),
									R.drawable.ic_launcher_application);
						}

						if(iconbmp != null){
							int w = iconbmp.getWidth();
							int h = iconbmp.getHeight();
							// Compares pixel area. 192x192 (36864) is kept, while 256x256 (65536)
							// is scaled to exactly 200x200, even if it was not square.
							if(w * h > 200  * 200){
								iconbmp = Bitmap.createScaledBitmap(iconbmp, 200,200,  true);
							}
						}

						appDatabase.insertPackage(label, iconbmp, packageName);
					}
					int p = (i * 100) / size;
					publishProgress(new Integer[]{p});
				}

				SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor e = pref.edit();
				// Marks the stored app list as refreshed. It is written before the transaction is
				// marked successful.
				e.putLong("sidelauncher_blacklist_applist_db_update_flag", 1);
				e.commit();

				appDatabase.setTransactionSuccessful();
				appDatabase.endTransaction();
				appDatabase.close();

			}

			// The same value is returned on every path. onLoadFinished does not read it.
			return (long) 123;
		}

		protected void onLoadFinished(final Long result){

			// The progress dialog is dismissed and the blacklist dialog shown only when isAdShown
			// is true.
			if(isAdShown){

				if (progressDialog != null) { 
					progressDialog.dismiss();
					progressDialog = null;
				}

				// Mode 1 opens the blacklist dialog in mode 1. Every other mode value opens it in
				// mode 0.
				switch(mode){
				case 1:

					showBlacklistDialog(activity,1);

					break;
				default :

					showBlacklistDialog(activity,0);

				}
			}
		}

		@Override
		@SuppressLint("NewApi")
		protected Object doInBackground(Object[] params) {

			return loadAppList((String[])params);

		}
		@Override
		protected void onCancelled(){
		}
		@Override protected void onPostExecute(Object result){

			onLoadFinished((Long)result);

		}
		@Override protected void onPreExecute() {

			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle("Please wait");
			progressDialog.setMessage("Updating info...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The dialog cannot be cancelled, so it stays up until onLoadFinished dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.show();

		}

		@Override protected void onProgressUpdate(Object[] result)
		{
			updateProgress((Integer[])result);
		}

		protected void updateProgress(Integer... values) {
			// progressDialog is nulled once dismissed. Late progress updates are then ignored.
			if(progressDialog!=  null){
				progressDialog.setProgress((Integer) values[0]);
			}

		}
	}


	/**
	 * Opens the app list check in mode 0.
	 */
	private class ActivityIndexZeroClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsTabSideLauncherActivity> activityRef;

		ActivityIndexZeroClickListener(SettingsTabSideLauncherActivity activity){
			activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
		}

		@Override
		public boolean onPreferenceClick(final Preference preference) {

			checkAppListUpdate(activityRef.get(),0);

			return true;
		}
	}

	/**
	 * Opens the app list check in mode 1.
	 */
	private class ActivityIndexOneClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsTabSideLauncherActivity> activityRef;

		ActivityIndexOneClickListener(SettingsTabSideLauncherActivity activity){
			activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
		}

		@Override
		public boolean onPreferenceClick(final Preference preference) {

			checkAppListUpdate(activityRef.get(),1);


			return true;
		}
	}
}
