/*
 * Preference category that, after the standard binding, restyles its title view with white text on
 * a gray background.
 */
package com.lansator.litesub.settings;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomizedPreferenceCategory extends PreferenceCategory {
    public CustomizedPreferenceCategory(Context context) {
        super(context);
    }

    public CustomizedPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The title is found by the platform id android.R.id.title and used with no null check, so
        // the category layout must contain that view.
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        titleView.setBackgroundColor(Color.GRAY);
        titleView.setTextColor(Color.WHITE);
    }
}
