/*
 * Sets up EGL once for the GL work. It initializes the default display, takes the first config
 * with 8-bit RGB that can run GLES 2, and creates a GLES 2 context, sharing objects with
 * sharedContext when one is given. WindowSurface reads the package-private display, config and
 * context to create and bind its surfaces, so an EglCore must outlive every WindowSurface built on
 * it. A failure to initialize or to find a config throws RuntimeException.
 */
package com.tallelio.ecam_commonfiles.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * The EGL display, config and GLES 2 context that the window surfaces draw through.
 */
public class EglCore {
	/** The config can feed a MediaCodec input surface, so the encoder can share the context. */
	public static final int FLAG_RECORDABLE = 0x01;

	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	final EGLDisplay mDisplay;
	final EGLConfig mConfig;
	final EGLContext mContext;

	public EglCore(EGLContext sharedContext, int flags) {
		mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
			throw new RuntimeException("eglInitialize failed");
		}
		int[] configAttribs = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_NONE, 0,	// room for EGL_RECORDABLE_ANDROID
				EGL14.EGL_NONE
		};
		// Indices 8 and 9 start out as the pair EGL_NONE, 0. EGL stops reading at the first
		// EGL_NONE, so without the flag the list ends there. With the flag, the recordable pair is
		// read and the list ends at index 10.
		if ((flags & FLAG_RECORDABLE) != 0) {
			configAttribs[8] = EGL_RECORDABLE_ANDROID;
			configAttribs[9] = 1;
		}
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!EGL14.eglChooseConfig(mDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0)) {
			throw new RuntimeException("no EGL config");
		}
		mConfig = configs[0];
		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		mContext = EGL14.eglCreateContext(mDisplay, mConfig,
				sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext, contextAttribs, 0);
	}

	/** Releases the context and the display, after the surfaces drawn through them. */
	public void release() {
		EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroyContext(mDisplay, mContext);
		EGL14.eglReleaseThread();
		EGL14.eglTerminate(mDisplay);
	}
}
