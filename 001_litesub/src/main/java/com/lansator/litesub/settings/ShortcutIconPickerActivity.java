/*
 * Shows a grid of shortcut icons and returns the chosen one as an image URI. The grid holds one
 * icon per activity that answers the CREATE_SHORTCUT action, followed by one per row stored in
 * ShortcutDatabase. onResume starts LoadIconTask, which runs loadItems on a background thread;
 * updateUi then installs an ItemAdapter on the UI thread. A tap saves the icon as a PNG, registers
 * it with MediaStore and finishes with that URI; a long press on a stored row offers to delete it.
 * The items list and the resumed and loading flags are shared between the task, the adapter, the
 * click handlers and onPause, which always finishes the activity.
 */
package com.lansator.litesub.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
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
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansator.litesub.R;
import com.lansator.litesub.sidelauncher.cropimage.CropImageUtils;
import com.lansator.litesub.sidelauncher.ShortcutDatabase;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The grid registers this activity as both its click and long-click listener.
 */
public class ShortcutIconPickerActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private GridView gridView;
	/**
	 * Set in onCreate to 1.85 times the system app icon size; both are the same value and form the
	 * target box for every icon scale.
	 */
	private int iconWidth, iconHeight;
	private Context context;
	/**
	 * Filled by loadItems on the background thread and read by the adapter and click handlers
	 * through list positions; releaseItems sets it to null.
	 */
	private ArrayList<ShortcutItem> items;
	/**
	 * True from onResume until onPause or onDestroy; updateUi checks it to decide whether to show
	 * the results or drop them.
	 */
	private boolean resumed = false;
	private ProgressDialog progressDialog = null;
	/**
	 * onItemLongClick returns false, so a click can still follow a long press; this flag makes
	 * onItemClick ignore it while the delete dialog is open.
	 */
	private boolean longClickPending = false;
	/**
	 * True from onPreExecute until updateUi; while it is set, onPause leaves the list for updateUi
	 * to release.
	 */
	private boolean loading = false;
	
	DisplayMetrics displayMetrics;

	/**
	 * Fits the drawable into the iconWidth by iconHeight box and keeps its aspect ratio. For
	 * example, a 200x100 source in a 96x96 box gives ratio 2.0 and height 96/2 = 48, so the result
	 * is 96x48; a square source fills the whole box. A null input returns null. If the box is not
	 * positive, or both allocations fail, the drawable comes back unchanged.
	 */
	private Drawable scaleIcon(Drawable drawable) {

		int width = iconWidth;
		int height = iconHeight;
		if (drawable == null) {
			return null;
		}
                
		int sourceWidth = drawable.getIntrinsicWidth();
		int sourceHeight = drawable.getIntrinsicHeight();

		if (width > 0 && height > 0) {
			float ratio = (float) sourceWidth
					/ sourceHeight;
			if (sourceWidth > sourceHeight) {
				height = (int) (width / ratio);
			} else if (sourceHeight > sourceWidth) {
				width = (int) (height * ratio);
			}
			// Opaque sources use RGB_565 to halve memory; any transparency needs ARGB_8888 to keep
			// alpha.
			Bitmap.Config config = (drawable.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888
					: Bitmap.Config.RGB_565;
			Bitmap b = null;
			try {
				b = Bitmap.createBitmap(width, height, config);
			} catch (OutOfMemoryError e) {
				System.gc();
				try {
					b = Bitmap.createBitmap(width, height, config);
				} catch (OutOfMemoryError e2) {

				}
			}
			if (b != null) {
				Canvas canvas = new Canvas(b);
				canvas.setDrawFilter(new PaintFlagsDrawFilter(
						Paint.DITHER_FLAG, 0));
				Rect r = new Rect();
				// The caller's bounds are saved and restored, so drawing at the target size leaves
				// the original drawable's bounds unchanged.
				r.set(drawable.getBounds());
				drawable.setBounds(0, 0, width, height);
				drawable.draw(canvas);
				drawable.setBounds(r);
				drawable = new BitmapDrawable(b);
			}

		}

		return drawable;

	}
	
	/**
	 * Recycles the bitmap behind every BitmapDrawable icon and then drops the list, so the
	 * adapter's count falls to 0. Items with null icons are skipped. Recycled bitmaps can no
	 * longer be drawn, so this runs only when the grid will not bind these items again.
	 */
	private void releaseItems() {
		if (items != null) {
			int size = items.size();
			for (int i = 0; i < size; i++) {
				ShortcutItem item = items.get(i);
				if (item != null) {
					Drawable icon = item.icon;
					if (icon != null && (icon instanceof BitmapDrawable)) {
						Bitmap b = ((BitmapDrawable) icon).getBitmap();
						if (b != null) {
							b.recycle();
						}
					}
				}
			}
			items.clear();
			items = null;

		}
	}

	/**
	 * Caches the two child views on each recycled grid cell, so getView skips findViewById on
	 * reuse.
	 */
	static class ViewHolder {
		TextView label;
		ImageView icon;
	}

	private static void setViewSize(View v, int w, int h) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		v.setLayoutParams(lp);
	}
	
	/**
	 * Static and created once with the application context, so every instance of this activity
	 * shares it; loadItems opens and closes it around each load.
	 */
	static ShortcutDatabase shortcutDb;
	
	/**
	 * Rebuilds items from scratch on the background thread: CREATE_SHORTCUT activities first, then
	 * database rows. Click handlers map a grid position straight to this list, so the order must
	 * match what the adapter shows.
	 */
	private void loadItems() {
		if (shortcutDb == null) {
			shortcutDb = new ShortcutDatabase(getApplicationContext());
		}
		shortcutDb.open();			

		releaseItems();
		items = null;
		items = new ArrayList<ShortcutItem>();
		Drawable drawable;
		
		PackageManager packageManager = getPackageManager();
		Intent shortcutIntent = new Intent("android.intent.action.CREATE_SHORTCUT");
		List<ResolveInfo> shorcutApps =packageManager.queryIntentActivities(
				shortcutIntent, 0);
		BitmapDrawable bmpd;
		
		if (shorcutApps != null) {
			for (ResolveInfo app : shorcutApps) { 
					ActivityInfo _activityInfo = app.activityInfo;
					String _label = null;
					String _packageName = null;
					if (_activityInfo != null) {
						_label = _activityInfo.loadLabel(packageManager).toString();
						_packageName = _activityInfo.packageName;
					}
					drawable = null;
					// From API 26, the whole application icon is used. An adaptive icon is
					// flattened by drawing its background and then its foreground into a bitmap of
					// its intrinsic size. That bitmap goes through
					// CropImageUtils.processIconBitmap and is recycled once the result is
					// returned.
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && _packageName != null) {
						// Only API 26 or higher
						try {
							drawable = packageManager.getApplicationIcon(_packageName);
							if (drawable instanceof AdaptiveIconDrawable) { 
								Drawable[] layers = new Drawable[2];
								layers[0] = ((AdaptiveIconDrawable) drawable).getBackground();
								layers[1] = ((AdaptiveIconDrawable) drawable).getForeground();
								LayerDrawable ld = new LayerDrawable(layers);
								
								Bitmap b = Bitmap.createBitmap(ld.getIntrinsicWidth(), ld.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(b);
								ld.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
								ld.draw(canvas);
								
	                        	Bitmap processedBitmap = CropImageUtils.processIconBitmap(b);
	                        	b.recycle();
								
								drawable = new BitmapDrawable(context.getResources(), processedBitmap);
								
							}
						} 
						catch (NameNotFoundException e) {
						} 
						catch (NullPointerException e) {

						} catch (OutOfMemoryError e) {
						}
					} else if (_activityInfo != null) {
						try {
							drawable = _activityInfo.loadIcon(packageManager);
						} catch (OutOfMemoryError e) {
						}
					} 

					bmpd = null;

					// A null, vector or leftover adaptive drawable falls back to the bundled
					// ic_launcher_shortcut bitmap, so every app entry has a bitmap icon.
					if (drawable instanceof BitmapDrawable) {
						bmpd = (BitmapDrawable) drawable;
					}
					if (bmpd == null) {
						Bitmap _bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_shortcut);
						bmpd = new BitmapDrawable(_bitmap);
					}
					if (bmpd != null) {
						int sourceWidth = bmpd.getIntrinsicWidth();
						int sourceHeight = bmpd.getIntrinsicHeight();
						int width = iconWidth;
						int height = iconHeight;
						// Uses the same aspect fit as scaleIcon but without an out-of-memory
						// retry; getView scales these icons again through scaleIcon on each bind.
						if (iconWidth > 0 && iconHeight > 0) {
							float ratio = (float) sourceWidth
									/ sourceHeight;
							if (sourceWidth > sourceHeight) {
								height = (int) (width / ratio);
							} else if (sourceHeight > sourceWidth) {
								width = (int) (height * ratio);
							}
							Bitmap.Config config = (bmpd.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888
									: Bitmap.Config.RGB_565;
							Bitmap b = Bitmap.createBitmap(width, height,
									config);
							Canvas canvas = new Canvas(b);
							canvas.setDrawFilter(new PaintFlagsDrawFilter(
									Paint.DITHER_FLAG, 0));
							Rect r = new Rect();
							r.set(bmpd.getBounds());
							bmpd.setBounds(0, 0, width, height);
							bmpd.draw(canvas);
							bmpd.setBounds(r);
							bmpd = new BitmapDrawable(b);
						}
						ShortcutItem itemToAdd = new ShortcutItem();
						itemToAdd.label = _label;
						itemToAdd.icon =  bmpd;
						itemToAdd.fromDatabase = false;
						items.add(itemToAdd);
					}
			}

		}
		 
		
		// Each row supplies the _id, app_name, intent and icon columns; a row whose blob is null
		// or cannot be decoded is still added, with a null icon.
		Cursor cursor = shortcutDb.queryAll();
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// The loop runs getCount times and advances with moveToNext at the end of each
					// pass, starting from the row moveToFirst selected.
					int dbSize = cursor.getCount();
					String name; 
					for (int i = 0; i < dbSize; i++) {
												
						int _id = cursor.getInt(cursor.getColumnIndex("_id"));
						name = cursor.getString(cursor.getColumnIndex("app_name"));
						String uri = cursor.getString(cursor.getColumnIndex("intent"));
						
						
						Bitmap iconBitmap =  null;
						byte[] buf;
					   	buf = cursor.getBlob(cursor.getColumnIndex("icon"));
						bmpd = null;
						if (buf != null) {
								BitmapFactory.Options options = new BitmapFactory.Options();
								try {
									
									iconBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length, options);

	
								} catch (OutOfMemoryError e) {
								}
								
								if (iconBitmap != null) {		
									bmpd = new BitmapDrawable(iconBitmap);
									if (bmpd != null) {
										// The bounds match the decoded bitmap's pixel size.
										bmpd.setBounds(0, 0,
												(int) (bmpd.getBitmap()
														.getWidth()),
												(int) (bmpd.getBitmap()
														.getHeight()));
									}
								}	  
						}
						
						try {
							if (uri != null) {
								Intent.parseUri(uri, 0);
							}
						} catch (URISyntaxException e) {

							e.printStackTrace();
						}
						
						ShortcutItem itemToAdd = new ShortcutItem();
						itemToAdd.label = name;
						itemToAdd.icon = bmpd;
						itemToAdd.fromDatabase = true;
						itemToAdd.dbId = _id;
						items.add(itemToAdd);
						
						cursor.moveToNext();
					}
				}
			}
		} finally {
			// The finally block closes the cursor even if reading a row throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		shortcutDb.close();

	}	

	/**
	 * App entries keep dbId -1 and fromDatabase false. onItemLongClick acts only on entries where
	 * both show a database row.
	 */
	public class ShortcutItem {
		public CharSequence label;
		public BitmapDrawable icon;
		public int dbId=-1;
		public boolean fromDatabase=false;

	}

	/**
	 * Reads the outer activity's items directly, so a new adapter is needed after each load. When
	 * items is null, the count is 0.
	 */
	public class ItemAdapter extends BaseAdapter {

		private Context context;
		private final LayoutInflater inflater;

		public ItemAdapter(Context _context) {
			this.context = _context;
			inflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);					
		}

		@Override
		public int getCount() {
			if (items != null) {
				return items.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			if (items != null) {
				return items.get(position);
			} else {
				return null;
			}
		}

		/**
		 * The row position doubles as the id, matching the index-based lookups in the click
		 * handlers.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.add_list_itemview,
						parent, false);

				holder = new ViewHolder();
				holder.label = (TextView) convertView
						.findViewById(R.id.add_list_text);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.add_list_imageview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Caps icon views at 50 scaled pixels; with a scaledDensity of 3.0 that is 150 px.
			int size = (int) (50 * displayMetrics.scaledDensity);

			holder.icon.setAdjustViewBounds(true);
			holder.icon.setMaxWidth(size);
			holder.icon.setMaxHeight(size);
			holder.icon.setScaleType(ScaleType.FIT_XY);

			if (items != null) {
				holder.label.setText(items.get(position).label);
				// The label is set but hidden, so the grid shows icons only.
				holder.label.setVisibility(View.GONE);
				holder.icon
						.setImageDrawable(scaleIcon(items.get(position).icon));
			}
			return convertView;
		}

	}

	/**
	 * A raw AsyncTask: doInBackground forwards to loadInBackground and onPostExecute forwards to
	 * updateUi, so loading runs off the UI thread and the list is shown on it.
	 */
	public class LoadIconTask extends AsyncTask {

		final String tag = "LoadIconAsyncTask";
		Context context;

		// constructor
		public LoadIconTask(Context context) {
			this.context = context;
		}

		protected void handleProgress(Integer... values) {

		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before loading starts. The modal, non-cancelable dialog blocks
			// input until updateUi or onPause dismisses it.
			loading = true;
			progressDialog=new ProgressDialog(context);
			progressDialog.setMessage("Loading icons...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			this.handleProgress((Integer[])values);
			
		}

		protected Long loadInBackground(Integer... params) {
			loadItems();

			return (long) 123;
		}

		protected void updateUi(Long result) {
			// If the activity paused while loading, onPause has already dismissed the dialog and
			// finished, so the UI is left alone and the list is released here.
			loading = false;
			if (resumed) {
				if (gridView != null) {
					// A fresh adapter binds the newly built list; invalidateViews forces the
					// visible cells to rebind.
					gridView.setAdapter(new ItemAdapter(getApplicationContext()));
					gridView.invalidateViews();
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} else {
				releaseItems();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return this.loadInBackground((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			updateUi((Long) result);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies when the window is created.
		super.setTheme(R.style.Theme_Transparent);
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		context = this;

		// Specify the layout
		
		LinearLayout ll = new LinearLayout(context);
		// Alpha 190 of 255 gives a see-through dark backdrop behind the grid.
		ll.setBackgroundColor(Color.argb(190, 31, 31, 31));
		
		ll.setOrientation(LinearLayout.VERTICAL);
		setContentView(ll);
		
		displayMetrics = new DisplayMetrics();
		((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		int defaultWidth = displayMetrics.widthPixels;

		Resources r = getResources();
		
		// For example, a 48dp icon size at density 2.0 is 96 px, and 96 x 1.85 = 177.6, truncated
		// to 177.
		iconWidth = (int) (r.getDimension(android.R.dimen.app_icon_size)*1.85);
		iconHeight = (int) (r.getDimension(android.R.dimen.app_icon_size)*1.85);

		// Columns are the screen width divided by the smaller icon side; for example 1080 / 177 =
		// 6. Padding and spacing are not subtracted.
		int numColumns = defaultWidth / (iconWidth > iconHeight ? iconHeight : iconWidth);
		gridView = new GridView(context);
		gridView.setNumColumns(numColumns);
		gridView.setVerticalSpacing(30);
		gridView.setHorizontalSpacing(10);
		gridView.setGravity(Gravity.CENTER);
		gridView.setPadding(10, 50, 10, 10);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		setViewSize(gridView, LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		ll.addView(gridView);
		
		//Check Android6 permission
		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(this.getApplicationContext() , Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        		finish();
			}
		}
		
		
	}

	@Override
	public void onDestroy() {
		resumed = false;
		super.onDestroy();
	}

	/**
	 * Writes the bitmap as a PNG to an app-private file named randomId, then inserts a MediaStore
	 * row whose _data points to that file. It returns the new content URI, or null if the file
	 * cannot be opened or written. For PNG, the quality argument is ignored because the format is
	 * lossless.
	 */
	public Uri saveImage(ContentResolver cr, String tmpTitle, long date, String randomId,
			Bitmap bitmap) {

		FileOutputStream fos = null;
		try {
			fos = openFileOutput(randomId, Context.MODE_PRIVATE);
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
			}
		} catch (FileNotFoundException e) {
			return null;

		} catch (IOException e) {
			return null;

		} finally {
			CropImageUtils.closeStream(fos);
		}

		// Create a new image object.
		ContentValues values = new ContentValues(7);
		values.put(MediaColumns.TITLE, tmpTitle);
		values.put(MediaColumns.DISPLAY_NAME, randomId);
		values.put(ImageColumns.DATE_TAKEN, date);
		values.put(MediaColumns.MIME_TYPE, "image/png");
		values.put("_data", getFilesDir() + "/" + randomId);

		// Save the image to the MediaStore.
		return cr.insert(Media.EXTERNAL_CONTENT_URI, values);

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (longClickPending) {
			return;
		}

		if (position < items.size()) {
			ShortcutItem item = items.get(position);
			if (item != null) {
				if (item.icon != null) {
					if (item.icon instanceof BitmapDrawable) {
						Bitmap bitmap = ((BitmapDrawable)item.icon).getBitmap();
						Bundle bundle = new Bundle();
						ContentResolver cr = getContentResolver();
							
						try {
							// The file name is fixed, so each pick overwrites the previous
							// temporary icon.
							Uri target = saveImage(cr,  "", 0, "sidelauncher_floating_icon_app_icon_temp_filename.png", bitmap);
							
							Intent returnIntent = new Intent();
			            	returnIntent.setData(target);
			            	// RESULT_OK is set only when MediaStore returned a URI; otherwise the
			            	// caller receives the default cancelled result.
			            	if (target != null) {
			            		setResult(RESULT_OK,returnIntent);
			            	}
						} catch (Exception e) {
							
						}
					}
				}

			}
		}
		// The activity finishes on every tap that gets this far, whether or not a result was set;
		// items without a bitmap icon just close the picker.
		finish();
	}

	/**
	 * Acts only on database entries: it vibrates for 50 ms and asks for confirmation before
	 * deleting the row.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		if (position < items.size()) {
			final ShortcutItem item = items.get(position);
			if (item != null) {
				if (item.fromDatabase && item.dbId != -1) {
					longClickPending = true;

					Vibrator vibrator = (Vibrator) context
							.getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(50);

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("")
							.setIcon((item.icon))
							.setMessage(item.label + "\n\n"
									+ getString(R.string.newshortcut_delete_from_db) + "?")
							.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											
											final int _dbId = item.dbId;
											if (_dbId != -1) {
												ShortcutDatabase shortcutDb = null;
												shortcutDb = new ShortcutDatabase(context);
												if (shortcutDb != null) {
													shortcutDb.open();
													// The delete runs inside a transaction that is
													// marked successful before it ends, so it is
													// committed.
													shortcutDb.beginTransaction();
													shortcutDb.deleteShortcut(_dbId);
													shortcutDb.setTransactionSuccessful();
													shortcutDb.endTransaction();
													shortcutDb.close();
												}
												
												// Finishing after the delete means the next open
												// reloads the list without that row.
												finish();
											}
										}
									}
									).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Clearing the flag lets taps select icons again once
											// the dialog closes without deleting.
											longClickPending = false;
										}
									})
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										
										@Override
										public void onCancel(DialogInterface dialog) {
											dialog.dismiss();
											longClickPending = false;
										}
									}).show();
				}

			}
		
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		resumed = false;

		// The dialog is dismissed here because the activity is finishing; a load still running
		// then finds resumed false in updateUi.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// The picker never outlives a pause. Its bitmaps are freed (once any running load ends)
		// and it finishes, so the next open reloads everything.
		if (!loading) {
			// While a load is running, loadItems is still filling the list, so updateUi releases
			// it instead once the load ends.
			releaseItems();
		}
		finish();
		System.gc();

	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());         
        boolean forceEnglish = preferences.getBoolean("change_to_english", false);
		// When the preference is set, the default locale and this context's resources switch to
		// English before loading, so strings read later from these resources, such as the delete
		// dialog's text, are in English.
		if (forceEnglish) {
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, 
                    getBaseContext().getResources().getDisplayMetrics());
        } 
		
		// Each resume starts a new load. The parameter value is not read by loadInBackground.
		new LoadIconTask(context).execute(new Integer[]{0});
	}

}
