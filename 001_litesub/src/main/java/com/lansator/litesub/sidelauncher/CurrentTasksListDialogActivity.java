/*
 * Shows a grid dialog of recently used apps. Tapping an entry relaunches the app, and a long press
 * offers app details, uninstall and store-page actions. onResume shows dialog id 1, which makes
 * onCreateDialog build it through createTaskDialog; that method sizes the grid and calls
 * loadRecentTasks to fill recentTasks and attach a TaskListAdapter. recentTasks is shared by the
 * loader, the adapter and both click handlers, and grid positions index straight into it. The task
 * list comes from ActivityManager.getRecentTasks before Lollipop and from the last three hours of
 * UsageStatsManager events from Lollipop on. onPause finishes the activity, so the dialog lives
 * only while it is in the foreground.
 */
package com.lansator.litesub.sidelauncher;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.settings.SettingsTabControllerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class CurrentTasksListDialogActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Entries shown in the grid, rebuilt by each loadRecentTasks call; a grid position is an index
	 * into this list for the adapter, onItemClick and onItemLongClick.
	 */
	private ArrayList<RecentTaskInfo> recentTasks;
	/**
	 * Id passed to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	private final int dialogId = 1;
	private TaskListAdapter adapter;
	private PackageManager packageManager;
	/**
	 * Allocated in onCreate, filled in createTaskDialog, and read by the adapter for scaledDensity
	 * when sizing icons.
	 */
	DisplayMetrics displayMetrics;
	private GridView gridView;
	private int iconWidth;
	private int iconHeight;
	private String firstPackageName = null;
	/**
	 * Set to this activity at the very start of onCreate; the adapter, the grid and the title
	 * inflater all use it.
	 */
	private Context context;

	/**
	 * Back press or a touch outside the dialog cancels it, and the activity is finished along with
	 * it.
	 */
	public DialogInterface.OnCancelListener cancelListener =
		    new DialogInterface.OnCancelListener() {
		    public void onCancel(DialogInterface dialog) {
		    	dismissTaskDialog();
				CurrentTasksListDialogActivity.this.finish();
		    }
		};

	public DialogInterface.OnDismissListener dismissListener =
		    new DialogInterface.OnDismissListener() {
		    public void onDismiss(DialogInterface dialog) {
		    }
		};

	/**
	 * Replaces the view's layout params with LinearLayout params of the given width and height.
	 */
	private static void setViewSize(View view, int width, int height) {
        LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        view.setLayoutParams(lp);
	}

	/**
	 * {@link UsageEvents}を取得するのに必要な権限が付与されているかチェックします.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean hasUsageStatsPermission(Context ctx) {
		// Before Lollipop the usage-stats API does not exist, so permission is always reported as
		// missing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		} else {
			AppOpsManager manager = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
			int mode = manager.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.getPackageName());
			boolean granted = false;
			// MODE_DEFAULT means the app op has no explicit setting, so the answer falls back to
			// the PACKAGE_USAGE_STATS permission check for this process.
			if (mode == AppOpsManager.MODE_DEFAULT) {
				granted = ctx.checkPermission("android.permission.PACKAGE_USAGE_STATS",
						android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
			} else {
				granted = (mode == AppOpsManager.MODE_ALLOWED);
			}
			return granted;
		}
	}

	/**
	 * dismissDialog throws if no dialog with this id was shown through showDialog, so any
	 * exception is swallowed.
	 */
	private void dismissTaskDialog()
	{
		 try {
		        dismissDialog(dialogId);
		    } catch (Exception e) { }
	}

	/**
	 * Rebuilds recentTasks, removes duplicate packages from it, records the first package and
	 * attaches a fresh adapter to gridView, so gridView must already exist when this is called.
	 */
	@SuppressLint("NewApi") private void loadRecentTasks() {
		recentTasks = new ArrayList<RecentTaskInfo>();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			ArrayList<RecentTaskInfo> runningTasks = new ArrayList<RecentTaskInfo>();
	        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	        // Asks for up to 100 recent tasks with no flags.
	        runningTasks = (ArrayList<RecentTaskInfo>)am.getRecentTasks(100, 0);
	        // This local list shadows the field and collects the entries that pass the filter; the
	        // field is reached only through this.
	        ArrayList<RecentTaskInfo> recentTasks = new ArrayList<RecentTaskInfo>();
	        if(runningTasks != null && recentTasks != null) {
	            for (int i = 0;i < runningTasks.size(); i++) {
	                RecentTaskInfo runningTask = runningTasks.get(i);
	                Intent intent = runningTask.baseIntent;
	                String packagename = intent.getComponent().getPackageName();
	                boolean isRunningTask = false;
	                if(getPackageManager().getLaunchIntentForPackage(packagename) != null) {
	                	// An id of -1 marks a task that is not running. Such tasks stay in
	                	// runningTasks. Other entries that have a launch intent go to the local
	                	// list, except the system app-details screen, this app's settings activity
	                	// and this dialog.
	                	if(runningTask.id == -1) {
	                		isRunningTask = true;
	                	} else {
	                		if(intent.getComponent().getClassName().equals("com.android.settings.applications.InstalledAppDetails") == false
	                			&& intent.getComponent().getClassName().equals(SettingsTabControllerActivity.class.getName()) == false
	                			&& intent.getComponent().getClassName().equals(CurrentTasksListDialogActivity.class.getName()) == false) {
	                			recentTasks.add(runningTask);
	                		}
	                	}
	                }
	                if (!isRunningTask) {
	                    // Any entry that is not a stopped, launchable task is removed, and the
	                    // index steps back so the next element is not skipped.
	                    runningTasks.remove(i--);
	                    runningTasks = runningTasks != null ? runningTasks : new ArrayList<RecentTaskInfo>();
	                }
	            }
	        }

	        // Entries that pass the filter come first and stopped tasks follow. For example,
	        // running A and stopped B give [A, B].
	        this.recentTasks.addAll(recentTasks);
	        this.recentTasks.addAll(runningTasks);
		}
		else {
		    // Without usage access, a toast is shown and the usage-access settings screen is
		    // opened. The method returns before an adapter is set.
		    if(hasUsageStatsPermission(getApplicationContext()) == false) {
		        Toast t = Toast.makeText(getApplicationContext(), R.string.please_set_permission, Toast.LENGTH_LONG);
		        t.show();
		    	Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(intent);
		        return;
		    }

		    // The query window is the last 3 × 60 × 60 × 1000 = 10,800,000 ms up to now.
		    long current = System.currentTimeMillis();
		    // 直近3時間分のイベントを対象にする
		    final long millis = 3L * 60 * 60 * 1000;
			UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
			UsageEvents events = usm.queryEvents(current - millis, current);
			String prevPackageName = "";

			while (events.hasNextEvent()) {
				// A new Event object is made on each pass, because each one is stored through its
				// fields.
				final UsageEvents.Event event = new UsageEvents.Event();
				if (!events.getNextEvent(event)) {
					continue;
				}

				String currentPackageName = event.getPackageName();
				if (currentPackageName == null || prevPackageName == null) {
					continue;
				}
				// Consecutive events from one package collapse into one entry. prevPackageName
				// changes only when an entry is accepted, so skipped packages do not break a run.
				if (prevPackageName.equals(currentPackageName)) {
					continue;
				}
                Intent intent = getPackageManager().getLaunchIntentForPackage(currentPackageName);
                if(intent == null) {
                	continue;
                }
                // Skips packages whose launch activity is the system app-details screen, the
                // chooser or AppWidgetSheetActivity, and skips this app's own package.
                if(intent.getComponent().getClassName().equals("com.android.settings.applications.InstalledAppDetails")
                	|| intent.getComponent().getPackageName().equals(getPackageName())
                	|| intent.getComponent().getClassName().equals(AppWidgetSheetActivity.class.getName())
                	|| intent.getComponent().getClassName().equals("com.android.internal.app.ResolverActivity")) {
                	continue;
                }
				String className = event.getClassName();
				if (className != null) {
					prevPackageName = currentPackageName;
                    // Only baseIntent is filled in on this synthetic task. Each accepted entry is
                    // inserted at index 0, so events met later in the loop end up nearer the top.
                    RecentTaskInfo task = new RecentTaskInfo();
                    Intent intent2 = new Intent();
                    intent2.setClassName(currentPackageName, className);
                    task.baseIntent = intent2;
                    this.recentTasks.add(0, task);
				}
			}
		}

        // Removes later entries that share a package with an earlier one, keeping the first
        // occurrence. For example, [A, B, A, C, B] becomes [A, B, C]. remove(j--) keeps the inner
        // index on the element that moved into the gap.
        if(this.recentTasks != null) {
            for (int i = 0;i < this.recentTasks.size(); i++) {
                RecentTaskInfo runningTask = this.recentTasks.get(i);
                String packagename = runningTask.baseIntent.getComponent().getPackageName();
                for (int j = i + 1;j < this.recentTasks.size(); j++) {
                    if(this.recentTasks.get(j).baseIntent.getComponent().getPackageName().equals(packagename)) {
                    	this.recentTasks.remove(j--);
                        this.recentTasks = this.recentTasks != null ? this.recentTasks : new ArrayList<RecentTaskInfo>();
                    }
                }

            }
        }

        if(this.recentTasks.size() > 0) {
	        RecentTaskInfo firstTask = this.recentTasks.get(0);
	        this.firstPackageName = firstTask.baseIntent.getComponent().getPackageName();
        }

		gridView.setAdapter(new TaskListAdapter(this));
	}

	/**
	 * Builds the dialog: sets packageManager for the adapter, sizes the grid from the screen
	 * width, loads the tasks into it and adds a custom title with a close button.
	 */
	Dialog createTaskDialog() {

		ImageView imageView;
        packageManager = getPackageManager();

        adapter = new TaskListAdapter(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display dp = wm.getDefaultDisplay();
        // Fills the shared displayMetrics, which the adapter reads later.
        dp.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        Resources res = this.getResources();
        // Each cell is 1.85 times the system app-icon size, and the column count is the screen
        // width divided by that. For example, a 144 px icon gives a cell of about 266 px, so a
        // 1080 px width gives 4 columns. A 720 px width would give 2, which is raised to 4 with
        // cells shrunk to 720 / 4 = 180 px.
        iconWidth = (int) (res.getDimension(android.R.dimen.app_icon_size) * 1.85);
        iconHeight = (int) (res.getDimension(android.R.dimen.app_icon_size) * 1.85);
        int column = width / Math.min(iconWidth, iconHeight);
        if(column < 4) {
        	column = 4;
        	iconWidth = width / column;
        	iconHeight = iconWidth;
        }
        // The item height set here caps the grid's measured height at five cells.
        gridView = new ItemHeightGridView(context);
        ((ItemHeightGridView)gridView).setItemHeight(iconWidth);
        gridView.setNumColumns(column);
        gridView.setVerticalSpacing(30);
        gridView.setHorizontalSpacing(10);
        gridView.setGravity(Gravity.CENTER);
        gridView.setPadding(10, 50, 10, 10);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	gridView.setBackgroundColor(Color.DKGRAY);
        } else {
        	gridView.setBackgroundColor(Color.WHITE);
        }
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        setViewSize(gridView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Must run after packageManager and gridView are set, since the adapter uses the first and
        // the result is attached to the second.
        loadRecentTasks();

        builder.setView(gridView);
        builder.setInverseBackgroundForced(true);

        AlertDialog alert = builder.create();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.add_dialog_custom_title, null);

        TextView textView;

        alert.setCustomTitle(view);
		textView = (TextView)view.findViewById(R.id.custom_dialog_title_textview);
		textView.setText(R.string.app_name_current_tasks);
		textView = (TextView)view.findViewById(R.id.custom_dialog_explanation_textview);
		textView.setText(R.string.sidelauncher_app_current_tasks_explanation);
		imageView = (ImageView)view.findViewById(R.id.custom_dialog_title_button_imageview);
		imageView.setImageResource(R.drawable.ic_hide_white);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissTaskDialog();
				CurrentTasksListDialogActivity.this.finish();
			}
		});

		alert.setOnCancelListener(cancelListener);
		alert.setOnDismissListener(dismissListener);
		// A touch outside the dialog cancels it and so reaches cancelListener.
		alert.setCanceledOnTouchOutside(true);

		alert.setOnShowListener(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(DialogInterface arg0) {
			}
		});

		return alert;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // context is assigned before anything else, so every later step can use it.
	    context = this;

	    super.onCreate(savedInstanceState);

	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	    displayMetrics = new DisplayMetrics();

	    Intent intent = getIntent();
	    boolean isDefaultRecentApps = false;
	    if(intent != null)
	    	isDefaultRecentApps = intent.getBooleanExtra("isDefaultRecentApps", false);
	    // Only a launch with isDefaultRecentApps set, on Ice Cream Sandwich or later, tries the
	    // system recents screen; every other launch goes straight on to the grid dialog shown in
	    // onResume.
	    if(isDefaultRecentApps == false || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
	    }

	    try {
			// Through reflection, gets the "statusbar" binder from ServiceManager, turns it into
			// an interface with asInterface from the first nested class of its descriptor class,
			// and calls toggleRecentApps. The activity finishes only if every step succeeds; on
			// any caught exception it stays open and the grid dialog is shown.
			Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
			Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
			IBinder retbinder = (IBinder) getServiceMethod.invoke(serviceManagerClass, "statusbar");
			Class<?> statusBarClass = Class.forName(retbinder.getInterfaceDescriptor());
			Object statusBarObject = statusBarClass.getClasses()[0].getMethod("asInterface", IBinder.class).invoke(null, new Object[] { retbinder } );

			Method clearAll = statusBarClass.getMethod("toggleRecentApps");
			clearAll.setAccessible(true);
			clearAll.invoke(statusBarObject);

			finish();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

    /**
     * showDialog calls this the first time it sees an id; only dialogId builds the task dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case dialogId:
            return createTaskDialog();
        }

        return super.onCreateDialog(id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        // position indexes recentTasks, the same list the adapter displays.
        RecentTaskInfo info = recentTasks.get(position);
        Intent intent = info.baseIntent;
        ComponentName origActivity = info.origActivity;
        // When the task records its original activity, a launcher-style MAIN intent in a new task
        // is built for it.
        if (origActivity != null) {
        	intent = new Intent(Intent.ACTION_MAIN);
        	intent.addCategory(Intent.CATEGORY_LAUNCHER);
	        intent.setComponent(origActivity);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Prefer the package's launcher activity unless it resolves to the chooser.
        String packagename = intent.getComponent().getPackageName();
        Intent resolveInfo = getPackageManager().getLaunchIntentForPackage(packagename);
        if(resolveInfo != null) {
        	ComponentName component = resolveInfo.getComponent();
        	if(component != null) {
        		if(component.getClassName().equals("com.android.internal.app.ResolverActivity") == false) {
        			intent = new Intent(Intent.ACTION_MAIN);
        			intent.addCategory(Intent.CATEGORY_LAUNCHER);
        			intent.setComponent(component);
        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		}
        	}
        }

		// Launch failures show the exception name as a toast, and the activity finishes either
		// way.
		try {
			this.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			String message = "ActivityNotFound";
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			String message = "SecurityException";
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}

		finish();
	}

    /**
     * The order here matches the which index in the long-press menu handler.
     */
    final int[] labelResIds = {
            R.string.sidelauncher_app_longpress_force_to_stop,
            R.string.sidelauncher_app_longpress_application_info,
            R.string.sidelauncher_app_longpress_uninstall,
            R.string.sidelauncher_app_longpress_market_page
    };

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The title is the activity's label, or the "unknown" string when the activity cannot be
        // found. Nothing is shown when the intent has no component. Returning true consumes the
        // long press, so onItemClick does not also fire.
        RecentTaskInfo info = recentTasks.get(position);
        Intent intent = info.baseIntent;
        final PackageManager pm = getPackageManager();
        final ComponentName component = intent.getComponent();
        String label;
        ActivityInfo activityInfo = null;
        if(component != null) {
            try {
            	activityInfo = pm.getActivityInfo(component, 0);
        	} catch (PackageManager.NameNotFoundException e) {
        	}
	        final String packageName = component.getPackageName();
	        if(activityInfo == null) {
	        	label = getString(R.string.unknown);
	        }
	        else{
	        	label = activityInfo.loadLabel(pm).toString();
	        }

			final String[] items = new String[labelResIds.length];
			for (int i = 0; i < labelResIds.length; i++) {
				items[i] = getResources().getString(labelResIds[i]);
			}

	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(label)
	    	.setItems(items, new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int which) {
		           // which
		           // 0: "アプリの強制停止",
		           // 1: "アプリ情報",
		           // 2: "アンインストール",
		           // 3: "マーケットページ",
					Intent intent;

		           switch(which){
		           // Options 0 and 1 both open the system app-details screen for the package.
		           case 0:
		           case 1:
					   intent = new Intent();
					   intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					   Uri uri = Uri.fromParts("package",packageName, null);
					   intent.setData(uri);
				       CurrentTasksListDialogActivity.this.startActivity(intent);
					   break;
		           case 2:
					   uri = Uri.fromParts("package",packageName, null);
					   intent = new Intent(Intent.ACTION_DELETE, uri);
				       CurrentTasksListDialogActivity.this.startActivity(intent);
					   break;
		           case 3:
					   uri = Uri.parse("market://details?id="+packageName);
					   intent = new Intent(Intent.ACTION_VIEW, uri);
				       CurrentTasksListDialogActivity.this.startActivity(intent);
					   break;
		           default:
					   return;
		           }
		           // The activity finishes after any listed option. An out-of-range index returns
		           // early and leaves it open.
		           finish();
		        }
	    	}).show();
        }

		return true;
	}

	@Override
	protected void onPause()
	{
	    super.onPause();

		// Finishing here closes the dialog whenever another app comes to the front, including one
		// just launched from the grid.
		finish();
		System.gc();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When the change_to_english preference is set, resources are switched to English before
        // the dialog is shown, so its strings are built in English.
        boolean sRet = pref.getBoolean("change_to_english", false);
        if(sRet == true) {
        	Locale locale = Locale.ENGLISH;
        	Locale.setDefault(locale);
        	Configuration config = new Configuration();
        	config.locale = locale;
        	getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

		showDialog(dialogId);
	}

	/**
	 * Reads the outer recentTasks directly and uses the outer packageManager, which
	 * createTaskDialog sets before loadRecentTasks attaches this adapter.
	 */
	public class TaskListAdapter extends BaseAdapter {
		private Context context;
		private final LayoutInflater inflater;

		public TaskListAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return recentTasks.size();
		}

		@Override
		public Object getItem(int position) {
			return recentTasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.add_list_itemview, parent, false);

				holder = new ViewHolder();
				holder.label = (TextView) convertView
						.findViewById(R.id.add_list_text);
				// The layout's original text colors are kept so a recycled row can reset colors
				// dimmed for a stopped task.
				holder.textColors = holder.label.getTextColors();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.add_list_imageview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final float dsc = displayMetrics.scaledDensity;
        	// The icon is capped at 50 scaled pixels per side; a scaledDensity of 2.0 gives 100
        	// px.
        	int max_w = (int)(dsc * 50);
        	int max_h = max_w;

        	holder.icon.setAdjustViewBounds(true);
        	holder.icon.setMaxWidth(max_w);
        	holder.icon.setMaxHeight(max_h);
        	holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
			final RecentTaskInfo task = recentTasks.get(position);

        	String str;

        	ApplicationInfo ai = null;
        	str = task.baseIntent.getComponent().getPackageName();
        	if(str != null) {
	    		try {
	    			ai =  packageManager.getApplicationInfo(str,0);
	    		} catch (final PackageManager.NameNotFoundException e1) {
	            	ai=null;
	    			e1.printStackTrace();
	    		}
        	}

		 	Drawable icon = null;
			if(ai != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && str != null) {

					try{
						icon = packageManager.getApplicationIcon(str);

						/* AdaptiveIconDrawableの背景と前景を1枚のBitmapに合成 */
						if(icon instanceof AdaptiveIconDrawable){
							final Drawable[] layers = {
								((AdaptiveIconDrawable) icon).getBackground(),
								((AdaptiveIconDrawable) icon).getForeground()
							};

							final LayerDrawable layerDrawable = new LayerDrawable(layers);
							final Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(),layerDrawable.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
							final Canvas canvas = new Canvas(bitmap);
							layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
							layerDrawable.draw(canvas);
							icon = new BitmapDrawable(context.getResources() ,bitmap);
						}
					}catch (PackageManager.NameNotFoundException e) {
					}

				}
				else{
					if(ai != null){
						icon = ai.loadIcon(packageManager);
					}
				}
				str = ai.loadLabel(packageManager).toString();
	        	holder.label.setText(str);
	        	holder.label.setTextColor(holder.textColors);
	        	int alpha = 255;
	        	// Stopped tasks have id -1; their label text alpha is 130 and their icon alpha is
	        	// 120, against 255 otherwise.
	        	if(task.id == -1) {
	        		int textcolor;
	        		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        			textcolor = Color.GRAY;
	        		} else {
	        			textcolor = holder.label.getTextColors().getDefaultColor();
	        		}
	        		textcolor = Color.argb(130, Color.red(textcolor), Color.green(textcolor), Color.blue(textcolor));
	        		holder.label.setTextColor(textcolor);
	        		alpha = 120;
	        	}
	        	icon.setAlpha(alpha);
			} else {
	        	// Without ApplicationInfo the label is cleared and the icon is null.
	        	holder.label.setText(null);
			}
			holder.icon.setImageDrawable(icon);

			return convertView;
		}

	}

	static class ViewHolder {
		TextView label;
		ImageView icon;
		ColorStateList textColors;
	}

	/**
	 * A GridView whose measured height is capped at five times itemHeight, keeping the measure
	 * mode. For example, an itemHeight of 266 caps it at 1330 px.
	 */
	public class ItemHeightGridView extends GridView {
		int itemHeight = 0;
		public ItemHeightGridView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int height = MeasureSpec.getSize(heightMeasureSpec);
			final int expandHeight = itemHeight * 5;
			if(height > expandHeight) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(expandHeight, MeasureSpec.getMode(heightMeasureSpec));
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		public void setItemHeight(int height) {
			itemHeight = height;
		}
	}

}
