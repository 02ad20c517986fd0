package com.lansator.litesub.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lansator.litesub.R;
import com.lansator.litesub.sidelauncher.AppListDatabase;
import com.lansator.litesub.sidelauncher.cropimage.CropImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ApplicationExtractImagePickerActivity extends Activity implements AdapterView.OnItemClickListener{

	private Context context;
	private Button returnButton;
	private GridView iconGrid;
	private ArrayList<Drawable> iconDrawables;
	private ArrayList<AppInfo> appList;
	private int iconWidth, iconHeight;
	DisplayMetrics displayMetrics;
	private boolean iconsLoaded=false;
	private boolean isActive=false;

	private ProgressDialog progressDialog=null;
	private LinearLayout contentLayout;

	static AppListDatabase appDatabase;


	/**
	 * Grid adapter over iconDrawables. It reads the activity's list on every call, so replacing or
	 * clearing that list changes what the grid shows; a null list yields zero items.
	 */
	public class IconGridAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private Context context;

		public IconGridAdapter(Context c) {
			context = c;
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if(iconDrawables!=null){
				return iconDrawables.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if(iconDrawables!=null){
				return iconDrawables.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			IconViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.add_list_imageview, parent, false);
				holder = new IconViewHolder();

				holder.imageView = (ImageView)convertView.findViewById(R.id.add_list_imageview);

				convertView.setTag(holder);
			} else {
				holder = (IconViewHolder) convertView.getTag();
			}


			// Caps each cell at 50 scaled pixels; with a scaledDensity of 2.0 this gives 100 px.
			int baseSize=(int)(50 * displayMetrics.scaledDensity);
			holder.imageView.setAdjustViewBounds(true);
			holder.imageView.setMaxWidth(baseSize);
			holder.imageView.setMaxHeight(baseSize);
			holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			if(iconDrawables!=null){
				// Each bind renders a fresh scaled copy, so the stored drawable itself is never
				// resized.
				holder.imageView.setImageDrawable(scaleDrawable(iconDrawables.get(position)));
			}


			return convertView;
		}

	}
	static class IconViewHolder {
		ImageView imageView;
	}

	public class AppInfo {
		public CharSequence label;
		public Intent intent;
		public Drawable icon;
	}

	public class AppEntry{
		private Drawable icon;
		private String label;
		public AppEntry(Drawable icon, String label){
			this.icon = icon;
			this.label = label;
		}

		public String getLabel(){
			return label;
		}
	}

	/**
	 * Row adapter for the picker dialog. The icon comes from appList by the same position, which
	 * works only because createPickerDialog builds the entries in appList order, one per element.
	 */
	public class AppEntryAdapter extends ArrayAdapter<AppEntry> {
		private int layoutResId;
		private List<AppEntry> entries;
		private LayoutInflater inflater;
		public AppEntryAdapter(Context context, int layoutResourceId, List<AppEntry> objects) {
			super(context, layoutResourceId, objects);
			layoutResId = layoutResourceId;
			entries = objects;
			this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// エントリを取得
			AppEntry entry = entries.get(position);
			// Viewの再利用
			if(view == null){
				view = inflater.inflate(layoutResId, null);
			}

			ImageView icon_view = (ImageView)view.findViewWithTag("icon");
			if(appList!=null){
				AppInfo appInfo=appList.get(position);
				if(appInfo!=null){
					icon_view.setImageDrawable(scaleDrawable(appInfo.icon));
				}
			}

			TextView label_view = (TextView)view.findViewWithTag("text");
			if(entry != null){
				label_view.setText(entry.getLabel());
			}

			return view;
		}
	}

	private Dialog createPickerDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.sidelauncher_image_cropping_extract_appimage_picker));


		// One entry per appList element, in the same order, so that a row position is also an
		// index into appList.
		List<AppEntry> appItemsList = new ArrayList<AppEntry>();

		if(appList!=null){
			for(int i=0; i<appList.size(); i++){
				appItemsList.add(new AppEntry(appList.get(i).icon, appList.get(i).label.toString()));
			}
		}

		AppEntryAdapter adapter=new AppEntryAdapter(this, R.layout.add_list_itemview_horizontal, appItemsList);


		ListView appListView = new ListView(getApplicationContext());

		// Before API 11 the list is given an explicit white background and a transparent cache
		// hint.
		if(Build.VERSION.SDK_INT < 11){
			appListView.setBackgroundColor(Color.WHITE);
			appListView.setCacheColorHint(0);
		}

		appListView.setAdapter(adapter);

		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * リスト選択イベント
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Loading the icons for the chosen app runs in the background; the picker is
				// dismissed when it finishes.
				if(appList!=null && position<appList.size()){
					new LoadIconsTask(context).execute(new Integer[]{position});
				}
			}
		});

		// Leaving the picker by Cancel or by a back press ends the activity, because nothing else
		// is shown.
		builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setCancelable(true);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog){
				dialog.dismiss();
				finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setView(appListView);

		return dialog;
	}


	//キャッシュからアプリ一覧ロード
	private void loadAppList(){

		if(appDatabase==null){
			appDatabase=new AppListDatabase(getApplicationContext());
		}

		appDatabase.open();

		// The old icon bitmaps are recycled before the list is replaced, and the picker built
		// from the old list is dropped so that showDialog builds it again.
		clearAppList();
		removeDialog(0);
		appList=null;
		appList = new ArrayList<AppInfo>();

		Cursor cursor=appDatabase.queryApps();

		int appNameColId = 0;
		int iconColId = 0;
		int componentColId = 0;

		BitmapDrawable icon;
		Intent intent;
		String appName;
		String intentString;

		try{
			if(cursor!=null && cursor.moveToFirst()){
				appNameColId = cursor.getColumnIndex("app_name");
				iconColId = cursor.getColumnIndex("icon");
				componentColId = cursor.getColumnIndex("intent");

				int count=cursor.getCount();
				for(int i=0; i<count; i++){
					appName=cursor.getString(appNameColId);

					intentString=cursor.getString(componentColId);

					byte[] iconArray=cursor.getBlob(iconColId);

					Bitmap bitmap;
					if(iconArray!=null){
						BitmapFactory.Options options=new BitmapFactory.Options();
						try{
							bitmap=BitmapFactory.decodeByteArray(iconArray, 0, iconArray.length, options);
						}catch(OutOfMemoryError e){
							System.gc();
							bitmap=null;
						}

						if(bitmap!=null){
							icon=new BitmapDrawable(bitmap);
							if(icon!=null){
								icon.setBounds(0, 0, icon.getBitmap().getWidth(), icon.getBitmap().getHeight());
							}
						}else{
							icon=null;
						}
					}else{
						icon=null;
					}

					if(intentString!=null){
						try {
							intent=Intent.parseUri(intentString, 0);
						} catch (URISyntaxException e) {
							e.printStackTrace();
							intent=null;
						}
					}else{
						intent=null;
					}


					AppInfo app = new AppInfo();
					app.label = appName;
					app.intent = intent;
					app.icon = icon;

					if(appList!=null){
						appList.add(app);
					}

					cursor.moveToNext();

				}
			}
		}finally{
			if(cursor!=null) cursor.close();
		}

		appDatabase.close();


		new AddIconPackTask(ApplicationExtractImagePickerActivity.this).execute(new String[]{"Param1"});

	}

	/**
	 * Side ratio that brings w*h down to the pixel budget. For 1000x1000 against 250*250:
	 * 1,000,000/62,500 = 16, and sqrt gives 4.
	 */
	private int estimateSampleSize(BitmapFactory.Options options, int screensize){
		int w = options.outWidth;
		int h = options.outHeight;
		double rate = (double)w * h / screensize;
		return (int)Math.ceil(Math.sqrt(rate));
	}

	/**
	 * Up to 8, rounds up to a power of two (a ratio of 3 becomes 4). Above 8, rounds up to a
	 * multiple of 8: a 3000x3000 image gives 12, then (12+7)/8*8 = 16.
	 */
	public int computeInSampleSize(BitmapFactory.Options options,
			int maxNumOfPixels) {
		int initialSize = estimateSampleSize(options, maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * Replaces iconDrawables with every drawable that can be read from the given package's
	 * resources, plus, for one specific package, the extensionless sticker files under its
	 * external data folder. Those stickers go to the front of the list.
	 */
	private void loadPackageIcons(String packageName){

		clearIconDrawables();
		iconDrawables=null;
		// The scan fills its own list; onPause may clear and drop the field while it runs.
		ArrayList<Drawable> icons=iconDrawables=new ArrayList<Drawable>();

		Drawable drawable=null;
		PackageManager pm=getPackageManager();

		Resources resources=null;

		if(packageName!=null){
			try {
				resources = pm.getResourcesForApplication(packageName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		if(resources!=null){

			final int startResId=2130837504;
			int lastResId=-1;
			int consecutiveErrorCount=0;

			// Scans up to 0xffff consecutive ids starting at startResId.
			for (int resId=startResId+0x0000; resId<startResId+0xffff; resId++){
				drawable=null;
				try{
					drawable=resources.getDrawable(resId);
				}catch(OutOfMemoryError e){
					System.gc();
				}catch(Resources.NotFoundException e){

					// A run counts only unbroken misses. lastResId changes only on a miss, so a
					// found id between two misses restarts the count at zero.
					if((resId-1)==lastResId){
						consecutiveErrorCount++;
					}else{
						consecutiveErrorCount=0;
					}

					// stop scanning after a run of missing resource ids
					if(consecutiveErrorCount>10){
						// Pushing resId to the upper bound ends the loop after the increment, once
						// more than 10 ids in a row are missing.
						resId=startResId+0xffff;
					}

					lastResId=resId;
				}

				if(drawable!=null){

					int srcWidth=drawable.getIntrinsicWidth();
					int srcHeight=drawable.getIntrinsicHeight();

					// Drawables without an intrinsic size cannot be scaled or turned into bitmaps
					// later, so they are skipped.
					if(srcWidth<=0 || srcHeight<=0) continue;

					int desiredWidth=iconWidth;
					int desiredHeight=iconHeight;

					// Same fit-in-box math as scaleDrawable. A drawable is kept only if its scaled
					// size does not truncate to zero; for example, a 1x1000 strip fitted into 129
					// px would have a width of 0.
					float srcAspect=(float)srcWidth / srcHeight;

					//横が長い場合
					if(srcWidth>srcHeight){
						desiredHeight = (int)(desiredWidth/srcAspect);
					}
					//縦が長い場合
					else if(srcHeight>srcWidth){
						desiredWidth = (int)(desiredHeight*srcAspect);
					}

					if(desiredWidth>0 && desiredHeight>0){
						icons.add(drawable);
					}else{
						if(drawable instanceof BitmapDrawable){
							Bitmap bitmap=((BitmapDrawable)drawable).getBitmap();
							if(bitmap!=null){
								bitmap.recycle();
							}
						}
					}
				}
			}
		}

		if(packageName.equals("jp.naver.line.android")){

			File folder=new File(Environment.getExternalStorageDirectory().getPath()+"/Android/data/jp.naver.line.android/stickers");
			if(folder!=null && folder.exists() && folder.listFiles()!=null){

				File[] folders=folder.listFiles();
				for(File file:folders){

					if(file==null || !file.isDirectory()) continue;

					File[] files=file.listFiles();

					for(File file2:files){
						if(file2==null || !file2.isFile()) continue;

						String name2=file2.getName();

						if(name2==null || name2.contains(".")) continue;

						BitmapFactory.Options options=null;
						try{
							options=new BitmapFactory.Options();
							// The first decode reads only the bounds, so the sample size can be
							// chosen before any pixels are allocated.
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(file2.getAbsolutePath(), options);
							if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
								continue;
							}
							// Limits each sticker to roughly 250*250 decoded pixels.
							options.inSampleSize = computeInSampleSize(options, 250*250);
							options.inJustDecodeBounds = false;

							options.inDither = true;
							options.inPreferredConfig = Bitmap.Config.ARGB_8888;

							Bitmap bitmap=null;
							bitmap = BitmapFactory.decodeFile(file2.getAbsolutePath(), options);

							if(bitmap!=null){
								drawable=new BitmapDrawable(bitmap);
							}else{
								continue;
							}

							if(drawable!=null){
								// Stickers are inserted at index 0, so they come before the
								// resource drawables and end up in reverse scan order.
								icons.add(0, drawable);
							}
						}catch(OutOfMemoryError e){
							System.gc();
						}

					}
				}
			}
		}
	}

	/**
	 * Returns a new BitmapDrawable rendered to fit inside iconWidth x iconHeight with the aspect
	 * ratio kept. The original drawable is returned unchanged when any size is unknown, its bitmap
	 * is missing or recycled, or allocation fails. For 200x100 into 129x129: aspect 2.0, height
	 * 129/2 = 64, result 129x64.
	 */
	private Drawable scaleDrawable(Drawable drawable){
		if(drawable==null) return null;

		int desiredWidth=iconWidth;
		int desiredHeight=iconHeight;

		int srcWidth=drawable.getIntrinsicWidth();
		int srcHeight=drawable.getIntrinsicHeight();

		if(!(desiredWidth>0 && desiredHeight>0 && srcWidth>0 && srcHeight>0)) return drawable;

		if(drawable instanceof BitmapDrawable){
			Bitmap bitmap=((BitmapDrawable)drawable).getBitmap();

			if(bitmap==null || (bitmap!=null && bitmap.isRecycled())){
				return drawable;
			}
		}

		float srcAspect=(float)srcWidth / srcHeight;

		//横が長い場合
		if(srcWidth>srcHeight){
			desiredHeight = (int)(desiredWidth/srcAspect);
		}
		//縦が長い場合
		else if(srcHeight>srcWidth){
			desiredWidth = (int)(desiredHeight*srcAspect);
		}


		Bitmap bitmap=null;

		Bitmap.Config config;
		// ARGB_8888 keeps transparency. Opaque sources use RGB_565, which takes half the memory
		// per pixel.
		if (drawable.getOpacity() != PixelFormat.OPAQUE){
			config=Bitmap.Config.ARGB_8888;
		}else{
			config=Bitmap.Config.RGB_565;
		}

		if(desiredWidth>0 && desiredHeight>0){
			try{
				bitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, config);
			}catch(OutOfMemoryError e){
				// After a gc the allocation is retried once. If it still fails, the unscaled
				// drawable is returned.
				System.gc();
				try{
					bitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, config);
				}catch(OutOfMemoryError e2){
				}
			}
		}
		if(bitmap!=null){

			Canvas canvas = new Canvas(bitmap);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));

			Rect rect=new Rect();
			// The original bounds are put back after drawing, because the same drawable stays in
			// iconDrawables and is drawn again on later binds and in the confirm dialog.
			rect.set(drawable.getBounds());
			drawable.setBounds(0, 0, desiredWidth, desiredHeight);
			drawable.draw(canvas);
			drawable.setBounds(rect);
			drawable=new BitmapDrawable(bitmap);
		}

		return drawable;
	}

	private synchronized void clearIconDrawables(){
		if(iconDrawables!=null){
			int size=iconDrawables.size();
			for(int i=0; i<size; i++){
				Drawable drawable=iconDrawables.get(i);
				if(drawable!=null && drawable instanceof BitmapDrawable){
					Bitmap bitmap=((BitmapDrawable)drawable).getBitmap();
					if(bitmap!=null && Build.VERSION.SDK_INT>=12){
						bitmap.isRecycled();
					}
				}
			}
			iconDrawables.clear();
			iconDrawables=null;
		}
	}

	/**
	 * Recycles every cached icon bitmap and drops the list. Nothing may draw an old AppInfo icon
	 * after this. It holds the activity's lock, which the background tasks take around their
	 * reads and writes of appList.
	 */
	private synchronized void clearAppList(){
		if(appList!=null){

			int count=appList.size();
			for(int i=0; i<count; i++){
				AppInfo appInfo=appList.get(i);
				if(appInfo!=null){
					Drawable icon=appInfo.icon;
					if(icon!=null && icon instanceof BitmapDrawable){
						Bitmap bitmap=((BitmapDrawable)icon).getBitmap();
						if(bitmap!=null){
							bitmap.recycle();
						}
					}
				}
			}

			appList.clear();
			appList=null;
		}
	}

	/**
	 * Adds installed non-system packages that have no launcher entry in the cached list yet, then
	 * shows the picker (dialog 0).
	 */
	public class AddIconPackTask extends AsyncTask {

		final String tag = "AddIconPackAsyncTask";
		Context context;

		public AddIconPackTask(Context context) {
			this.context = context;
		}

		protected Long scanInstalledApps(String... params) {
			PackageManager pm=getPackageManager();
			int flags=PackageManager.GET_META_DATA;
			List<ApplicationInfo> apps=pm.getInstalledApplications(flags);

			if(apps==null) return 123L;


			for(ApplicationInfo app:apps){
				if(app==null || app.packageName==null){
					continue;
				}

				boolean isSystemApp=((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
				if(isSystemApp==true) continue;

				//すでにリスト中に存在するか
				boolean contained=false;
				synchronized(ApplicationExtractImagePickerActivity.this){
					if(appList!=null){
						for(int i=0; i<appList.size(); i++){
							Intent intent=appList.get(i).intent;
							// Matching is by package name, so a package with any cached launcher
							// activity counts as present.
							if(intent!=null && intent.getComponent()!=null && app.packageName.equals(intent.getComponent().getPackageName())){
								contained=true;
							}
						}
					}
				}


				if(contained) continue;

				AppInfo appInfo = new AppInfo();
				appInfo.label = app.loadLabel(pm).toString();

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// The class name is a placeholder. Only the component's package name is read
				// later, by LoadIconsTask, to load that package's resources.
				intent.setClassName(app.packageName, "dummy");	//dummy setting

				appInfo.intent = intent;
				appInfo.icon = pm.getApplicationIcon(app);

				synchronized(ApplicationExtractImagePickerActivity.this){
					if(appList!=null){
						appList.add(appInfo);
					}
				}
			}


			return 123L;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return scanInstalledApps((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onAppsScanned((Long) result);
		}

		protected void onScanProgress(Integer... progress) {
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			onScanProgress((Integer[])values);
		}

		protected void onAppsScanned(Long result) {

			// Once the activity has been paused, nothing is shown.
			if(isActive!=true) return;

			if(progressDialog !=null){
				progressDialog.dismiss();
				progressDialog=null;
			}

			showDialog(0);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);

			progressDialog.setMessage("Updating info...");

			progressDialog.setCancelable(false);
			progressDialog.show();	//開始時にprogressDialogを表示する処理が必要
		}

	}

	/**
	 * Loads the icons of the app at the given appList position, shows the grid, and closes the
	 * picker.
	 */
	public class LoadIconsTask extends AsyncTask {

		final String tag = "LoadIconAsyncTask";
		Context context;

		public LoadIconsTask(Context context) {
			this.context = context;
		}

		protected Long loadIconsInBackground(Integer... position) {
			Intent intent = null;
			synchronized(ApplicationExtractImagePickerActivity.this){
				if(appList!=null && appList.get(position[0])!=null){
					intent = appList.get(position[0]).intent;
				}
			}

			if(intent!=null && intent.getComponent()!=null){
				loadPackageIcons(intent.getComponent().getPackageName());
			}
			return 123L;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadIconsInBackground((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onIconsLoaded((Long) result);
		}

		protected void onProgress(Integer... progress) {
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			onProgress((Integer[])values);
		}

		protected void onIconsLoaded(Long result) {

			if(isActive!=true) return;

			if(iconGrid!=null){
				iconGrid.setAdapter(new IconGridAdapter(getApplicationContext()));
				if(contentLayout!=null) contentLayout.setVisibility(View.VISIBLE);
				iconGrid.invalidateViews();
			}
			iconsLoaded=true;
			if(progressDialog !=null){
				progressDialog.dismiss();
				progressDialog=null;
			}

			// Closes the picker dialog that started this load.
			dismissDialog(0);

		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);

			progressDialog.setMessage("Loading icons...");

			progressDialog.setCancelable(false);
			progressDialog.show();	//開始時にprogressDialogを表示する処理が必要
		}

	}



	/**
	 * Rebuilds the cached app database from all launcher activities. The rebuild is one
	 * transaction: every old row is deleted, then each activity is inserted in display-name order.
	 */
	public class LoadAppListTask extends AsyncTask {

		final String tag = "MyAsyncTask";
		Context context;

		public LoadAppListTask(Context context) {
			this.context = context;
		}

		protected Long buildLauncherAppList(String... params) {

			PackageManager packageManager = getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> resolveInfoLists = packageManager.queryIntentActivities(mainIntent, 0);
			Collections.sort(resolveInfoLists, new ResolveInfo.DisplayNameComparator(packageManager));

			PackageManager pm=context.getPackageManager();

			if(resolveInfoLists==null) return 123L;

			if(appDatabase==null){
				appDatabase=new AppListDatabase(getApplicationContext());
			}
			if(appDatabase!=null){

				appDatabase.open();
				appDatabase.beginTransaction();
				appDatabase.clearApps();


				int total=resolveInfoLists.size();
				if(progressDialog !=null){
					progressDialog.setMax(100);
				}


				for (int i = 0; i < total; i++) {
					ResolveInfo ri = resolveInfoLists.get(i);

					if(ri==null){
						publishProgress(new Integer[]{i*100/total});
						continue;
					}

					ActivityInfo ai=ri.activityInfo;

					String label=null;
					Bitmap icon=null;
					String packageName=null;
					String className=null;
					Drawable drawable=null;
					BitmapDrawable bd=null;

					label=(ai==null)?null:ai.loadLabel(pm).toString();
					packageName=(ai==null)?null:ai.packageName;
					className=(ai==null)?null:ai.name;

					try{
						if(ai!=null){
							if(Build.VERSION.SDK_INT>=26 && packageName!=null){
							    try{
							        drawable=pm.getActivityIcon(new ComponentName(packageName, className));
							    }catch(PackageManager.NameNotFoundException | java.lang.NullPointerException e){
							        drawable=null;
							    }
							}else{
							    drawable=ai.loadIcon(pm);
							}

							if(Build.VERSION.SDK_INT>=26){
								// An adaptive icon is not a BitmapDrawable. Its background and
								// foreground are layered into one bitmap here and passed through
								// CropImageUtils.cropBitmap, so it can be stored like any other
								// icon.
								if(drawable!=null && drawable instanceof AdaptiveIconDrawable){
									Drawable d1 = ((AdaptiveIconDrawable)drawable).getBackground();
									Drawable d2 = ((AdaptiveIconDrawable)drawable).getForeground();
									Drawable[] d = {d1, d2};
									LayerDrawable ld = new LayerDrawable(d);
									Bitmap b = Bitmap.createBitmap(ld.getIntrinsicWidth(), ld.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
									Canvas c = new Canvas(b);
									ld.setBounds(0, 0, c.getWidth(), c.getHeight());
									ld.draw(c);
									
									Bitmap bitmap = CropImageUtils.cropBitmap(b);
									b.recycle();

									drawable=new BitmapDrawable(context.getResources(), bitmap);
								}
							}

						}
					}catch(java.lang.NullPointerException e){
					}catch(OutOfMemoryError e){
					}

					if(drawable instanceof BitmapDrawable){
						bd=(BitmapDrawable)drawable;
					}else{
						bd=null;
					}

					if(ai==null){
						bd=null;
					}

					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setClassName(packageName, className);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

					// Rows without a usable bitmap get the app's own default launcher image.
					if(bd==null){
					    icon=BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application);
					}else{
						icon=bd.getBitmap();
					}
					
					// Anything over 40,000 pixels (more than 200x200) is scaled to exactly
					// 200x200, whatever its aspect ratio; for example, 300x150 (45,000) becomes
					// 200x200.
					if (icon != null && icon.getWidth() * icon.getHeight() > 40000 ) {
			            icon = Bitmap.createScaledBitmap(icon, 200, 200, true);                    
					}
					
					appDatabase.insertApp(label, icon, intent);


					publishProgress(new Integer[]{i*100/total});
				}

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editPreferences = prefs.edit();
				// A nonzero flag makes onResume load from this cache next time instead of
				// rebuilding it.
				editPreferences.putLong("sidelauncher_applist_db_update_flag", 1);
				editPreferences.commit();

				appDatabase.setTransactionSuccessful();
				appDatabase.endTransaction();
				appDatabase.close();

			}


			return 123L;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return buildLauncherAppList((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onAppListLoaded((Long) result);
		}

		protected void onIconProgress(Integer... progress) {

			if(progressDialog !=null){
				progressDialog.setProgress(progress[0]);
			}
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			onIconProgress((Integer[])values);
		}

		protected void onAppListLoaded(Long result) {
			if(isActive!=true) return;

			if(progressDialog !=null){
				progressDialog.dismiss();
				progressDialog=null;
			}

			// The cache is read back through the same path onResume uses.
			loadAppList();

		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);

			progressDialog.setTitle("Please wait");
			progressDialog.setMessage("Updating info...");

			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.show();	//開始時にprogressDialogを表示する処理が必要
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//タイトル表示抑制(Must do before add ContentView)
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.context=this;

		setContentView(R.layout.add_list_gridview_button);


		contentLayout =(LinearLayout)findViewById(R.id.layout);
		contentLayout.setBackgroundColor(Color.argb(190, 31, 31, 31));

		displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);

		int windowWidth=displayMetrics.widthPixels;

		Resources res = this.getResources();
		iconWidth = (int) (res.getDimension(android.R.dimen.app_icon_size)  * 1.35);
		iconHeight = (int) (res.getDimension(android.R.dimen.app_icon_size)  * 1.35);
		int iconMinimum=Math.min(iconWidth, iconHeight);

		// Columns are how many enlarged icons fit across the screen; 1080 px / 129 px gives 8.
		int columnCount=windowWidth/iconMinimum;

		iconGrid = (GridView) findViewById(R.id.gridviewIcons);
		iconGrid.setNumColumns(columnCount);
		iconGrid.setVerticalSpacing(30);
		iconGrid.setHorizontalSpacing(10);
		iconGrid.setGravity(Gravity.CENTER);
		iconGrid.setPadding(10, 50, 10, 10);
		iconGrid.setOnItemClickListener(this);

		returnButton = (Button) findViewById(R.id.buttonReturn);
		returnButton.setText(R.string.sidelauncher_applist_return);
		returnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				if(iconsLoaded){
					showDialog(0);
				}
			}
		});


		// The grid stays hidden until icons have been loaded for a chosen app.
		if(contentLayout!=null){
	        contentLayout.setVisibility(View.INVISIBLE);
		}
		
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Without storage permission, the request is made and the activity ends at once. It
            // has to be opened again after the grant.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                shouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // 許可ダイヤログを表示
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                this.finish();
                return;
            }
        }

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog= super.onCreateDialog(id);
		// Dialog 0 is the app picker. While it is up, iconsLoaded is false, so the Return button
		// and back key do not try to reopen it.
		if(id==0){
			iconsLoaded=false;
			dialog = createPickerDialog();
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		menu.add(0, 0, 0, R.string.sidelauncher_applist_update);

		return result;
	}

	@Override
	public void onDestroy() {
		isActive=false;
		super.onDestroy();
	}

	/**
	 * Grid tap. Asks for confirmation; on OK, the icon is saved as a PNG and its content URI is
	 * returned as the result.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if(position>=iconDrawables.size()) return;

		Drawable drawable=iconDrawables.get(position);
		if(drawable==null){
			return;
		}

		LayoutInflater inflater=getLayoutInflater();

		View itemView=inflater.inflate(R.layout.add_list_itemview, null);

		final ImageView imageView = (ImageView)itemView.findViewById(R.id.add_list_imageview);


		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ViewGroup.LayoutParams params=imageView.getLayoutParams();
		params.width=iconWidth;
		params.height=iconHeight;
		imageView.setLayoutParams(params);


		imageView.setImageDrawable(drawable);

		itemView.setPadding(0, 50, 0, 0);
		itemView.setBackgroundColor(Color.BLACK);


		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.sidelauncher_image_cropping_extract_appimage_picker_confirm_question);
		builder.setView(itemView);


		final AlertDialog dialog = builder.create();

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface derDialog, int arg1) {

				imageView.setImageDrawable(null);
				dialog.dismiss();
				progressDialog = new ProgressDialog(context);

				progressDialog.setMessage("Updating info...");
				progressDialog.setCancelable(false);
				progressDialog.show();
				if(contentLayout!=null){
					contentLayout.setVisibility(View.INVISIBLE);
				}

				// Posting the work lets the progress dialog and the hidden layout take effect
				// before the save runs.
				final Handler handler = new Handler();
				handler.post(new Runnable() {
					public void run() {
						Bitmap bitmap=drawableToBitmap(drawable);

						Uri uri=null;
						ContentResolver resolver=getContentResolver();

						try{
							uri = saveTempIcon(resolver, "", 0, "sidelauncher_floating_icon_app_icon_temp_filename.png", bitmap);

							// Only a bitmap created by drawableToBitmap is recycled. A
							// BitmapDrawable's own bitmap is still held by iconDrawables.
							if(!(drawable instanceof BitmapDrawable)){
								bitmap.recycle();
							}

							Intent intent = new Intent();
							intent.setData(uri);

							setResult(Activity.RESULT_OK, intent);

						}catch (Exception e) {
						}

						iconsLoaded=false;
						finish();
					}
				});

			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				imageView.setImageDrawable(null);
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Once icons are shown, back returns to the app picker instead of leaving.
		if(keyCode == KeyEvent.KEYCODE_BACK && iconsLoaded){
			showDialog(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case 0:
			new LoadAppListTask(this).execute(new String[]{"Param1"});
			break;
		default:
			break;
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive=false;

		if(progressDialog !=null){
			progressDialog.dismiss();
			progressDialog=null;
		}

		clearAppList();

		clearIconDrawables();

		finish();

		System.gc();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The icon grid is hidden whenever the picker is shown.
		if(contentLayout!=null){
			contentLayout.setVisibility(View.INVISIBLE);
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive=true;

		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		boolean change_to_english=prefs.getBoolean("change_to_english", false);
		if(change_to_english){
			Locale locale=Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration configuration = new Configuration();
			configuration.locale=locale;
			getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
		}

		//アプリ一覧自動更新
		long lastDate=prefs.getLong("sidelauncher_applist_db_update_flag", 0);
		boolean autoUpdateStop=prefs.getBoolean("sidelauncher_applist_db_update_auto_stop", false);
		if(autoUpdateStop) lastDate=1;	//自動更新OFF
		if(lastDate==0){
			new LoadAppListTask(this).execute(new String[]{"Param1"});
		}else{
			loadAppList();
		}
	}

	public Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable)drawable).getBitmap();
		}

		// Assumes a positive intrinsic size. Items from the resource scan were already checked for
		// this.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;

	}

	/**
	 * Writes the bitmap to a private file and registers it in MediaStore with a path pointing at
	 * that file. Returns null if the file cannot be opened or written.
	 */
	public Uri saveTempIcon(ContentResolver contentResolver,
			String title, long date, String fileName, Bitmap bitmap) {

		// Save the bitmap to the internal storage.
		FileOutputStream firstOutput=null;
		try {
			firstOutput = openFileOutput(fileName, MODE_PRIVATE);
			if (bitmap != null) {
				// PNG is lossless, so the quality value of 75 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 75, firstOutput);
			}
		} catch (FileNotFoundException ex) {
			return null;
		} catch (IOException ex) {
			return null;
		} finally {
			CropImageUtils.closeSilently(firstOutput);
		}

		ContentValues values = new ContentValues(7);
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		values.put(MediaStore.Images.Media.DATE_TAKEN, date);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.DATA, getFilesDir()+"/"+fileName);

		return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

}
