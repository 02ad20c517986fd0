/*
 * Lets the user choose what to store in one numbered slot of the side launcher. A picker dialog
 * lists every activity that answers the CREATE_SHORTCUT action, sorted by label, followed by
 * shortcuts already saved in the shortcut database. onCreate loads and sorts both lists, onResume
 * shows the managed picker, and the adapter numbers providers first and saved items after them,
 * which is how the click handler tells them apart. Choosing a provider starts it for result and
 * saveShortcutResult stores the returned name, intent and icon; choosing a saved item offers to
 * store it again through saveShortcut or to delete it. Both save paths update or insert a
 * registered_app row keyed by local_index, set a preference flag and finish; when started from a
 * tile, the main service is restarted in onDestroy.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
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
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.sidelauncher.cropimage.CropImageUtils;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Holds the picker state that the dialog callbacks and the provider's result share; one instance
 * serves the single slot given by the "index" extra.
 */
public class ShortCutDialogActivity extends Activity {
	
	private Context context;
	private ShortcutAdapter adapter;
	/**
	 * Id of the managed picker dialog, passed to showDialog and dismissDialog and matched in
	 * onCreateDialog.
	 */
	private final int pickerDialogId = 1;
	/**
	 * Slot number from the "index" extra; it becomes the local_index column and the
	 * db_register_index extra of each stored intent, so saving the same slot again updates its row
	 * instead of adding one.
	 */
	private int localIndex = -1;
	/**
	 * True while a shortcut provider runs for result, so that onPause does not finish the activity
	 * and lose the result; onActivityResult clears it.
	 */
	private boolean launchingShortcut = false;
	
	/**
	 * Icon and label chosen before saving; both save methods fall back to them, and a null icon
	 * falls back further to the bundled shortcut image.
	 */
	private BitmapDrawable selectedIcon = null;
	private String selectedName = null;
	
	/**
	 * Activities answering CREATE_SHORTCUT, sorted by label in onCreate; the adapter's first rows
	 * must follow this exact order because the click listener indexes this list by dialog
	 * position.
	 */
	List<ResolveInfo> resolveInfos;
	
	private int counter=0;
	
	/**
	 * Saved shortcuts read from the database; they appear after the providers in the picker.
	 */
	private ArrayList<RegisteredItem> registeredItems ; 
	
	/**
	 * Set from the "isFromTile" extra; when true, onDestroy restarts the main service.
	 */
	private boolean fromTile = false;
	
	/**
	 * Target thumbnail size in pixels for provider icons, computed in onCreate and read by the
	 * adapter.
	 */
	int iconWidth;
	int iconHeight;
	
	public ShortCutDialogActivity() {}
		
	@Override
	protected void onPause(){
		// Any pause other than handing off to a shortcut provider ends the activity, so the picker
		// does not stay behind in the background.
		super.onPause();
		if(!launchingShortcut)
			finish();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		//設定情報から言語の設定
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// When the English preference is on, the default locale and the base resources are
		// switched before the dialog is shown, so its strings resolve in English.
		if(pref.getBoolean("change_to_english", false)){
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
	        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		
		
		// Managed dialog: onCreateDialog builds it once, and later resumes show the same instance
		// again.
		showDialog(pickerDialogId);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // The provider has returned, so later pauses finish the activity again.
	    launchingShortcut = false;
	    
	    if (resultCode == RESULT_OK) {
	        switch (requestCode) {
	        	// 512 is the request code that itemClickListener uses to start a provider; only an
	        	// OK result is saved, and any other result closes the screen.
	        	case 512:/* CREATE_SHORTCUT */
	        		saveShortcutResult(data,null);
	        		break;
	        }
	    } else {
	    	finish();
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * One saved shortcut as read from the database; id stays -1 unless it came from a row, and the
	 * delete action skips items with that id.
	 */
	public class RegisteredItem{
		public CharSequence label;
		public Intent intent;
		public BitmapDrawable icon;
		public int id = -1;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		context = this;
		// Both values come from the starting intent's extras bundle; a missing index leaves -1 as
		// the slot key.
		localIndex = getIntent().getExtras().getInt("index", -1);
		fromTile = getIntent().getExtras().getBoolean("isFromTile", false);
		
	    PackageManager packageManager = this.getPackageManager();
	    
		// An implicit CREATE_SHORTCUT query that finds every shortcut provider; the result feeds
		// both the picker rows and the click handler.
		Intent mainIntent = new Intent("android.intent.action.CREATE_SHORTCUT", null);
	    
		resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
		
		registeredItems = null;
		registeredItems = new ArrayList<RegisteredItem>();

		//登録済みの項目を追加する
		ShortcutDatabase shortcutDB = new ShortcutDatabase(context);
		// Reads every saved shortcut; a field that cannot be decoded becomes null, and the row is
		// still kept.
		if(shortcutDB != null){
			shortcutDB.open();
			Cursor cursor = shortcutDB.queryAll();
			if (cursor != null && cursor.moveToFirst()) {
				try{
					// The loop walks exactly getCount rows, starting from the row that moveToFirst
					// selected above.
					int count = cursor.getCount();
					for (int i = 0; i < count; i++) {
						int id = cursor.getInt(cursor
								.getColumnIndex("_id"));
						String label = cursor.getString(cursor
								.getColumnIndex("app_name"));
						String intentStr = cursor.getString(cursor
								.getColumnIndex("intent"));
						byte[] iconBytes = cursor
								.getBlob(cursor
										.getColumnIndex("icon"));
						 
						
						BitmapDrawable icon = null;
						
						if(iconBytes != null){
							BitmapFactory.Options opt = new BitmapFactory.Options();
							Bitmap iconBitmap = null;
							try{
								// A bitmap too large to decode leaves the icon null after a GC
								// hint, and the row is still added.
								iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length, opt);
							}catch(OutOfMemoryError e){
								//解析不能ならnull
								System.gc();
								iconBitmap = null;
							}
							if (iconBitmap != null) {
								// Gives the drawable a drawing area equal to the bitmap's own
								// pixel size.
								icon = new BitmapDrawable(iconBitmap);
								if (icon != null)
									icon.setBounds(0, 0, icon.getBitmap()
											.getWidth(), icon
											.getBitmap().getHeight());
							}
						}
						
						
						
						//intentの作成
						Intent intent = null;
						if(intentStr != null){
							try {
						        // An unparsable URI leaves the intent null; registering such an
						        // item later writes nothing and only closes the screen.
						        intent = Intent.parseUri(intentStr, 0);
							} catch (URISyntaxException e2) {
								e2.printStackTrace();
							}
						}
						
						//ListItemの作成
						RegisteredItem registeredItem = new RegisteredItem();
						registeredItem.id = id;
						registeredItem.label = label;
						registeredItem.intent = intent;
						registeredItem.icon = icon;	
						
						registeredItems.add(registeredItem);
						
						cursor.moveToNext();
					}
				} catch(IllegalStateException e){
					// A cursor error stops the loop; items read so far are kept, and the error is
					// reported through onCursorError.
					shortcutDB.onCursorError();
				} catch(CursorIndexOutOfBoundsException e){
					shortcutDB.onCursorError();
				} finally{
					if (cursor != null) {
						cursor.close();
					}
				}
			} else if (cursor != null) {
				cursor.close();
			}
			shortcutDB.close();
		}
		
		//アイコンの最大サイズの設定
		Resources r = getResources();
		// The thumbnail size is the system app icon size times 1.85. Example: if that dimension
		// were 96 px, the icon would be (int)177.6 = 177 px.
		Double density = 1.85;
		Float size = (Float)r.getDimension(android.R.dimen.app_icon_size);
		iconWidth = (int) (size*density);
		iconHeight= (int) (size*density);
		
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		
		int width = metrics.widthPixels;
		int minPixcel = Math.min(iconWidth,iconHeight);
		// Caps the size so that at least five icons fit across the screen. Example: a 720 px width
		// gives 720/177 = 4, so the size drops to 720/5 = 144 px; at 1080 px, 6 fit and 177 px
		// stays.
		int count = width / minPixcel;
		if(count < 5){
			int limitedCount = 5;
			int limitedSize = width/limitedCount;
			
			iconWidth = iconWidth < limitedSize ? iconWidth : limitedSize;
			iconHeight = iconHeight < limitedSize ? iconHeight : limitedSize;
		}
		
		
		// Sorts providers by label, ignoring case; if either label is missing the pair compares
		// equal, and Collections.sort is stable, so such entries keep their relative order.
		Collections.sort(resolveInfos, new  Comparator() {
			int compareResolveInfos(ResolveInfo t1, ResolveInfo t2){
			    PackageManager packageManager = ShortCutDialogActivity.this.getPackageManager();
			    String t1Name = null, t2Name = null;

			    ActivityInfo ai1 = t1.activityInfo;
			    if (ai1 != null)
			    	t1Name = ai1.loadLabel(packageManager).toString();
			    
			    ActivityInfo ai2 = t2.activityInfo;
			    if (ai2 != null)
			    	t2Name = ai2.loadLabel(packageManager).toString();
			    
			    if (t1Name == null || t2Name == null) {
			    	return 0;
			    }
			    
			    return t1Name.compareToIgnoreCase(t2Name.toString());
			}
			
			public int compare(Object obj1, Object obj2) {
				return compareResolveInfos((ResolveInfo)obj1, (ResolveInfo)obj2);
			}
		});
		
		// Saved items are sorted the same way, by label ignoring case, and a missing label
		// compares equal.
		Collections.sort(registeredItems,new Comparator() {
			int compareRegisteredItems(RegisteredItem t1, RegisteredItem t2){
			    String t1Name = null, t2Name = null;

			    if (t1.label != null)
			    	t1Name = t1.label.toString();
			    
			    if (t2.label != null)
			    	t2Name = t2.label.toString();
			    
			    if (t1Name == null || t2Name == null){
			    	return 0;
			    }
			    
			    return t1Name.compareToIgnoreCase(t2Name.toString());
			}
			
			public int compare(Object obj1, Object obj2) {
				return compareRegisteredItems((RegisteredItem)obj1,(RegisteredItem)obj2);
			}
		});
	}
	
	/**
	 * Stores a saved item's intent again under this slot, using selectedName as the label and
	 * selectedIcon, or the bundled image, as the icon. A null intent writes nothing and only
	 * finishes.
	 */
	private void saveShortcut(Intent intent){
		String label = null;
		Bitmap bitmap = null;
		byte[] iconBytes = null;
		
		if(selectedIcon != null){
			bitmap = selectedIcon.getBitmap();			
		}else{
			Resources r = this.getResources();
			bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_launcher_shortcut);
		}
		
		if(selectedName != null){
			label = selectedName;
		}
		
		if(intent != null){
			// The slot number goes into the intent itself, so the stored URI carries it; this
			// changes the item's own Intent object.
			intent.putExtra("db_register_index", localIndex);
			
			String intentStr = intent.toUri(0);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if(bitmap != null){
				// The icon is stored as PNG bytes in the icon blob; with no bitmap the column
				// stays null.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				iconBytes = out.toByteArray();
			}
			
			ContentValues values = new ContentValues();
			values.put("app_name", label);
			values.put("intent", intentStr);
			values.put("icon", iconBytes);
			// Every flag column is written as 0 for items added here.
			values.put("visible_type", 0);
			values.put("item_type", 0);
			values.put("needConfirmation", 0);
			values.put("needRelaunchTile", 0);
			values.put("local_index",localIndex);


			Cursor cursor = null;
	        
			//DBを開く
	        SideLauncherDbHelper helper = new SideLauncherDbHelper(context);
	        SQLiteDatabase db = null;
	        
	        try{
	        	// If the database cannot be opened for writing, nothing is saved and the method
	        	// returns before it reaches finish.
	        	db = helper.getWritableDatabase();
	        } catch(SQLiteException e){
	        	helper.close();
	        	return;
	        }
	        
	        // Updates the slot's row when local_index already matches one and inserts otherwise,
	        // so each slot is written in place.
	        try{
        	//既に登録レコードがあるならupdateする
				cursor = db.query("registered_app", null, "local_index = ?", new String[]{String.valueOf(localIndex)}, null, null, null);
				
				if (cursor != null && cursor.moveToFirst()) {
					db.update("registered_app",
							values, "local_index = ?",new String[]{String.valueOf(localIndex)});
							
				}else{
					db.insert("registered_app",null,values);
				}
				
				Toast.makeText(context, context.getString(R.string.sidelaucher_item_registered, label), Toast.LENGTH_SHORT).show();
				
				//DB更新フラグの操作
				{
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = sharedPref.edit();
		            // Sets sidelauncher_db_updated_flag in the default preferences after the
		            // write; commit stores it synchronously.
		            editor.putBoolean("sidelauncher_db_updated_flag", true);
		            editor.commit();
				}
		        
	        } finally{
	        	if (cursor != null)
	        		cursor.close();
	        }
	        		
	        helper.close();
			
		}
		
		this.finish();
	}
	
	/**
	 * Saves what a shortcut provider returned. When intent2 is null, the name, target intent and
	 * icon bitmap come from the standard shortcut extras of the result; when intent2 is given, the
	 * label is the target activity's label. Missing pieces fall back to selectedIcon, then the
	 * bundled image, and to selectedName.
	 */
	private void saveShortcutResult(Intent intent, Intent intent2){
		String label = null;
		Bitmap bitmap = null;
		byte[] iconBytes = null;
		
		if(intent2 == null){
			if(intent!=null){
				label = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				intent2 = (Intent) intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				bitmap = (Bitmap) intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
			}
		}else{
			PackageManager pm = this.getPackageManager();
			ActivityInfo info = null;
			try {
				// Only an explicit component can be looked up; an unknown or missing component
				// leaves the label null.
				ComponentName componentName = intent2.getComponent();
				if (componentName != null) {
				    info = pm.getActivityInfo(componentName, 0);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			if (info != null) {
				label = info.loadLabel(pm).toString();
			}
		}
		
		// A provider that returned no bitmap gets the icon picked in itemClickListener, if it was
		// a bitmap, and otherwise the bundled shortcut image.
		if(bitmap == null){
			if(selectedIcon != null){
				bitmap = selectedIcon.getBitmap();			
			}else{
				Resources r = this.getResources();
				bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_launcher_shortcut);
			}
		}
		
		if(label == null && selectedName != null){
			label = selectedName;
		}
		
		// Without a target intent nothing is stored and the activity just finishes; the rest
		// mirrors saveShortcut.
		if(intent2 != null){
			intent2.putExtra("db_register_index", localIndex);
			
			String intentStr = intent2.toUri(0);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if(bitmap != null){
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				iconBytes = out.toByteArray();
			}
			
			ContentValues values = new ContentValues();
			values.put("app_name", label);
			values.put("intent", intentStr);
			values.put("icon", iconBytes);
			values.put("visible_type", 0);
			values.put("item_type", 0);
			values.put("needConfirmation", 0);
			values.put("needRelaunchTile", 0);
			values.put("local_index",localIndex);


			//DBを開く
	        SideLauncherDbHelper helper = new SideLauncherDbHelper(context);
	        SQLiteDatabase db = null;
	        
	        try{
	        	db = helper.getWritableDatabase();
	        } catch(SQLiteException e){
	        	helper.close();
	        	return;
	        }
	        
	        Cursor cursor = null;
	        try{
        	//既に登録レコードがあるならupdateする
				cursor = db.query("registered_app", null, "local_index = ?", new String[]{String.valueOf(localIndex)}, null, null, null);				
				// The same update-or-insert on local_index as in saveShortcut.
				if (cursor != null && cursor.moveToFirst()) {
					db.update("registered_app",
							values, "local_index = ?",new String[]{String.valueOf(localIndex)});
				}else{
					db.insert("registered_app",null,values);
				}
				
				Toast.makeText(context, context.getString(R.string.sidelaucher_item_registered, label), Toast.LENGTH_SHORT).show();
				
				//DB更新フラグの操作
				{
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = sharedPref.edit();
		            editor.putBoolean("sidelauncher_db_updated_flag", true);
		            editor.commit();
				}
		        
	        } finally{
	        	if (cursor != null)
	        		cursor.close();
	        }        		
	        helper.close();
		}
		
		this.finish();

	}
	
	/**
	 * Starts the main service with action start_tile and fixed extras; only onDestroy calls it,
	 * and only when the activity came from a tile.
	 */
	private void startMainService(){
		Intent launchIntent = new Intent(getApplicationContext(),MainService.class);
		launchIntent.setAction("start_tile");
		launchIntent.putExtra("mode", 0);
        launchIntent.putExtra("launcher_page", -2);
		launchIntent.putExtra("touch_index", -2);
        this.startService(launchIntent);

	}
	
	/**
	 * Back, or a touch outside the picker, closes it and ends the activity.
	 */
	public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			dismissPicker();
    		finish();
		}
	};
	
	/**
	 * Does nothing; finishing is left to the cancel listener, the button handlers and the item
	 * handlers.
	 */
	public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
		}
	};
	
	/**
	 * Handles a tap on a picker row. Positions below resolveInfos.size() are providers, and the
	 * rest index registeredItems after subtracting that size; this depends on the adapter listing
	 * providers first, in the same order.
	 */
	public DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, int which) {

			// The picker is dismissed first, so it does not stay over the provider or the
			// follow-up dialog.
			dismissPicker();
			
			if(which < resolveInfos.size()){
			
				ResolveInfo info = resolveInfos.get(which);
				
				if (info != null) {
					ActivityInfo activityInfo = info.activityInfo;
					PackageManager pm = getPackageManager();
					String name;
					String intentName;
					
					name = (activityInfo == null) ? null : activityInfo.packageName;
					intentName = (activityInfo == null) ? null : activityInfo.name;
					
					Intent mainIntent = new Intent("android.intent.action.CREATE_SHORTCUT", null);
					// Targets the chosen provider explicitly; if the package or class name is
					// missing, the intent stays implicit.
					if(name != null && intentName != null)
						mainIntent.setClassName(name, intentName);
		
					try {
						// The result comes back to onActivityResult with request code 512.
						startActivityForResult(mainIntent, 512);
						
					} catch (ActivityNotFoundException ex) {
						// If the provider is gone or refuses the caller, a short toast is shown
						// and the screen ends.
						String NotFoundStr = "ActivityNotFound";
						Toast.makeText(context, NotFoundStr, Toast.LENGTH_SHORT).show();
						finish();
						return;
					} catch(SecurityException ex){
						String NotFoundStr = "SecurityException";
						Toast.makeText(context, NotFoundStr, Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					// From Android 8.0 the provider's application icon is used. An adaptive icon
					// is flattened by drawing its background and then its foreground onto a bitmap
					// of intrinsic size, cropped with CropImageUtils, and the uncropped bitmap is
					// then recycled.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Drawable icon = null;
						if(name!=null){
							try {
								icon = pm.getApplicationIcon(name);
								if (icon instanceof AdaptiveIconDrawable) {
									Drawable[] layers = new Drawable[2];
									layers[0] = ((AdaptiveIconDrawable) icon).getBackground();
									layers[1] = ((AdaptiveIconDrawable) icon).getForeground();
	
									LayerDrawable layerDrawable = new LayerDrawable(layers);
	
									Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
									Canvas canvas = new Canvas(bitmap);
									layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
									layerDrawable.draw(canvas);
	
									Bitmap croppedBitmap = CropImageUtils.cropIcon(bitmap);
									bitmap.recycle();
	
									icon = new BitmapDrawable(context.getResources(), croppedBitmap);
								}
							} catch (PackageManager.NameNotFoundException e) {
								icon = null;
							}
						}else if(activityInfo !=null){
							icon = activityInfo.loadIcon(pm);
						}
						
						// Only a BitmapDrawable can become selectedIcon; any other drawable leaves
						// it null, so saving uses the provider's bitmap or the bundled image.
						if(icon instanceof BitmapDrawable)
							selectedIcon = (BitmapDrawable)icon;
						else
							selectedIcon = null;
	
						if (activityInfo == null)
							selectedIcon = null;
					}else{
						Drawable icon = null;
						if(activityInfo !=null)
							icon = activityInfo.loadIcon(pm);
						if(icon instanceof BitmapDrawable)
							selectedIcon = (BitmapDrawable)icon;
						else
							selectedIcon = null;
	
						if (activityInfo == null)
							selectedIcon = null;
					}
					
					// Set after the start call returns; onPause runs on the same main thread only
					// after this handler ends, so the flag is in place before the pause.
					launchingShortcut=true;
				}
			}else if(which >= resolveInfos.size()){
				// Example: with 10 providers, position 12 selects registeredItems index 2.
				int index = which - resolveInfos.size();
				//登録済みアイテムクリック時のデータ処理 
				RegisteredItem item = registeredItems.get(index);
				if(item!=null){
					//AlertDialog で登録 or 削除 選択肢
					
					//create アラートダイアログ
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					// Offers three choices for a saved item: register it in this slot, cancel, or
					// delete it from the database after a confirmation.
					builder.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(getString(R.string.newshortcut_title))
							.setPositiveButton(
									getString(R.string.newshortcut_register),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// The saved label and icon become the selection that
											// saveShortcut writes.
											selectedName = (item.label == null) ? null : item.label.toString();
											selectedIcon = item.icon;
											saveShortcut(item.intent);
										}
									}).setNegativeButton(
									getString(R.string.cancel),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											finish();
										}
									}).setNeutralButton(
											getString(R.string.newshortcut_delete_from_db),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog, int which) {
													// Confirmation step; No or cancel only closes the
													// confirmation.
													new AlertDialog.Builder(context)
															.setIcon(android.R.drawable.ic_dialog_alert)
															.setMessage(getString(R.string.newshortcut_delete_from_db) + "?")
															.setPositiveButton(
																	getString(R.string.yes),
																	new DialogInterface.OnClickListener() {

																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {

																			dialog.dismiss();
																			// Deletion needs a database id; when the id is -1,
																			// nothing is deleted and finish is not called.
																			int id = item.id;
																			// ID
																			// をもとにレコード削除

																			if (id != -1) {

																				ShortcutDatabase shortcutDB = new ShortcutDatabase(
																						context);

																				if (shortcutDB != null) {
																					shortcutDB.open();
																					// The delete runs inside a transaction that is
																					// marked successful before it ends and the database
																					// is closed.
																					shortcutDB.beginTransaction();
																					shortcutDB.deleteShortcut(id);
																					shortcutDB.setTransactionSuccessful();
																					shortcutDB.endTransaction();
																					shortcutDB.close();
																				}
																				finish();
																			}
																		}
																	})
															.setNegativeButton(
																	getString(R.string.no),
																	new DialogInterface.OnClickListener() {

																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			dialog.dismiss();
																		}
																	})
															.setOnCancelListener(
																	new DialogInterface.OnCancelListener() {

																		@Override
																		public void onCancel(
																				DialogInterface dialog) {
																			dialog.dismiss();
																		}
																	}).show();

												}
											})
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											finish();
										}
									});
					
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					
					// button3 is the dialog's neutral (delete) button; it can be found only after
					// show, and its text is set to 8 sp.
					Button b = (Button)alertDialog.findViewById(android.R.id.button3);
					b.setTextSize(8.0f);
					
				}
			}
		}
	};

	/**
	 * {@link Activity#onCreateDialog(int)}
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the picker id is built here; any other id goes to the default handling.
		switch (id) {
		case pickerDialogId:
			return createPickerDialog();
		}
		return super.onCreateDialog(id);
	}
	/**
	 * {@link Activity#onDestroy()}
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tile launches restart the main service on the way out, whether or not anything was
		// saved.
		if(fromTile)
			startMainService();
	}
	
	/**
	 * ピッカーダイアログを閉じる処理
	 */
	private void dismissPicker() {
		// dismissDialog throws if this dialog was never shown; that case is ignored.
		try {
			dismissDialog(pickerDialogId);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the picker from a new ShortcutAdapter. This must run after onCreate has loaded and
	 * sorted resolveInfos and registeredItems, which the resume-time showDialog ensures.
	 */
	Dialog createPickerDialog() {
		adapter = new ShortcutAdapter(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.sidelauncher_menu_item_add_item));
		builder.setAdapter(adapter, itemClickListener);
		builder.setInverseBackgroundForced(true);

		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnDismissListener(dismissListener);
		// The Cancel button closes both the dialog and the activity.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new Dialog.OnClickListener() {
			public void onClick(DialogInterface di, int i) {
				di.dismiss();
				finish();
			}
		});

		return dialog;
	}

	/**
	 * リスト項目のデータ.
	 */
	public class ShortcutAdapter extends BaseAdapter {
		
		/**
		 * Builds every row up front: one per provider, with its label and a scaled icon, then one
		 * per saved item with its stored icon. Row positions therefore match the indexes that
		 * itemClickListener uses.
		 */
		public ShortcutAdapter(Context context){
		    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			Resources r = context.getResources();
			
			PackageManager pm = ShortCutDialogActivity.this.getPackageManager();
			List<ResolveInfo> lri = resolveInfos;

			int j = 0;
			
			if (lri != null) {
				for (ResolveInfo info : lri) {
					ActivityInfo activityInfo = info.activityInfo;
					//アプリ名の読み込み
					String		appName	= (activityInfo == null) ? null : activityInfo.loadLabel(pm).toString();
					//アイコンの設定
					String pkName = (activityInfo == null) ? null : activityInfo.packageName;
					Drawable icon = null;

					// On Android 8.0 and later the application icon is used, and an adaptive icon
					// becomes a two-layer drawable.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pkName != null) {
						try {
							icon = pm.getApplicationIcon(pkName);
							if (icon instanceof AdaptiveIconDrawable) {
								Drawable[] layers = new Drawable[2];
								layers[0] = ((AdaptiveIconDrawable) icon).getBackground();
								layers[1] = ((AdaptiveIconDrawable) icon).getForeground();

								icon = new LayerDrawable(layers);
							}
						} catch (PackageManager.NameNotFoundException e) {
							icon = null;
						}
					}else{
						if(activityInfo != null)
							icon = (activityInfo == null) ? null : activityInfo.loadIcon(pm);
					}

					BitmapDrawable bitmapIcon;
					// Any icon that is not a BitmapDrawable, the layered one included, is replaced
					// below by the bundled shortcut image.
					if(icon instanceof BitmapDrawable)
						bitmapIcon = (BitmapDrawable)icon;
					else
						bitmapIcon = null;

					
					if(bitmapIcon == null){
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_shortcut);
						bitmapIcon = new BitmapDrawable(bitmap);
					}
					
					if(bitmapIcon!=null){
						final int sourceWidth = bitmapIcon.getIntrinsicWidth();
						final int sourceHeight = bitmapIcon.getIntrinsicHeight();
						
						// Scales into iconWidth by iconHeight while keeping the aspect ratio.
						// Example: a 200x100 source in a 144x144 box has ratio 2, so the height
						// becomes 72 and the result is 144x72; a square source fills the whole
						// box.
						int width = iconWidth,height= iconHeight;
						if (iconWidth > 0 && iconHeight > 0) {
							final float ratio = (float) sourceWidth / sourceHeight;
							if (sourceWidth > sourceHeight) {
								height = (int) (width / ratio);
							} else if (sourceHeight > sourceWidth) {
								width = (int) (height * ratio);
							}
							// Opaque icons use the smaller RGB_565 format, and icons with any
							// transparency keep ARGB_8888.
							final Bitmap.Config config = bitmapIcon.getOpacity() != PixelFormat.OPAQUE ?
								Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
							final Bitmap thumb = Bitmap.createBitmap(width, height, config);
							
							final Canvas canvas = new Canvas(thumb);
							canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
							// Copy the old bounds to restore them later
							// If we were to do oldBounds = icon.getBounds(),
							// the call to setBounds() that follows would
							// change the same instance and we would lose the
							// old bounds
							Rect oldBounds = new Rect();
							oldBounds.set(bitmapIcon.getBounds());
							bitmapIcon.setBounds(0, 0, width, height);
							bitmapIcon.draw(canvas);
							bitmapIcon.setBounds(oldBounds);
							// The row shows the new thumbnail instead of the source drawable.
							bitmapIcon = new BitmapDrawable(thumb);
						}
					}
					
					items.add(new ListItem(
							appName,
							bitmapIcon,
							j++
					));
				}
			}
			//登録済み
			j = resolveInfos.size();
			
			// Saved items continue numbering at resolveInfos.size() and keep their stored icons
			// unscaled; a null icon leaves the row without an image.
			if(registeredItems!=null){
				for(RegisteredItem registeredItem : registeredItems){
					if(registeredItem != null){
						String		appName	= (registeredItem.label == null) ? null : registeredItem.label.toString();
						BitmapDrawable icon = registeredItem.icon;
						items.add(new ListItem(
								appName,
								icon,
								j++
						));
		
					}
				}
			}
		}

		/** レイアウトインフレータ. */
		private final LayoutInflater inflater;

		private final ArrayList<ListItem> items = new ArrayList<ListItem>();

		/** リスト項目データ. */
		public class ListItem {
			public final CharSequence	label;
			public final Drawable icon;
			public final int		index;
			/**
			 * The icon may be null, and getView then shows the row with text only.
			 */
			public ListItem(String _label, BitmapDrawable _icon, int _index) {
				label	= _label;
				
				if(_icon != null){
					icon = _icon;
				}else{
					icon = null;
				}
				
				index	= _index;
			}
		}

		/**
		 * {@link ListView} 表示処理.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Reuses a recycled row view when one is given; each row sets its label and left icon,
			// forces black text and hides the sub line.
			ListItem	item	= (ListItem) this.getItem(position);
		
			if (convertView == null) {
				int layout;
				layout = R.layout.add_list_item_with_sub;
				convertView = inflater.inflate(layout, parent, false);
			}
		
			TextView mainText = (TextView) convertView.findViewById(R.id.add_list_textview_main);
			mainText.setTag(item);
			mainText.setText(item.label);
			mainText.setCompoundDrawablesWithIntrinsicBounds(item.icon,null,null,null);
		
			TextView subText = (TextView) convertView.findViewById(R.id.add_list_textview_sub);
			
			mainText.setTextColor(Color.BLACK);
			subText.setVisibility(View.GONE);

			return convertView;
		
		}

		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		/**
		 * {@link Adapter#getCount()}
		 */
		public int getCount() {
			// Provider rows plus saved-item rows.
			return items.size();
		}

		/**
		 * {@link Adapter#getItem(int)}
		 */
		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * {@link Adapter#getItemId(int)}
		 */
		public long getItemId(int position) {
			// Row ids are simply positions, the same value that the click listener receives as
			// which.
			return position;
		}
	}
}
