/*
 * Compiles a fixed vertex shader and an external-texture fragment shader, links them, and keeps
 * the program with its attribute and uniform locations for FullFrameRect to read. Construction
 * needs a current GLES 2 context, and every GL object it makes belongs to that context.
 */
package com.tallelio.ecam_commonfiles.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * A GLES 2 program that samples a texture through the texture matrix.
 */
public class Texture2dProgram {
	public enum ProgramType {
		/** The camera's external texture (GL_TEXTURE_EXTERNAL_OES). */
		TEXTURE_EXT
	}

	private static final String VERTEX_SHADER =
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"  gl_Position = aPosition;\n" +
			"  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER_EXT =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

	final int mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
	final int mProgram;
	final int maPosition;
	final int maTextureCoord;
	final int muTexMatrix;

	public Texture2dProgram(ProgramType programType) {
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_EXT));
		GLES20.glLinkProgram(mProgram);
		int[] status = new int[1];
		GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
		// A link failure throws with GL's info log, so a broken program shows up at construction
		// rather than as a blank frame.
		if (status[0] != GLES20.GL_TRUE) {
			throw new RuntimeException("program link failed: " + GLES20.glGetProgramInfoLog(mProgram));
		}
		maPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
		maTextureCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
		muTexMatrix = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		// A compile status of 0 means failure; the shader log goes into the exception.
		if (status[0] == 0) {
			throw new RuntimeException("shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}
}
