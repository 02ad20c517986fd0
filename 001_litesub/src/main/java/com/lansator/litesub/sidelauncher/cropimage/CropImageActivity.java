/*
 * Loads the image from the intent's data Uri at a bounded size and lets the user place a crop
 * frame on CropImageView, rotate the image or pick a square or round frame. Save runs cropBitmap
 * for the pixels, then either returns the bitmap in the result or passes it to writeImage for a
 * Uri. The caller's extras, read once in onCreate, fix the frame's aspect, the output size and
 * format, and which shape check boxes appear.
 */
package com.lansator.litesub.sidelauncher.cropimage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.lansator.litesub.R;

/**
 * Crops the image given as data. Extras: outputX/outputY (size of the result), aspectX/aspectY
 * (shape of the frame), scale, return-data, output (MediaStore.EXTRA_OUTPUT), outputFormat and
 * bgImage (a background: no square or circle choice).
 * Save returns RESULT_OK. With return-data the bitmap comes back as the extra "data". Otherwise
 * the image is written to the output Uri when one is given, else to a private file registered in
 * MediaStore with its path in DATA; the Uri is returned as data and as the action, and the caller
 * copies the file and deletes the entry.
 */
public class CropImageActivity extends Activity implements View.OnClickListener {

	/**
	 * Used both as the private file's name and as the MediaStore title and display name of the
	 * fallback output.
	 */
	private static final String TEMP_FILENAME = "sidelauncher_crop_image_temp_filename";
	// Longest side the image is loaded at; a display-sized background still fits.
	private static final int MAX_SIDE = 2560;

	private CropImageView imageView;
	private CheckBox cropSquare;
	private CheckBox cropCircle;
	private Bitmap bitmap;

	/**
	 * A missing extra reads as 0; an aspect of 0 on either side means a free frame, and an output
	 * of 0 on either side keeps the frame's own size.
	 */
	private int outputX, outputY, aspectX, aspectY;
	private boolean scale, returnData, bgImage;
	private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cropimage);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			outputX = extras.getInt("outputX");
			outputY = extras.getInt("outputY");
			aspectX = extras.getInt("aspectX");
			aspectY = extras.getInt("aspectY");
			// scale defaults to true, so the crop is enlarged to outputX x outputY unless the
			// caller turns it off.
			scale = extras.getBoolean("scale", true);
			returnData = extras.getBoolean("return-data");
			bgImage = extras.getBoolean("bgImage");
			String format = extras.getString("outputFormat");
			if (format != null) {
				// The name must be a CompressFormat constant such as PNG or JPEG; JPEG is kept
				// when the extra is absent.
				outputFormat = Bitmap.CompressFormat.valueOf(format);
			}
		}

		bitmap = loadBitmap(intent.getData());
		if (bitmap == null) {
			Toast.makeText(this, getString(R.string.sidelauncher_background_image_settings_cropping_app_error),
					Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		imageView = (CropImageView) findViewById(R.id.image);
		imageView.setImage(bitmap, fixedAspect());

		cropSquare = (CheckBox) findViewById(R.id.checkBoxCropSquare);
		cropCircle = (CheckBox) findViewById(R.id.checkBoxCropCircle);
		// A square choice only where the caller asked for no aspect, a circle only for a
		// square frame; a background gets neither.
		cropSquare.setVisibility((bgImage || fixedAspect() > 0) ? View.GONE : View.VISIBLE);
		cropCircle.setVisibility((bgImage || (fixedAspect() > 0 && aspectX != aspectY)) ? View.GONE : View.VISIBLE);
		cropSquare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Unchecking square also unchecks circle, since a round frame needs a square one.
				if (!checked) {
					cropCircle.setChecked(false);
				}
				imageView.setAspect(checked ? 1f : fixedAspect());
			}
		});
		cropCircle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// With a free aspect, checking circle turns square on; with a fixed square aspect
				// the frame is already square.
				if (checked && fixedAspect() == 0) {
					cropSquare.setChecked(true);
				}
				imageView.setCircle(checked);
			}
		});

		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.discard).setOnClickListener(this);
		findViewById(R.id.buttonRotate).setOnClickListener(this);
	}

	/**
	 * Example: aspectX 16 and aspectY 9 give about 1.78; a 0 result asks CropImageView for a free
	 * frame.
	 */
	private float fixedAspect() {
		return (aspectX > 0 && aspectY > 0) ? (float) aspectX / aspectY : 0f;
	}

	/** Decodes the image, subsampled so that its longer side is at most MAX_SIDE. */
	private Bitmap loadBitmap(Uri uri) {
		if (uri == null) {
			return null;
		}
		ContentResolver cr = getContentResolver();
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			in = cr.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			CropImageUtils.closeSilently(in);
			int sample = 1;
			// Doubles the sample until the longer side fits: for 5000 x 3000, 5000 > 2560 gives 2,
			// then 2500 fits, so the image loads at 2500 x 1500.
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = cr.openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		} catch (SecurityException e) {
			return null;
		} finally {
			CropImageUtils.closeSilently(in);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.discard) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (id == R.id.buttonRotate) {
			Matrix m = new Matrix();
			m.postRotate(90);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			// The current shape is passed again so a square choice survives the rotation.
			imageView.setImage(bitmap, cropSquare.isChecked() ? 1f : fixedAspect());
		} else if (id == R.id.save) {
			save();
		}
	}

	private void save() {
		Bitmap cropped = cropBitmap();
		if (cropped == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent result = new Intent();
		if (returnData) {
			result.putExtra("data", cropped);
		} else {
			Uri uri = writeImage(cropped);
			if (uri == null) {
				Toast.makeText(this, getString(R.string.sidelauncher_background_image_settings_cropping_app_error),
						Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			result.setData(uri);
			result.setAction(uri.toString());
		}
		setResult(RESULT_OK, result);
		finish();
	}

	/** The frame's part of the image, at outputX x outputY when asked, masked when round. */
	private Bitmap cropBitmap() {
		RectF r = imageView.getCropRect();
		// The frame's rectangle is clamped into the bitmap and kept at least 1 px each way, so
		// createBitmap gets a valid region.
		int x = Math.max(0, Math.round(r.left));
		int y = Math.max(0, Math.round(r.top));
		int w = Math.max(1, Math.min(Math.round(r.width()), bitmap.getWidth() - x));
		int h = Math.max(1, Math.min(Math.round(r.height()), bitmap.getHeight() - y));
		int outW = (outputX > 0 && outputY > 0) ? outputX : w;
		int outH = (outputX > 0 && outputY > 0) ? outputY : h;
		// Example: a 400 x 300 frame with outputX 800, outputY 600 and scale false gives 400 x
		// 300; with scale true it gives 800 x 600.
		if (!scale && outW > w) {
			// No enlarging: the output keeps the frame's own size.
			outW = w;
			outH = h;
		}
		Bitmap out;
		try {
			Matrix m = new Matrix();
			m.setScale((float) outW / w, (float) outH / h);
			out = Bitmap.createBitmap(bitmap, x, y, w, h, m, true);
			// If the matrix result does not come out at exactly outW x outH, it is rescaled to
			// that size.
			if (out.getWidth() != outW || out.getHeight() != outH) {
				out = Bitmap.createScaledBitmap(out, outW, outH, true);
			}
			// The visibility check keeps a checked but hidden circle box from masking the output.
			if (cropCircle.isChecked() && cropCircle.getVisibility() == View.VISIBLE) {
				out = maskCircle(out);
			}
		} catch (OutOfMemoryError e) {
			return null;
		}
		return out;
	}

	private static Bitmap maskCircle(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		float cx = w / 2f, cy = h / 2f;
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				// Coordinates are normalised to the ellipse inscribed in the bitmap, so a
				// non-square output gets an oval. Example for w = h = 4: the corner pixel has dx =
				// dy = -0.75, and 0.5625 + 0.5625 = 1.125 > 1, so it turns transparent.
				float dx = (i + 0.5f - cx) / cx;
				float dy = (j + 0.5f - cy) / cy;
				if (dx * dx + dy * dy > 1f) {
					pixels[j * w + i] = 0;
				}
			}
		}
		// ARGB_8888 keeps the zeroed pixels transparent in the result.
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	private Uri writeImage(Bitmap cropped) {
		Bitmap.CompressFormat format = outputFormat;
		if (cropCircle.isChecked() && cropCircle.getVisibility() == View.VISIBLE) {
			// Only PNG keeps the transparent corners.
			format = Bitmap.CompressFormat.PNG;
		}
		Bundle extras = getIntent().getExtras();
		// EXTRA_OUTPUT is accepted either as a Uri or as a non-empty string to parse.
		Object output = (extras == null) ? null : extras.get(MediaStore.EXTRA_OUTPUT);
		Uri target = null;
		if (output instanceof Uri) {
			target = (Uri) output;
		} else if (output instanceof String && ((String) output).length() > 0) {
			target = Uri.parse((String) output);
		}

		if (target != null) {
			OutputStream os = null;
			try {
				os = getContentResolver().openOutputStream(target);
				cropped.compress(format, 90, os);
				return target;
			} catch (IOException e) {
				return null;
			} finally {
				CropImageUtils.closeSilently(os);
			}
		}

		FileOutputStream fos = null;
		try {
			fos = openFileOutput(TEMP_FILENAME, Context.MODE_PRIVATE);
			cropped.compress(format, 90, fos);
		} catch (IOException e) {
			return null;
		} finally {
			CropImageUtils.closeStream(fos);
		}
		ContentValues values = new ContentValues(5);
		values.put(MediaStore.Images.Media.TITLE, TEMP_FILENAME);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, TEMP_FILENAME);
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE,
				format == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg");
		// DATA carries the private file's absolute path; a null return from insert reaches save as
		// a failure.
		values.put(MediaStore.Images.Media.DATA, getFileStreamPath(TEMP_FILENAME).getPath());
		return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
}
