package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.lansator.litesub.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Memory cleaner. Ends the background processes of the running apps other than this one, then
 * reports how many apps it cleaned and how much memory became free.
 */
public class MemoryOptimizeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(before);

		Set<String> killed = new HashSet<String>();
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Foreground and visible processes are left alone.
				if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE || process.pkgList == null) {
					continue;
				}
				for (String pkg : process.pkgList) {
					if (!pkg.equals(getPackageName()) && killed.add(pkg)) {
						am.killBackgroundProcesses(pkg);
					}
				}
			}
		}

		ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(after);
		long freedMb = Math.max(0, after.availMem - before.availMem) / (1024 * 1024);
		Toast.makeText(this, getString(R.string.memory_optimize_result, killed.size(), (int) freedMb), Toast.LENGTH_SHORT).show();

		finish();
	}
}
