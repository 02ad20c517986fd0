/*
 * Builds an AlertDialog for choosing a color. The user picks hue on a vertical strip and
 * saturation/brightness in a box, with an optional alpha slider and a button that loads a default
 * color. The selection lives in the shared hsv array plus the separate alpha field. Each touch,
 * slider or button handler writes into these, repaints the new-color swatch from getColor() and
 * moves the cursor or target marker. Marker positions need measured view sizes, so they are first
 * placed by a one-shot layout listener. OK and Cancel, or cancelling the dialog, report to the
 * optional listener.
 */
package com.lansator.litesub.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansator.litesub.R;

public class ColorPickerDialog {

	/**
	 * Receives the final ARGB color when OK is pressed, or a cancellation from either the Cancel
	 * button or the dialog being cancelled.
	 */
	public interface ColorPickerListener {
		
		public void onColorSelected(ColorPickerDialog dialog, int color);
		public void onCancelled(ColorPickerDialog dialog);
		
	}

	final View hueView;
	final View oldColorView;
    final View newColorView;
    final ImageView targetView;
    final ImageView cursorView;
    final ViewGroup container;
    final SeekBar alphaSeekBar;
    final Button defaultButton;
    
    final int defaultColor;

	/**
	 * Hue kept in [0, 360), saturation and brightness in [0, 1]; every handler reads and writes
	 * this one array.
	 */
	final float[] hsv = new float[3];
	/**
	 * Alpha is held apart from hsv because colorToHSV does not keep it; it comes from the starting
	 * color, the seek bar or the default color.
	 */
	int alpha = 0;

	final ColorPickerBox satBriBox;
	
	final AlertDialog dialog;
	
	final ColorPickerListener listener;

	/**
	 * color fills both swatches and the initial selection; defColor is only used by the default
	 * button; transparency only shows or hides the slider and its label, so the starting alpha is
	 * kept either way.
	 */
	public ColorPickerDialog(final Context context, final int color, final int defColor, final String title, final boolean transparency, final ColorPickerListener listener) {
		
		this.listener = listener;
		Color.colorToHSV(color, hsv);
		final LayoutInflater inflater = LayoutInflater.from(context);
		
		final View view = inflater.inflate(R.layout.colorpicker_dialog, null);
		hueView = view.findViewById(R.id.colorpicker_viewHue);
		satBriBox = (ColorPickerBox)view.findViewById(R.id.colorpicker_viewSatBri);
		cursorView = (ImageView)view.findViewById(R.id.colorpicker_cursor);
		oldColorView = view.findViewById(R.id.colorpicker_warnaLama);
		newColorView = view.findViewById(R.id.colorpicker_warnaBaru);
		targetView = (ImageView)view.findViewById(R.id.colorpicker_target);
		container = (ViewGroup)view.findViewById(R.id.colorpicker_viewContainer);
		alphaSeekBar = (SeekBar)view.findViewById(R.id.seekBarTransparency);
		alpha = Color.alpha(color);
		alphaSeekBar.setProgress(alpha);
		alphaSeekBar.setVisibility(transparency ? View.VISIBLE : View.GONE);
		((TextView)view.findViewById(R.id.TextViewTransparency)).setVisibility(transparency ? View.VISIBLE : View.GONE);
		defaultColor = defColor;
		defaultButton = (Button)view.findViewById(R.id.buttonSetDefault);
		
		// The box is drawn for the starting hue so its gradient matches before any touch.
		satBriBox.setHue(getHue());
		oldColorView.setBackgroundColor(color);
		newColorView.setBackgroundColor(color);
		
		hueView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				// Only down, move and up change the color; other actions are left unconsumed.
				if (event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_UP) return false;
				
				float y = event.getY();
				if (y < 0.f) y = 0.f;
				// A touch below the strip is pulled just inside it so the hue stays slightly above
				// 0 instead of wrapping.
				if (y > hueView.getMeasuredHeight()) y = hueView.getMeasuredHeight() - 0.001f;
				// Top maps to 360 and bottom to 0: on a 360-pixel strip a touch at y = 90 gives
				// 360 - 1 * 90 = 270.
				float hue = 360.f - 360.f / hueView.getMeasuredHeight() * y;
				// 360 and 0 are the same hue; storing 0 keeps the value inside [0, 360).
				if (hue == 360.f) hue = 0.f;
				setHue(hue);
				
				satBriBox.setHue(getHue());
				
				updateCursor();
				newColorView.setBackgroundColor(getColor());
				return true;
			}
		
		});
		
		satBriBox.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_UP) return false;
				
				float x = event.getX();
				float y = event.getY();
				
				// Touches outside the box are clamped to its edges so saturation and brightness
				// stay within 0..1.
				if (x < 0.f) x = 0.f;
				if (x > satBriBox.getMeasuredWidth()) x = satBriBox.getMeasuredWidth();
				if (y < 0.f) y = 0.f;
				if (y > satBriBox.getMeasuredHeight()) y = satBriBox.getMeasuredHeight();
				
				// Saturation grows left to right, brightness falls top to bottom: in a 200x200 box
				// a touch at (50, 150) gives saturation 0.25 and brightness 1 - 0.75 = 0.25.
				setSaturation(1.f / satBriBox.getMeasuredWidth() * x);
				setBrightness(1.f - (1.f / satBriBox.getMeasuredHeight() * y));
				
				// Hue is unchanged here, so only the target marker moves and the box keeps its
				// gradient.
				updateTargetPosition();
				
				newColorView.setBackgroundColor(getColor());
				return true;
			}
		
		});

		// OK hands over getColor(); both the Cancel button and a cancel of the dialog itself end
		// in onCancelled.
		dialog = new AlertDialog.Builder(context)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) listener.onColorSelected(ColorPickerDialog.this, getColor());
			}
		
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if(listener != null) listener.onCancelled(ColorPickerDialog.this);
			}
			
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				if(listener != null) listener.onCancelled(ColorPickerDialog.this);
			}
			
		})
		.create();

		// Zero spacing, so the custom layout fills the dialog's content area.
		dialog.setView(view, 0, 0, 0, 0);
		
		if (title != null) dialog.setTitle(title);
		
		// Assign update positions after first layout!
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			public void onGlobalLayout() {
				// Measured sizes are zero until the first layout, so markers are placed here once;
				// the listener then removes itself so later layouts leave user positions alone.
				updateCursor();
				updateTargetPosition();
				// Remove listener
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
			}
		
		});
		
		alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs for user drags and for setProgress calls from the default button, keeping
				// alpha in step with the slider.
				alpha = progress;
				newColorView.setBackgroundColor(getColor());
			}
		});
		
		defaultButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Replaces all four components with the default color; the setProgress call below
				// also fires onProgressChanged, which repaints the swatch too.
				Color.colorToHSV(defaultColor, hsv);
				alpha = Color.alpha(defaultColor);
				alphaSeekBar.setProgress(alpha);
				
				updateCursor();
				updateTargetPosition();
				
				newColorView.setBackgroundColor(getColor());
				
				satBriBox.setHue(getHue());
				
			}
		
		});
		
	}
	
	private void setHue(float hue) {
		hsv[0] = hue;
	}
	
	private void setSaturation(float sat) {
		hsv[1] = sat;
	}
	
	private void setBrightness(float bri) {
		hsv[2] = bri;
	}
	
	/**
	 * Get the current selected color.
	 * This will combine the hue, saturation and brightness into a single int.
	 * @return Color as int
	 */
	private int getColor() {
		// HSVToColor gives an opaque color whose alpha is then replaced: hsv {0, 1, 1} with alpha
		// 128 yields 0x80FF0000.
		int c = Color.HSVToColor(hsv);
		return Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c));
	}
	
	private float getHue() {
		return hsv[0];
	}
		
	private float getSaturation() {
		return hsv[1];
	}
	
	private float getBrightness() {
		return hsv[2];
	}
	
	
	protected void updateCursor() {
		// Inverse of the touch mapping: hue 270 on a 360-pixel strip gives y = 90; hue 0 would
		// give the bottom and is moved to the top, matching where a top touch lands.
		float y = hueView.getMeasuredHeight() - (getHue() * hueView.getMeasuredHeight() / 360.f);
		if (y == hueView.getMeasuredHeight()) y = 0.f;
		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)cursorView.getLayoutParams();
		// Centers the cursor on the strip's left edge at height y; margins are relative to the
		// container's padded area, hence the padding subtraction.
		layoutParams.leftMargin = (int) (hueView.getLeft() - Math.floor(cursorView.getMeasuredWidth()/2) - container.getPaddingLeft());
		layoutParams.topMargin = (int) (hueView.getTop() + y - Math.floor(cursorView.getMeasuredHeight()/2) - container.getPaddingTop());
		cursorView.setLayoutParams(layoutParams);
	}
	
	protected void updateTargetPosition() {
		// Inverse of the box touch mapping: saturation 0.25 and brightness 0.25 in a 200x200 box
		// give (50, 150).
		final float x = getSaturation() * satBriBox.getMeasuredWidth();
		final float y = (1.f - getBrightness()) * satBriBox.getMeasuredHeight();
		
		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)targetView.getLayoutParams();
		// Centers the target image on that point, in margins relative to the container's padding.
		layoutParams.leftMargin = (int) (satBriBox.getLeft() + x - Math.floor(targetView.getMeasuredWidth()/2) - container.getPaddingLeft());
		layoutParams.topMargin = (int) (satBriBox.getTop() + y - Math.floor(targetView.getMeasuredHeight()/2) - container.getPaddingTop());
		targetView.setLayoutParams(layoutParams);
	}
	
	public AlertDialog getDialog() {
		return dialog;
	}
	
	public void show() {
		dialog.show();
	}

}
