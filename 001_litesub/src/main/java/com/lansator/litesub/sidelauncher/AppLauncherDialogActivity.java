/*
 * Queries the package manager for every activity that answers MAIN with the LAUNCHER category,
 * sorts them by label and shows them in a grid of cells with the label under the icon. The sorted
 * list in apps is shared by the adapter and the click listener, so a grid position is the same
 * index in both. A tap launches that entry in its own task and closes the dialog.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.litesub.R;

import java.util.Collections;
import java.util.List;

/**
 * App launcher. A dialog listing the installed launchable apps by name; tapping one starts it and
 * closes the dialog.
 */
public class AppLauncherDialogActivity extends Activity {

	private List<ResolveInfo> apps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applauncher_base);

		final PackageManager pm = getPackageManager();
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		apps = pm.queryIntentActivities(launcherIntent, 0);
		// DisplayNameComparator orders by each entry's loaded label, so the grid is alphabetical
		// by the names the user sees.
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

		final int iconSize = (int) getResources().getDimension(android.R.dimen.app_icon_size);
		GridView grid = (GridView) findViewById(R.id.applauncher_base);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return apps.size();
			}

			@Override
			public Object getItem(int position) {
				return apps.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell is reused only when it is a TextView; anything else is replaced,
				// so every cell is a single TextView.
				TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(AppLauncherDialogActivity.this);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setMaxLines(2);
				ResolveInfo info = apps.get(position);
				tv.setText(info.loadLabel(pm));
				Drawable icon = info.loadIcon(pm);
				// setCompoundDrawables draws with the bounds already on the drawable, so each icon
				// is sized to the system app-icon size here; with empty bounds it would not be
				// drawn.
				icon.setBounds(0, 0, iconSize, iconSize);
				tv.setCompoundDrawables(null, icon, null, null);
				return tv;
			}
		});

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ResolveInfo info = apps.get(position);
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
				// NEW_TASK with RESET_TASK_IF_NEEDED starts the app in its own task, bringing an
				// existing one forward, rather than stacking it on this dialog's task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(AppLauncherDialogActivity.this, "ActivityNotFound.", Toast.LENGTH_SHORT).show();
				}
				// finish runs after both outcomes, so the dialog never stays open after a tap.
				finish();
			}
		});
	}
}
