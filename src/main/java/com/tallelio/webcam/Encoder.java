/*
 * Configures an H.264 encoder that takes its frames from a Surface, and streams its output to the
 * server. GL code draws into getInputSurface. drainEncoder then pulls each finished output buffer,
 * has send copy it into a CommHandler pool buffer behind a 16-byte header, queues that for
 * sending, and only then releases the codec buffer. Output produced while no link is connected is
 * dropped, not kept.
 */
package com.tallelio.webcam;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.tallelio.ecam_commonfiles.comm.CommHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * H.264 encoder fed through its input surface. Each output buffer goes to the server through
 * MainActivity.commHandler, behind the same 16-byte header as the keep-alive.
 */
public class Encoder {
	/** Packet type of one encoded chunk, at offset 8 of the header. */
	public static final int MSG_VIDEO_FRAME = 0x20006;

	private static final String MIME_TYPE = "video/avc";
	private static final int HEADER_SIZE = 16;
	private static final int TIMEOUT_US = 10000;

	/**
	 * Package-private, so tests in this package can feed the codec directly.
	 */
	final MediaCodec mCodec;
	private final Surface mInputSurface;
	private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

	public Encoder(int width, int height, int bitRate, int frameRate) {
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		// The interval is in seconds, so a sync frame comes at least once per second of video.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		try {
			mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mInputSurface = mCodec.createInputSurface();
		mCodec.start();
	}

	public Surface getInputSurface() {
		return mInputSurface;
	}

	/**
	 * Sends every output buffer that is ready; returns when nothing more is ready or at the end of
	 * stream. With endOfStream it signals the end first and waits up to TIMEOUT_US for each buffer.
	 */
	public void drainEncoder(boolean endOfStream) {
		if (endOfStream) {
			mCodec.signalEndOfInputStream();
		}
		while (true) {
			// Without end of stream the call does not wait, so the drawing thread is never held
			// up. After signalling the end it waits up to 10 ms per try for the last buffers.
			int index = mCodec.dequeueOutputBuffer(mBufferInfo, endOfStream ? TIMEOUT_US : 0);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				return;
			}
			if (index < 0) {
				// INFO_OUTPUT_FORMAT_CHANGED: the codec config (SPS, PPS) follows as an output buffer.
				continue;
			}
			send(mCodec.getOutputBuffer(index), mBufferInfo);
			// The buffer is released only after send has copied its bytes out, because the codec
			// reuses it.
			mCodec.releaseOutputBuffer(index, false);
			if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				return;
			}
		}
	}

	/**
	 * A frame too large for a buffer, or with no free buffer, is dropped; so is any frame without
	 * an established link.
	 */
	private static void send(ByteBuffer data, MediaCodec.BufferInfo info) {
		CommHandler commHandler = MainActivity.commHandler;
		// A zero-size buffer, such as one that carries only the end-of-stream flag, sends nothing.
		if (commHandler == null || commHandler.connectionStatus != CommHandler.ConnectionStatus.CONNECTED
				|| info.size == 0) {
			return;
		}
		CommHandler.DataBuffer txBuf = commHandler.GetBuffer(HEADER_SIZE + info.size);
		if (txBuf == null) {
			return;
		}
		// The header is little-endian: two magic ints, the packet type at offset 8 and the payload
		// length at offset 12. An 8-byte chunk gives 16 + 8 = 24 in txBuf.size.
		ByteBuffer.wrap(txBuf.data).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(0xDEADC0DE).putInt(0xDEADC0DE).putInt(MSG_VIDEO_FRAME).putInt(info.size);
		// Only the range from offset to offset + size of the codec buffer holds this chunk.
		data.position(info.offset);
		data.get(txBuf.data, HEADER_SIZE, info.size);
		txBuf.size = HEADER_SIZE + info.size;
		commHandler.sendQ(txBuf);
	}

	/** Stops the codec; the caller drains it with endOfStream first. */
	public void pause() {
		mCodec.stop();
	}

	public void release() {
		mCodec.release();
		if (mInputSurface != null) {
			mInputSurface.release();
		}
	}
}
