/*
 * Wraps one EGL window surface. makeCurrent binds it together with the EglCore context so GL calls
 * draw into it, and swapBuffers hands the drawn frame to the Surface. setPresentationTime stamps
 * that frame for a consumer such as an encoder. release destroys the EGL surface, and also the
 * Surface only when releaseSurface was true.
 */
package com.tallelio.ecam_commonfiles.gles;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on a Surface (the screen or the encoder's input), drawn through an
 * EglCore's context.
 */
public class WindowSurface {
	private final EglCore mEglCore;
	private final Surface mSurface;
	private final boolean mReleaseSurface;
	private final EGLSurface mEGLSurface;

	public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
		mEglCore = eglCore;
		mSurface = surface;
		mReleaseSurface = releaseSurface;
		int[] surfaceAttribs = { EGL14.EGL_NONE };
		mEGLSurface = EGL14.eglCreateWindowSurface(eglCore.mDisplay, eglCore.mConfig, surface, surfaceAttribs, 0);
	}

	public void makeCurrent() {
		EGL14.eglMakeCurrent(mEglCore.mDisplay, mEGLSurface, mEGLSurface, mEglCore.mContext);
	}

	public boolean swapBuffers() {
		return EGL14.eglSwapBuffers(mEglCore.mDisplay, mEGLSurface);
	}

	public void setPresentationTime(long nsecs) {
		EGLExt.eglPresentationTimeANDROID(mEglCore.mDisplay, mEGLSurface, nsecs);
	}

	public void release() {
		EGL14.eglDestroySurface(mEglCore.mDisplay, mEGLSurface);
		if (mReleaseSurface && mSurface != null) {
			mSurface.release();
		}
	}
}
