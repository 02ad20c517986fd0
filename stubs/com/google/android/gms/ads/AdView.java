/*
 * Stand-in for Google Mobile Ads' AdView (play-services-ads is not rebuilt here). It is an empty
 * FrameLayout: it loads and shows no ad. Only the members the app calls are here; removeAllViews
 * comes from ViewGroup.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
