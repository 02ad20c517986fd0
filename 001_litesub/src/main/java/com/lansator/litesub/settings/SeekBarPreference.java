/*
 * Integer preference shown as a seek bar with down and up buttons in its widget layout. The range
 * is 0 to the android "max" attribute, 100 when that is absent, and a missing default falls back
 * to 50. Dragging and both buttons all end in onStopTrackingTouch. It offers the new value to the
 * change listener and persists it, or restores savedProgress if the listener refuses.
 */
package com.lansator.litesub.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.lansator.litesub.R;

public class SeekBarPreference extends Preference implements
		SeekBar.OnSeekBarChangeListener {

	private int maxProgress = 100;
	private int progress;
	/**
	 * Last persisted value, used to roll back a refused change.
	 */
	private int savedProgress;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setWidgetLayoutResource(R.layout.preference_widget_seekbar);
		
		this.maxProgress = attrs.getAttributeIntValue(
		        "http://schemas.android.com/apk/res/android",
		        "max",
		        100);
	}
	

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		final SeekBar seekBar = (SeekBar)view.findViewById(R.id.pref_seekbar);
		if (seekBar != null) {
			seekBar.setMax(maxProgress);
			seekBar.setProgress(progress);
			seekBar.setOnSeekBarChangeListener(SeekBarPreference.this);
		}

		// down button
		((ImageButton)view.findViewById(R.id.imageButtonDown)).
				setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap moves one step, clamped at 0, and is treated like the end of a drag so
				// the value is persisted.
				progress--;
				if(progress < 0) {
					progress = 0;
				}
				seekBar.setProgress(progress);
				seekBar.invalidate();
				onStopTrackingTouch(seekBar);
			}
		});

		// up button
		((ImageButton)view.findViewById(R.id.imageButtonUp)).
				setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				progress++;
				// Clamped at maxProgress; for example with max 100, a tap at 100 stays at 100.
				if(progress > maxProgress) {
					progress = maxProgress;
				}
				seekBar.setProgress(progress);
				seekBar.invalidate();
				onStopTrackingTouch(seekBar);
			}
		});
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInteger(index, 50);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// When nothing is stored yet, the current progress is the fallback.
			progress = getPersistedInt(progress);
		} else {
			progress = (Integer) defaultValue;
			persistInt(progress);
		}
		savedProgress = progress;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		progress = seekBar.getProgress();
		if (!callChangeListener(progress)) {
			progress = savedProgress;
		}
		persistInt(progress);
		savedProgress = progress;
	}
}
