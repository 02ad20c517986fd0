/*
 * Shows the fixed PRESETS drawables in a grid and returns the picked one as an android.resource
 * Uri. onCreate sets up an anonymous adapter over the array, and onItemClick builds the Uri from
 * the same array index.
 */
package com.lansator.litesub.sidelauncher.cropimage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
 * Picks one of the app's preset background images. A tap returns RESULT_OK with the image's
 * android.resource Uri as data, which the caller hands to CropImageActivity like a picked image.
 */
public class CropPresetPickerActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Resource ids of the offered images; grid position i shows and returns entry i.
	 */
	private static final int[] PRESETS = { R.drawable.preset_bg_1, R.drawable.preset_bg_2,
			R.drawable.preset_bg_3, R.drawable.preset_bg_4 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preference_preset_bg_picker);

		final int size = (int) (96 * getResources().getDisplayMetrics().density);
		GridView gridView = (GridView) findViewById(R.id.cropPicerGridView);
		gridView.setColumnWidth(size);
		gridView.setAdapter(new BaseAdapter() {
			public int getCount() {
				return PRESETS.length;
			}

			public Object getItem(int position) {
				return PRESETS[position];
			}

			public long getItemId(int position) {
				// The resource id doubles as the row id.
				return PRESETS[position];
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = (ImageView) convertView;
				if (view == null) {
					view = new ImageView(CropPresetPickerActivity.this);
					// Cells are 96dp wide and 16:9 tall, so 288 wide gives 512 tall.
					view.setLayoutParams(new AbsListView.LayoutParams(size, size * 16 / 9));
					view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				view.setImageResource(PRESETS[position]);
				return view;
			}
		});
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The Uri holds the package as its authority and the numeric resource id as its only path
		// segment. ContentResolver can open that form as a stream, just as it opens a MediaStore
		// Uri.
		Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
				.authority(getPackageName()).appendPath(String.valueOf(PRESETS[position])).build();
		Intent result = new Intent();
		result.setData(uri);
		setResult(RESULT_OK, result);
		finish();
	}
}
