/*
 * Fills a grid with the images the MediaStore query returns and finishes with the one the user
 * taps. onCreate builds the grid first. It then either asks for the read permission or loads
 * straight away; onRequestPermissionsResult loads on a grant and finishes on a refusal. loadImages
 * fills the shared images list. The inner adapter reads that list by position, and onItemClick
 * indexes it with the same position. Thumbnails are decoded only when getView asks for them and
 * are kept in a cache keyed by Uri.
 */
package com.lansator.litesub.sidelauncher.cropimage;

import java.io.InputStream;
import java.util.ArrayList;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lansator.litesub.R;

/**
 * The built-in image picker: a grid of the images MediaStore knows, newest first. A tap returns
 * RESULT_OK with the image's content Uri as data; back returns RESULT_CANCELED.
 */
public class CropImagePickerActivity extends Activity implements AdapterView.OnItemClickListener {

	private final ArrayList<Uri> images = new ArrayList<Uri>();
	/**
	 * LruCache's default sizeOf counts each entry as 1, so this holds at most 120 thumbnails and
	 * evicts the least recently used one past that.
	 */
	private final LruCache<Uri, Bitmap> thumbnails = new LruCache<Uri, Bitmap>(120);
	private GridView gridView;
	private int thumbSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cropimage_picker);
		// The thumbnail edge is 96dp in pixels; at density 3 that is 288. The same value sets the
		// column width and the cell size.
		thumbSize = (int) (96 * getResources().getDisplayMetrics().density);

		gridView = (GridView) findViewById(R.id.cropPicerGridView);
		gridView.setColumnWidth(thumbSize);
		gridView.setAdapter(new ThumbnailAdapter());
		gridView.setOnItemClickListener(this);

		// From API 33 image reads need READ_MEDIA_IMAGES; older releases use
		// READ_EXTERNAL_STORAGE.
		String permission = (Build.VERSION.SDK_INT >= 33) ? Manifest.permission.READ_MEDIA_IMAGES
				: Manifest.permission.READ_EXTERNAL_STORAGE;
		// Runtime requests exist only from API 23; below that the permission is granted at
		// install, so loading goes ahead.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { permission }, 1);
		} else {
			loadImages();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is not checked, since this activity makes only one request. An empty
		// result array counts as a refusal.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadImages();
		} else {
			// Finishing without setResult hands the caller RESULT_CANCELED, the same as pressing
			// back.
			finish();
		}
	}

	private void loadImages() {
		// Clearing first keeps a repeated call from listing images twice.
		images.clear();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Only the _ID column is read, and the content Uri is rebuilt from it by appending
				// the id to the table Uri.
				images.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
			}
			cursor.close();
		}
		((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent result = new Intent();
		// The adapter's position matches the list index, so the tapped cell maps straight to its
		// Uri.
		result.setData(images.get(position));
		setResult(RESULT_OK, result);
		finish();
	}

	private Bitmap thumbnail(Uri uri) {
		Bitmap bitmap = thumbnails.get(uri);
		if (bitmap != null) {
			return bitmap;
		}
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size, without allocating pixels.
			options.inJustDecodeBounds = true;
			in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			CropImageUtils.closeSilently(in);
			int sample = 1;
			// The sample doubles while the shorter side, at the next sample, still covers the
			// thumbnail. For a 4000x3000 image and a 288 edge: 3000/2, /4 and /8 are all at least
			// 288, but 3000/16 = 187 is not, so the sample is 8 and the decode is about 500x375.
			while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= thumbSize) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			// If either pass throws or runs out of memory, bitmap stays null and nothing is
			// cached, so the next getView for that cell tries again.
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		} finally {
			CropImageUtils.closeSilently(in);
		}
		if (bitmap != null) {
			thumbnails.put(uri, bitmap);
		}
		return bitmap;
	}

	private class ThumbnailAdapter extends BaseAdapter {
		public int getCount() {
			return images.size();
		}

		public Object getItem(int position) {
			return images.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = (ImageView) convertView;
			// Recycled cells already carry the square size and crop scale, so only new views set
			// them up.
			if (view == null) {
				view = new ImageView(CropImagePickerActivity.this);
				view.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// A null thumbnail leaves the cell empty.
			view.setImageBitmap(thumbnail(images.get(position)));
			return view;
		}
	}
}
