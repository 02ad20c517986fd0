/*
 * The colour lives in value: onSetInitialValue loads or seeds it, each bind paints it, and a
 * dialog pick replaces it. defaultColor is captured from the XML default and handed to the dialog
 * along with the current colour.
 */
package com.lansator.litesub.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.lansator.litesub.R;

/**
 * A colour preference: a click opens ColorPickerDialog and the picked colour is stored as an int
 * under the key. The widget (ColorPickerPrefWidgetView) shows the stored colour.
 */
public class ColorPickerPreference extends Preference {

	/**
	 * Current colour as an ARGB int; it is 0 until onSetInitialValue runs.
	 */
	int value;
	int defaultColor;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.colorpicker_pref_widget);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The lookup is null-checked, so a widget layout without the box is skipped.
		View box = view.findViewById(R.id.colorpicker_pref_widget_kotak);
		if (box != null) box.setBackgroundColor(value);
	}

	@Override
	protected void onClick() {
		new ColorPickerDialog(getContext(), value, defaultColor, getTitle() == null ? null : getTitle().toString(), true,
				new ColorPickerDialog.ColorPickerListener() {
			public void onColorSelected(ColorPickerDialog dialog, int color) {
				// If a change listener returns false, the pick is vetoed and nothing is stored or
				// redrawn.
				if (!callChangeListener(color)) return;
				value = color;
				persistInt(value);
				// notifyChanged makes the list rebind, so the widget repaints with the new colour.
				notifyChanged();
			}

			public void onCancelled(ColorPickerDialog dialog) {
			}
		}).show();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A missing default attribute reads as 0.
		defaultColor = a.getInteger(index, 0);
		return defaultColor;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// The fallback is the field's current value, which is 0 when nothing was stored
			// before.
			value = getPersistedInt(value);
		} else {
			value = (Integer) defaultValue;
			persistInt(value);
		}
	}
}
