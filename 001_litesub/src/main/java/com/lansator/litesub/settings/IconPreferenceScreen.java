/*
 * Preference that keeps its own icon drawable and shows it in a custom layout's icon view on each
 * bind. The drawable is read once from the IconPreferenceScreen styleable attributes. The getIcon
 * and setIcon overrides read and write that same field, so the next bind shows whatever setIcon
 * last stored.
 */
package com.lansator.litesub.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lansator.litesub.R;

public class IconPreferenceScreen extends Preference {

    private Drawable iconDrawable;

    public IconPreferenceScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_icon);
        // Reads the drawable at index 0 of the styleable array, then recycles the TypedArray so it
        // goes back to the pool.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreferenceScreen, defStyleAttr, 0);
        iconDrawable = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public Drawable getIcon() {
        return iconDrawable;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        ImageView imageView = (ImageView) view.findViewById(R.id.preference_icon);
        // Leaves the image untouched when the layout has no icon view; a null drawable clears it.
        if (imageView != null) {
            imageView.setImageDrawable(iconDrawable);
        }
    }

    @Override
    public void setIcon(Drawable icon) {
        // Only a real change triggers notifyChanged and a rebind; null to null, or an equals
        // match, is ignored.
        if ((icon == null && iconDrawable != null) || (icon != null && !icon.equals(iconDrawable))) {
            iconDrawable = icon;
            notifyChanged();
        }
    }

}
