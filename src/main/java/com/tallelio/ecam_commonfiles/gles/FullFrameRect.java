/*
 * Renders one quad over the whole viewport, sampled from a texture, using the shader, attribute
 * and uniform handles that a Texture2dProgram holds. createTextureObject makes the texture that a
 * SurfaceTexture streams into, and drawFrame is called once per frame with the matrix that the
 * texture supplies. Both need the owning EGL context current on the calling thread.
 */
package com.tallelio.ecam_commonfiles.gles;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with a Texture2dProgram.
 */
public class FullFrameRect {
	// Two triangles as a strip: x, y for the viewport corners, s, t for the texture.
	private static final FloatBuffer POSITIONS = floats(-1, -1, 1, -1, -1, 1, 1, 1);
	private static final FloatBuffer TEX_COORDS = floats(0, 0, 1, 0, 0, 1, 1, 1);

	private final Texture2dProgram mProgram;

	public FullFrameRect(Texture2dProgram program) {
		mProgram = program;
	}

	/**
	 * Creates a texture of the program's target, for a SurfaceTexture to fill.
	 */
	public int createTextureObject() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(mProgram.mTextureTarget, textures[0]);
		GLES20.glTexParameteri(mProgram.mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(mProgram.mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(mProgram.mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(mProgram.mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return textures[0];
	}

	public void drawFrame(int textureId, float[] texMatrix) {
		GLES20.glUseProgram(mProgram.mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(mProgram.mTextureTarget, textureId);
		GLES20.glUniformMatrix4fv(mProgram.muTexMatrix, 1, false, texMatrix, 0);
		GLES20.glEnableVertexAttribArray(mProgram.maPosition);
		// A stride of 8 is two 4-byte floats, so each vertex reads one x, y pair from the shared
		// static buffer.
		GLES20.glVertexAttribPointer(mProgram.maPosition, 2, GLES20.GL_FLOAT, false, 8, POSITIONS);
		GLES20.glEnableVertexAttribArray(mProgram.maTextureCoord);
		GLES20.glVertexAttribPointer(mProgram.maTextureCoord, 2, GLES20.GL_FLOAT, false, 8, TEX_COORDS);
		// Four vertices in strip order make two triangles that together cover the viewport.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(mProgram.maPosition);
		GLES20.glDisableVertexAttribArray(mProgram.maTextureCoord);
		// Unbinding the texture and the program leaves no state behind for other GL code on the
		// same context.
		GLES20.glBindTexture(mProgram.mTextureTarget, 0);
		GLES20.glUseProgram(0);
	}

	/** Deletes the program; its EGL context must still be current. */
	public void release() {
		GLES20.glDeleteProgram(mProgram.mProgram);
	}

	private static FloatBuffer floats(float... values) {
		// GL reads vertex data straight from memory at draw time, so it needs a direct buffer in
		// native byte order. position(0) rewinds after the put so that reads start at the first
		// float.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
