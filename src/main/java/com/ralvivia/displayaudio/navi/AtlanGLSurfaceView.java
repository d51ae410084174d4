/*
 * Hands this view's drawing surface to native code for GL rendering, and tells native code when
 * the surface goes away. Only surfaceChanged reports a new surface, and it starts native rendering
 * once per surface. surfaceDestroyed tears rendering down and clears mStarted, so the next surface
 * starts it again.
 */
package com.ralvivia.displayaudio.navi;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AtlanGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{ 	 
	private Context mContext;
	private SurfaceHolder mSurfaceHolder;
	private Surface mSurface;
	/**
	 * True from the first surfaceChanged that calls createGLSF until the next surfaceDestroyed;
	 * repeated surfaceChanged calls in between skip createGLSF.
	 */
	private boolean mStarted;
	
	public AtlanGLSurfaceView(Context context) 
	{
		super(context);	
		mContext = context;
		getHolder().addCallback(this);
		mStarted = false;
	}

	public native int createGLSF(Surface surface);
	public native int changedGLSF();
	public native int destroyGLSF();
	public native boolean isGLSFInit();
	public native boolean isGLSFDestory();
	public native int saveScreenshot(String filename);

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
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
		
		if (mStarted == false)	
		{
			createGLSF(mSurface);
		}
		
		mStarted = true;		
	}

	public void surfaceCreated(SurfaceHolder holder) 
	{

	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mSurfaceHolder = null;
		destroyGLSF();
		mStarted = false;
	}	
}
