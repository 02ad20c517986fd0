/*
 * Preference that holds an integer and offers four buttons to step it down or up by a small or a
 * large step. Each step is clamped to a minimum and maximum and saved with persistInt. The range
 * and both steps come from the IntValueChangePreference styleable in the constructor, and the
 * starting value comes from onSetInitialValue.
 */
package com.lansator.litesub.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lansator.litesub.R;

public class IntValueChangePreference extends Preference {
	private int value = 0;
	private int minValue = 0;
	private int maxValue = 1000;
	private int smallStep = 1;
	private int largeStep = 10;

	public IntValueChangePreference(Context context, AttributeSet attrs) {
		super(context,attrs);
		setWidgetLayoutResource(R.layout.preference_widget_int_value_change);
		final int MIN_INT_VALUE=-1000000;
		final int MAX_INT_VALUE=1000000;

		// When the attributes are absent, the range falls back to -1000000 to 1000000, the large
		// step to 5 and the small step to 1, replacing the field initializers.
		final TypedArray as = context.obtainStyledAttributes(attrs, R.styleable.IntValueChangePreference);
		minValue = as.getInt(2, MIN_INT_VALUE);
		maxValue = as.getInt(1, MAX_INT_VALUE);
		largeStep = as.getInt(0,5);
		smallStep = as.getInt(3,1);
		as.recycle();
	}

	public void setValue(int value) {
		// Changes only the in-memory value; nothing is persisted until a button is pressed.
		this.value = value;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		Button minus1Button = (Button)view.findViewById(R.id.buttonMinus1);
		minus1Button.setText("-"+String.valueOf(smallStep));
		minus1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clamps after stepping: with value 3, minValue 0 and smallStep 5, the result is
				// 0, which is then persisted.
				value -= smallStep;
				if( value < minValue ) {
					value = minValue;
				}
				persistInt(value);
			}
		});
		Button minus2Button = (Button)view.findViewById(R.id.buttonMinus2);
		minus2Button.setText("-"+String.valueOf(largeStep));
		minus2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				value -= largeStep;
				if( value < minValue ) {
					value = minValue;
				}
				persistInt(value);
			}
		});
		Button plus1Button = (Button)view.findViewById(R.id.buttonPlus1);
		plus1Button.setText("+"+String.valueOf(smallStep));
		plus1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				value += smallStep;
				if( value > maxValue ) {
					value = maxValue;
				}
				persistInt(value);
			}
		});
		Button plus2Button = (Button)view.findViewById(R.id.buttonPlus2);
		plus2Button.setText("+"+String.valueOf(largeStep));
		plus2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				value += largeStep;
				if( value > maxValue ) {
					value = maxValue;
				}
				persistInt(value);
			}
		});
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Uses 130 when the XML default attribute has no integer value.
		return a.getInteger(index, 130);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// Falls back to the in-memory value, 0 before any setValue call, when nothing is
			// persisted.
			value = getPersistedInt(value);
		} else {
			value = (Integer) defaultValue;
			persistInt(value);
		}
	}
}
