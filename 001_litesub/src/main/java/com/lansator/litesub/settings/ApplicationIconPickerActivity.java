/*
 * Shows a full-screen grid of launchable apps and returns the icon the user taps as an image
 * content URI. Names, icons and launch intents are cached in AppListDatabase: LoadAppsTask
 * rebuilds that table from the package manager in the background, and loadItems reads it back into
 * items, which AppIconAdapter draws through scaleIcon. onResume picks a rebuild or a direct read
 * from a preference flag the task sets when done. A tap writes the icon to a private PNG,
 * registers it in MediaStore and returns its URI; onPause frees the icons and finishes.
 */
package com.lansator.litesub.settings;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansator.litesub.R;
import com.lansator.litesub.sidelauncher.AppListDatabase;
import com.lansator.litesub.sidelauncher.cropimage.CropImageUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ApplicationIconPickerActivity 
		extends Activity 
		implements AdapterView.OnItemClickListener{
	private Context context;
	/**
	 * The same private file name is used for every pick, so each saved icon overwrites the
	 * previous one.
	 */
	private static final String MY_TEMP_FILE_NAME = "sidelauncher_floating_icon_app_icon_temp_filename.png";
	private ArrayList<AppItem> items;
	private GridView gridView;
	/**
	 * Static, so one helper is shared by every instance and by LoadAppsTask; it is created lazily
	 * and opened and closed around each use.
	 */
	static AppListDatabase appDatabase;
	/**
	 * True only between onResume and onPause; onAppsLoaded checks it so a task finishing after the
	 * picker has paused leaves the grid alone.
	 */
	private boolean isActive = false;
	private ProgressDialog progressDialog = null;

	DisplayMetrics displayMetrics;
	/**
	 * Target icon box in pixels, set in onCreate to 1.85 times the platform app icon size and used
	 * by scaleIcon and the column count.
	 */
	private int iconWidth;
	private int iconHeight;

	// スケールしたアイコンを取得
	private Drawable scaleIcon( Drawable icon )
	{
		int w = iconWidth;
		int h = iconHeight;

		Drawable ret = icon;
		if( ret == null )
			return null;

		int iw = ret.getIntrinsicWidth();
		int ih = ret.getIntrinsicHeight();

		if( (w <= 0) || (h <= 0) ){
			return ret;
		}
		// Fits the icon inside the w by h box keeping its aspect ratio: with a 100 by 100 box and
		// a 200 by 100 icon, rate is 2.0, so h becomes 50 and w stays 100; square icons fill the
		// box. A box with a non-positive side returns the drawable unchanged.
		float rate = (float)iw/(float)ih;
		if( iw > ih ){
			h = (int)(w/rate);
		}
		else if( iw < ih ){
			w = (int)(h*rate);
		}

		//　Drawable→Bitmapへ変換
		Bitmap bitmap = null;
		// Non-opaque icons need an alpha channel, so only fully opaque ones get the smaller
		// RGB_565 format.
		Bitmap.Config config = 
				(ret.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		try{
			bitmap = Bitmap.createBitmap(w, h, config);
		}
		catch(OutOfMemoryError e){
			// After one OutOfMemoryError the allocation is retried once after a collection; if
			// that fails too, bitmap stays null and the unscaled drawable is returned.
			System.gc();
			try{
				bitmap = Bitmap.createBitmap(w, h, config);
			} catch(OutOfMemoryError ie){}
		}
		if( bitmap != null ){
			Canvas canvas = new Canvas(bitmap);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
			// The bounds are saved and restored around drawing so the drawable passed in keeps its
			// original bounds.
			Rect oldBounds = new Rect();
			oldBounds.set(ret.getBounds());
			ret.setBounds(0, 0, w, h);
			ret.draw(canvas);
			ret.setBounds(oldBounds);
			// The caller gets a new BitmapDrawable wrapping the rendered copy, not the drawable
			// passed in.
			ret = new BitmapDrawable(bitmap);
		}

		return ret;
	}

	/**
	 * アイテムを全削除する
	 */
	private void clearItems(){
		// Recycles every bitmap held by a BitmapDrawable icon, walking from the last item down,
		// then empties and drops the list; getCount then reports 0 until loadItems builds a new
		// list.
		if( items != null ){
			int num = items.size();
			while(num > 0){
				num--;
				AppItem item = items.get(num);
				if( item != null ){
					if( item.icon != null ){
						if( item.icon instanceof BitmapDrawable ){
							Bitmap bmp = ((BitmapDrawable)item.icon).getBitmap();
							if( bmp != null ){
								bmp.recycle();
							}
						}
					}
				}
			}
			items.clear();
			items = null;
		}
	}

	private static void setLayoutSize(View view, int width, int height) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		view.setLayoutParams(params);
	}

	/**
	 * One grid entry: label and icon for display, plus the launch intent parsed from the database,
	 * which is null for the fixed first entry or when parsing fails.
	 */
	public class AppItem{
		public CharSequence label;
		public Drawable icon;
		public Intent intent;
	}

	//---------------------------------------------------------------------
	// リストデータを格納します
	//---------------------------------------------------------------------
	private void loadItems() {
		int num;
		Cursor cursor;

		if( appDatabase == null ){
			appDatabase = new AppListDatabase(getApplicationContext());
		}
		appDatabase.open();
		clearItems();
		items = null;

		// Builds a fresh list: a fixed first entry from a bundled image with no intent, then one
		// entry per cursor row in query order.
		items = new ArrayList<>();

		// "Dan-pei"アイテムの追加
		{
			AppItem item = new AppItem();
			item.label = "Dan-pei";
			item.intent = null;
			Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.ic_danpei);
			BitmapDrawable drawable = new BitmapDrawable(bm);
			if( drawable != null ) drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());
			item.icon = drawable;
			items.add(item);
		}

		//データベースから構築
		cursor = appDatabase.queryApps();
		try {
			if (cursor != null && cursor.moveToFirst()) {
				num = cursor.getCount();
				for (int i = 0; i < num; i++) {
					String tempName = cursor.getString(cursor.getColumnIndex("app_name"));
					String tempIntent = cursor.getString(cursor.getColumnIndex("intent"));

					BitmapDrawable tempDrawable = null;
					{
						// A missing blob or a decode that runs out of memory leaves the icon null;
						// such entries show no image and a tap on them returns no result.
						byte[] iconByte = cursor.getBlob(cursor.getColumnIndex("icon"));
						if( iconByte != null ){
							Bitmap tempBitmap = null;
							BitmapFactory.Options options = new BitmapFactory.Options();
							try{
								tempBitmap = BitmapFactory.decodeByteArray(iconByte, 0, iconByte.length, options);
							} catch(OutOfMemoryError e){
							}
							if( tempBitmap != null ){
								tempDrawable = new BitmapDrawable(tempBitmap);
								if( tempDrawable != null )
									tempDrawable.setBounds(0, 0, tempDrawable.getBitmap().getWidth(), tempDrawable.getBitmap().getHeight());
							}
						}
					}
					Intent tempItn = null;
					if( tempIntent != null ){
						try {
							// The stored intent is a URI string; a malformed one is logged and the
							// item keeps a null intent.
							tempItn = Intent.parseUri(tempIntent, 0);
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}

					AppItem item = new AppItem();

					item.label = tempName;
					item.intent = tempItn;
					item.icon = tempDrawable;

					items.add(item);

					cursor.moveToNext();
				}
			}
		} finally {
			if( cursor != null ) cursor.close();
		}
		appDatabase.close();
	}

		
	/**
	 * Compresses source as PNG into a private app file named filename, replacing any earlier file,
	 * then inserts a MediaStore image row whose DATA path points at that file and returns the
	 * row's URI. An open or write failure returns null before any row is inserted.
	 */
	public android.net.Uri saveBitmapToMediaStore(android.content.ContentResolver cr,
			java.lang.String title,
			long datetaken,
			String filename,
			android.graphics.Bitmap source){


		FileOutputStream out = null;
		try {
			out = openFileOutput(filename, Context.MODE_PRIVATE);
			
			if( source != null ) {
				// PNG is lossless, so the quality argument of 75 has no effect.
				source.compress(Bitmap.CompressFormat.PNG, 75, out);
			}
		} catch (FileNotFoundException e) {
			return null;

		} catch (IOException e) {
			return null;
		} finally {
			CropImageUtils.closeSilently(out);
		}


		ContentValues values = new ContentValues(7);
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
		values.put(MediaStore.Images.Media.DATE_TAKEN, datetaken);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.DATA, getFilesDir() + "/" + filename);

		return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setTheme(com.lansator.litesub.R.style.Theme_Transparent);
		super.onCreate(savedInstanceState);
		
		context = this;
		
		ViewGroup decord = new LinearLayout(context);
		// Alpha 190 of 255 gives a dark grey backdrop through which the screen beneath partly
		// shows.
		int trans = Color.argb(190, 31, 31, 31);
		decord.setBackgroundColor(trans);
		((LinearLayout) decord).setOrientation(LinearLayout.VERTICAL);
		setContentView(decord);

		displayMetrics = new DisplayMetrics();

		((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(displayMetrics);

		int screenWidth = displayMetrics.widthPixels; //画面の横幅を取得
		Resources res = this.getResources();
		// For example, a 48 pixel app icon size gives 88 pixels, and a 1080 pixel wide screen then
		// gets 1080 / 88 = 12 columns.
		iconWidth = (int)(res.getDimension(android.R.dimen.app_icon_size)*1.85);
		iconHeight = (int)(res.getDimension(android.R.dimen.app_icon_size)*1.85);
		int numColumns = screenWidth / Math.min(iconWidth, iconHeight);
		gridView = new GridView(context);
		gridView.setNumColumns(numColumns);
		gridView.setVerticalSpacing(30);
		gridView.setHorizontalSpacing(10);
		gridView.setGravity(Gravity.CENTER);
		gridView.setPadding(10, 50, 10, 10);
		gridView.setOnItemClickListener(this);
		setLayoutSize(gridView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		decord.addView(gridView);

        // On API 23 and later, without write-storage permission the picker requests it and closes
        // at once, so it must be opened again after granting.
        if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				shouldShowRequestPermissionRationale(
						Manifest.permission.WRITE_EXTERNAL_STORAGE);

				// Request the permission and close this picker.
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						1);
				super.finish();
				return;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.sidelauncher_applist_update);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		isActive = false;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case 0:
				LoadAppsTask asyncTask = new LoadAppsTask(this);
		        // The argument must be a String array, since doInBackground casts the varargs
		        // array it receives to String[].
		        asyncTask.execute(new String[]{"Param1"});
			break;
		}
		return true;
	}
	
	@Override 
	protected void onPause() { 
		super.onPause();
		// Clearing isActive first makes any running LoadAppsTask skip its grid update when it
		// completes.
		isActive = false;
		if( progressDialog != null ){
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Leaving the foreground always ends the picker: icon bitmaps are recycled and the
		// activity finishes, so a later visit starts again from onCreate.
		clearItems();
        finish();
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// language setting
		if(sp.getBoolean("change_to_english",false)){
		    // Runs only when the change_to_english preference is on: the default locale and the
		    // base context's resources switch to English.
		    Locale locale = Locale.ENGLISH;
		    Locale.setDefault(locale);
		    Configuration config = new Configuration();
		    config.locale = locale;
		    getBaseContext().getResources().updateConfiguration(config,
		    getBaseContext().getResources().getDisplayMetrics());
		}


		boolean flag = false;
		if( !flag ){
			// A rebuild runs only when the update flag is 0, its default before LoadAppsTask first
			// completes; the auto-stop preference forces l to 1 and so skips it. On a first run
			// with neither preference stored, l is 0, flag becomes true and the task starts.
			long l = sp.getLong("sidelauncher_applist_db_update_flag",0);

				l = sp.getBoolean("sidelauncher_applist_db_update_auto_stop",false)?1:l;
				if( l == 0 ) flag = true;
		}

		if( flag ){
			LoadAppsTask asyncTask = new LoadAppsTask(this);
			asyncTask.execute(new String[]{"Param1"});
		} else {
			loadItems();
			gridView.setAdapter(new AppIconAdapter(this));
		}
	}

	/**
	 * Raw AsyncTask whose params, progress and result are reached by casts: a String array in, an
	 * Integer array for progress and a Long out. It rebuilds the whole app table inside one
	 * database transaction.
	 */
	public class LoadAppsTask extends AsyncTask {
		Context context;
		final String tag = "MyAsyncTask";
		
		public LoadAppsTask(Context context){
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// Stored in the outer field so onPause and onAppsLoaded can dismiss it; the user
			// cannot cancel it.
			progressDialog = new ProgressDialog(ApplicationIconPickerActivity.this.context);
			progressDialog.setTitle("Please wait");
			progressDialog.setMessage("Updating info...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.show();
		}

		@Override
		protected Long doInBackground(Object... params){
			return loadAppsInBackground((String[])params);
		}

		/**
		 * Runs on the worker thread: queries every activity in the launcher category, sorted by
		 * display label, and writes one row per activity with its label, icon bitmap and explicit
		 * launch intent.
		 */
		protected Long loadAppsInBackground(String...args) {
			String tempName;
			String tempIntent;

			int num;
			PackageManager pm = getPackageManager();
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> launchables = pm.queryIntentActivities(mainIntent, 0);
			Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));
			PackageManager pkm = ApplicationIconPickerActivity.this.context.getPackageManager();

			if( (launchables == null) ){
				return 123L;
			}
			if( appDatabase == null ){
				appDatabase = new AppListDatabase(getApplicationContext());
			}
			if( appDatabase == null ){
				return 123L;
			}
			appDatabase.open();
			// clearApps runs inside the transaction, so removing the old rows and adding the new
			// ones are committed together by setTransactionSuccessful and endTransaction.
			appDatabase.beginTransaction();

			appDatabase.clearApps();
			num = launchables.size();
			if( progressDialog != null ) progressDialog.setMax(100);
			for (int i = 0; i < num; ++i) {
				ResolveInfo ri = launchables.get(i);
				if(ri != null) {
			        ActivityInfo ai = ri.activityInfo;

					tempName = (   ai == null)   ? null : ai.loadLabel(pkm).toString();
					String pkg = ( ai == null)   ? null : ai.packageName;
					String cls = ( ai == null)   ? null : ai.name;

					Drawable drawable = null;
					if( ai != null ){
						try{
							// On API 26 and later the icon may be an AdaptiveIconDrawable, which
							// is flattened below into one bitmap of background under foreground;
							// lookup failures leave drawable null.
							if ((Build.VERSION.SDK_INT >= 26) && (pkg != null)){
								try {
									drawable = pkm.getActivityIcon(new ComponentName(pkg, cls));
								} catch (PackageManager.NameNotFoundException e) {
								} catch (NullPointerException e) {
								}
								// アダプティブアイコンを背景と前景を重ねたビットマップに変換
								try {
									if (drawable instanceof AdaptiveIconDrawable) {
										Drawable[] drawables = new Drawable[2];
										drawables[0] = ((AdaptiveIconDrawable) drawable).getBackground();
										drawables[1] = ((AdaptiveIconDrawable) drawable).getForeground();
										LayerDrawable dr = new LayerDrawable(drawables);
										Bitmap bm = Bitmap.createBitmap(dr.getIntrinsicWidth(), dr.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
										Canvas canvas = new Canvas(bm);
										dr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
										dr.draw(canvas);
										Bitmap converted = CropImageUtils.transformBitmap(bm);
										bm.recycle();
										drawable = new BitmapDrawable(ApplicationIconPickerActivity.this.context.getResources(), converted);
									}
								} catch (NullPointerException e) {
								} catch (OutOfMemoryError e) {
								}
							} else {
								if( ai != null ) {
									drawable = ai.loadIcon(pkm);
								}
							}
						} catch (OutOfMemoryError e){
						}
					}
					// Only BitmapDrawable icons are kept; any other kind, or a failed lookup,
					// falls back to the bundled ic_launcher_application image below.
					BitmapDrawable tempIcon = (drawable instanceof BitmapDrawable) ? (BitmapDrawable)drawable : null;
					if( ai == null ) tempIcon = null;

					tempIntent = Intent.ACTION_MAIN;
					{
						Intent intent;
						intent = new Intent(tempIntent);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.setClassName(pkg, cls);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

						Bitmap bmp = (tempIcon == null )? BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher_application)
								:tempIcon.getBitmap();
						if( bmp != null ){
							// Bitmaps above 40000 pixels are resized to exactly 200 by 200: a 256
							// by 256 icon (65536 pixels) shrinks, while a 200 by 200 one stays as
							// it is.
							if( bmp.getWidth()*bmp.getHeight() > 40000 ){
								bmp = Bitmap.createScaledBitmap(bmp, 200, 200, true);
							}
						}

						appDatabase.insertApp(tempName, bmp, intent);
					}
				}

				// Reports 100*i/num percent: with 20 apps, i = 5 gives 25 and the last entry gives
				// 95.
				publishProgress(new Integer[]{ 100*i/num });
			}
			SharedPreferences sp = 
					PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext());
			SharedPreferences.Editor editor = sp.edit();
			// Setting the flag to 1 makes later onResume calls read the table directly instead of
			// rebuilding it.
			editor.putLong("sidelauncher_applist_db_update_flag",1);
			editor.commit();

			appDatabase.setTransactionSuccessful();
			appDatabase.endTransaction();

			appDatabase.close();
			return 123L;
        }

        @Override
        protected void onPostExecute(Object obj) {
            onAppsLoaded((Long)obj);
        }


        @Override
        protected void onProgressUpdate(Object... progress) {
            onLoadProgress((Integer[])progress);
        }

		protected void onAppsLoaded(Long result) {
			// Only a resumed picker refreshes; a paused one has already been finished by onPause,
			// so its result is dropped.
			if( isActive ){
				if( progressDialog != null ){
					progressDialog.dismiss();
					progressDialog = null;
				}
				loadItems();
				gridView.setAdapter(new AppIconAdapter(getApplicationContext()));
				gridView.invalidateViews();
			}
		}

		protected void onLoadProgress(Integer...args) {
			if( progressDialog != null ) progressDialog.setProgress(args[0]);
		}

		@Override
		protected void onCancelled() {
		}
		
	}


	/**
	 * Serves items to the grid and reads the outer list on every call, so a new list from
	 * loadItems appears once an adapter is set again.
	 */
	public class AppIconAdapter extends BaseAdapter{
		private final LayoutInflater inflater;
		private Context context;

		public AppIconAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}

		@Override
		public int getCount() {
        	if( items != null )
            	return items.size();
            else
            	return 0;
		}

		@Override
		public Object getItem(int position) {
            if (items != null) {
                return items.get(position);
            }
            else
            	return null;
	    }

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	            
			// New rows are inflated once and keep their views in a ViewHolder tag, which recycled
			// rows reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.add_list_itemview, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.add_list_text);
	            holder.icon = (ImageView) convertView.findViewById(R.id.add_list_imageview);
	            convertView.setTag(holder);
	            
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	    
	        // icon
	        // アイコン画像の幅と、その画像をどの程度表示させるかを指定
	        int displayWidth = (int)(50 * displayMetrics.scaledDensity);
	        // The image is capped at 50 scaled pixels square, for example 150 pixels at a
	        // scaledDensity of 3, and stretched with FIT_XY.
	        holder.icon.setAdjustViewBounds(true);
	        holder.icon.setMaxWidth(displayWidth);
	        holder.icon.setMaxHeight(displayWidth);
	        holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
	        if( items != null ){
		        holder.title.setText( ((AppItem) getItem(position)).label );
		        // scaleIcon renders a new bitmap on each bind, so scrolling creates fresh copies
		        // instead of reusing the item's icon.
		        holder.icon.setImageDrawable( scaleIcon( ((AppItem) getItem(position)).icon ) );
	        }
	
	        return convertView;
		}
		
	}

	static class ViewHolder{
		  TextView  title;
		  ImageView icon;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		AppItem item = (AppItem) parent.getItemAtPosition(position);

		// Only items whose icon is a BitmapDrawable produce a result; for any other tap, or when
		// saving fails, no result is set and the picker just closes.
		if( position < items.size() ){
			AppItem itm = items.get(position);

			if (itm != null) {
				if (itm.icon != null) {
					if (itm.icon instanceof BitmapDrawable) {
						Bitmap bmp = ((BitmapDrawable) itm.icon).getBitmap();
						Bundle bundle = new Bundle();
						ContentResolver cr = getContentResolver();
						try {
							Uri uri = saveBitmapToMediaStore(cr, "", 0, MY_TEMP_FILE_NAME, bmp);

							if (uri != null) {
								Intent intent = new Intent();
								intent.setData(uri);
								setResult(Activity.RESULT_OK, intent);
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}

		finish();
	}
}
