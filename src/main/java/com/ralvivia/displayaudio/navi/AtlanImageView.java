package com.ralvivia.displayaudio.navi;

import android.content.Context;
import android.widget.ImageView;

/**
 * Covers the map with a still image until the GL surface is ready; MainActivity sizes it and
 * shows or hides it.
 */
public class AtlanImageView extends ImageView
{
	public AtlanImageView(Context context)
	{
		super(context);
		setImageResource(R.drawable.ic_launcher);
		// FIT_XY stretches the image over the whole view, whatever size MainActivity gives it.
		setScaleType(ScaleType.FIT_XY);
	}
}
