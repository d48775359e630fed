/*
 * Activity that opens a GLSurfaceView only to read the GL_RENDERER string on the GL thread. It
 * hands the string to the main thread through a Handler, passes it with the intent's salt to
 * Tap2Android.setOpenGL, then finishes.
 */
package com.velronix.android;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Tap2_TestGL extends Activity
{
	int salt = 0;
	GLSurfaceView glView;
	/**
	 * Built while the activity is created on the main thread, so returnResult and finish run there
	 * rather than on the GL thread.
	 */
	final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == 0)
			{
				returnResult((String)msg.obj);
			}
		}
	};
	GLSurfaceView.Renderer renderer = new GLSurfaceView.Renderer()
	{
		@Override
		public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig)
		{
			gl10.glClearColor(8, 8, 8, 0);
			String g = gl10.glGetString(GL10.GL_RENDERER);
			// What 0 is the only message the handler acts on.
			Message.obtain(handler, 0, g).sendToTarget();
		}

		@Override
		public void onSurfaceChanged(GL10 gl10, int w, int h)
		{}

		@Override
		public void onDrawFrame(GL10 gl10)
		{}
	};

	public void returnResult(String _s)
	{
		Tap2Android.setOpenGL(salt, _s);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			// Falls back to 0 when the intent has no salt extra.
			salt = getIntent().getIntExtra("salt", 0);
			glView = new GLSurfaceView(this);
			glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
			glView.setRenderer(renderer);
			setContentView(glView);
		}
		catch(Exception e)
		{
			// An empty renderer still reaches setOpenGL, so SDK init can go on without GL details.
			returnResult("");
		}
	}
}
