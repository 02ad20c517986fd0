/*
 * Picks the first camera that reports a flash unit and turns its torch on, keeping it lit only
 * while this activity is visible: onStop and onDestroy turn it off, onRestart turns it on again.
 * When no camera has a flash, or the torch cannot be set, a toast is shown and the activity closes
 * at once.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lansator.litesub.R;

/**
 * Flashlight. The torch of the first camera with a flash is lit while this screen is open;
 * tapping the light, or leaving the screen, puts it out.
 */
public class LightChangeActivity extends Activity {

	private CameraManager cameraManager = null;
	private String torchCameraId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.light_main);

		cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		try {
			for (String id : cameraManager.getCameraIdList()) {
				// A null value is treated like false, so cameras that don't report the key are
				// skipped.
				Boolean flash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				if (flash != null && flash) {
					torchCameraId = id;
					break;
				}
			}
		} catch (CameraAccessException e) {
			torchCameraId = null;
		}
		// setTorch is only tried when a camera was found; a false result from it also ends the
		// screen.
		if (torchCameraId == null || !setTorch(true)) {
			Toast.makeText(this, "No light.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		findViewById(R.id.light).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTorch(false);
				finish();
			}
		});
	}

	/**
	 * Returns false instead of throwing when the camera can't be reached, so callers can either
	 * act on the outcome or ignore it.
	 */
	private boolean setTorch(boolean on) {
		try {
			cameraManager.setTorchMode(torchCameraId, on);
			return true;
		} catch (CameraAccessException e) {
			return false;
		}
	}

	@Override
	protected void onStop() {
		if (torchCameraId != null) {
			setTorch(false);
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (torchCameraId != null) {
			setTorch(true);
		}
	}

	@Override
	protected void onDestroy() {
		if (torchCameraId != null) {
			setTorch(false);
		}
		super.onDestroy();
	}
}
