/*
 * Drives a native UI renderer from this view's surface lifecycle. surfaceCreated passes the new
 * Surface to createUISF, surfaceChanged reports changes through changedUISF only while started,
 * and surfaceDestroyed calls destroyUISF. The mStarted flag limits createUISF to one call per
 * surface.
 */
package com.ralvivia.displayaudio.navi;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AtlanUISurfaceView extends SurfaceView implements SurfaceHolder.Callback
{ 	 
	private Context mContext;
	private SurfaceHolder mSurfaceHolder;
	private Surface mSurface;
	private boolean mStarted;
	
	public AtlanUISurfaceView(Context context) 
	{
		super(context);	
		mContext = context;
		getHolder().addCallback(this);
		mStarted = false;
	}

	public native int createUISF(Surface surface);
	public native int changedUISF();
	public native int destroyUISF();

	public void surfaceCreated(SurfaceHolder holder) 
	{
		mSurfaceHolder = holder;
		mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
		
		if (mSurfaceHolder != null)
		{
			mSurface = mSurfaceHolder.getSurface();	
		}
		else
		{
			mSurface = null;
		}
		
		// mStarted is cleared on destroy, so a recreated surface reaches createUISF again.
		if (mStarted == false)	
		{
			createUISF(mSurface);
		}
		
		mStarted = true;		
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		// Changes that arrive before creation, or after destruction, are not reported to native
		// code.
		if (mStarted == true)	
		{
			changedUISF();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mSurfaceHolder = null;
		destroyUISF();
		mStarted = false;
	}
}
