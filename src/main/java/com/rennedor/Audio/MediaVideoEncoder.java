/*
 * Wraps an H.264 MediaCodec encoder. startEncode configures and starts it, queueYUVData feeds one
 * semi-planar YUV 4:2:0 frame and drains the ready output into the native MP4 recording, and
 * stopEncode releases it. Both of those are synchronized, so a stop cannot release the codec
 * partway through a frame, and a frame queued while no codec runs is dropped.
 */
package com.rennedor.Audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.rennedor.nativelibs.NativeLibs;

import java.io.IOException;

/** Encodes YUV frames to H.264 for the native MP4 recording. */
public class MediaVideoEncoder {
	private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
	private MediaCodec mCodec;

	/** The YUV 4:2:0 layout fed to the encoder. */
	public static int getPixelFormat() {
		return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	}

	public void startEncode(int width, int height, int frameRate) {
		MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, getPixelFormat());
		format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		try {
			mCodec = MediaCodec.createEncoderByType(MIME);
		} catch (IOException e) {
			throw new IllegalStateException("no H.264 encoder", e);
		}
		mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mCodec.start();
	}

	public synchronized void queueYUVData(byte[] data) {
		if (mCodec == null) {
			return;
		}
		// Waits at most 10,000 µs (10 ms) for an input buffer. If none is free, the frame is
		// dropped, but the output is still drained. data must fit the buffer, or put throws
		// BufferOverflowException.
		int in = mCodec.dequeueInputBuffer(10000);
		if (in >= 0) {
			mCodec.getInputBuffer(in).put(data);
			mCodec.queueInputBuffer(in, 0, data.length, System.nanoTime() / 1000, 0);
		}
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int out;
		// The zero timeout takes only output that is already ready. Negative codes other than
		// INFO_TRY_AGAIN_LATER, such as a format change, are skipped and the loop goes on.
		while ((out = mCodec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (out >= 0) {
				byte[] encoded = new byte[info.size];
				mCodec.getOutputBuffer(out).get(encoded);
				NativeLibs.nativeMP4RecAddData(encoded, encoded.length);
				mCodec.releaseOutputBuffer(out, false);
			}
		}
	}

	/** Ends the encoding; does nothing when none was started. */
	public synchronized void stopEncode() {
		if (mCodec != null) {
			mCodec.stop();
			mCodec.release();
			mCodec = null;
		}
	}
}
