/*
 * Opens the first front-facing camera and shows its preview in a surface view added to the layout;
 * tapping the view closes the screen. The camera is opened in onResume or after the permission is
 * granted, and released in onPause. Preview starts only once both the camera and the surface
 * holder exist, so whichever of openCamera and surfaceCreated comes second starts it.
 */
package com.lansator.litesub.sidelauncher;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.lansator.litesub.R;

import java.io.IOException;

/**
 * Mirror. Shows the front camera's preview full screen; a tap closes it. The camera is held only
 * while the screen is in front.
 */
public class MirrorQuickActivity extends Activity implements SurfaceHolder.Callback {

	private Camera camera = null;
	private int cameraId = -1;
	private SurfaceHolder holder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mirror_main);

		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				break;
			}
		}
		// Without a front camera there is nothing to show, so the screen closes before any view is
		// added or permission requested.
		if (cameraId < 0) {
			finish();
			return;
		}

		PreviewSurfaceView preview = new PreviewSurfaceView(this);
		preview.getHolder().addCallback(this);
		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((FrameLayout) findViewById(R.id.previewLayout)).addView(preview);

		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.CAMERA}, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denied or cancelled request, which gives empty results, closes the screen.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			finish();
			return;
		}
		openCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void openCamera() {
		// Returns early when the camera is already open, so a second call doesn't open it twice;
		// without the permission it waits for onRequestPermissionsResult.
		if (camera != null || cameraId < 0
				|| (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
			return;
		}
		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			finish();
			return;
		}
		// The front camera is mirrored, so its rotation is taken the other way round.
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int[] degrees = {0, 90, 180, 270};
		int rotation = degrees[getWindowManager().getDefaultDisplay().getRotation() % 4];
		// Example: sensor orientation 270 with the display at ROTATION_90 gives (270 + 90) % 360 =
		// 0, so 0 degrees; at ROTATION_0 it gives 360 - 270 = 90.
		camera.setDisplayOrientation((360 - (info.orientation + rotation) % 360) % 360);
		startPreview();
	}

	private void startPreview() {
		if (camera == null || holder == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Clearing the holder keeps startPreview off a destroyed surface; the camera itself stays
		// open until onPause.
		holder = null;
		if (camera != null) {
			camera.stopPreview();
		}
	}
}
