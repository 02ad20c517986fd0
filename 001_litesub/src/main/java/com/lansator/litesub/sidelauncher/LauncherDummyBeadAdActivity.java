package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Launcher Dummy Activity
 * Placeholder activity that moves its task to the back when it is shown.
 */
public class LauncherDummyBeadAdActivity extends Activity {
	/**
	 * Holds the most recently created instance; closeInstance finishes it and clears it.
	 */
	private static LauncherDummyBeadAdActivity instance = null;

	private boolean hasResumed = false;
	boolean finishOnPause = false;
	Handler handler = null;

	public static void closeInstance() {
		if (instance != null) {
			instance.finish();
			instance = null;
		}
	}
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			closeInstance();
		}
	};

	/**
	 * Called on every resume after the first one.
	 */
	private void onRepeatResume() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		hasResumed = false;
		handler = new Handler();
		finishOnPause = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Drops any pending finishRunnable so it cannot close the activity after this pause.
		handler.removeCallbacks(finishRunnable);

		// Hide the dummy activity
		moveTaskToBack(true);

		// finishOnPause starts false in onCreate, so this only closes the activity if something
		// has set it.
		if( finishOnPause) {
			closeInstance();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The first resume only sends the task to the back; later resumes call onRepeatResume.
		if (!hasResumed) {
			hasResumed = true;
			// Hide the dummy activity
			moveTaskToBack(true);

			return;
		}

		onRepeatResume();
	}
}
