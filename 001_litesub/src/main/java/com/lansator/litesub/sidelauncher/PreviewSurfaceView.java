/*
 * A SurfaceView subclass that adds nothing beyond a context-only constructor.
 */
package com.lansator.litesub.sidelauncher;

import android.content.Context;
import android.view.SurfaceView;

public class PreviewSurfaceView extends SurfaceView
{
	public PreviewSurfaceView(Context context)
	{
		super(context);
	}
}
