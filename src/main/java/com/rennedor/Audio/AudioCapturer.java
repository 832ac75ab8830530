/*
 * Reads the microphone on a new thread at the AudioRecord's minimum buffer size and passes each
 * read of more than zero bytes to the listener as its own copy, because the next read reuses the
 * buffer. The listener must be set before startCapture, since the loop calls it without a null
 * check.
 */
package com.rennedor.Audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/** Reads 8 kHz mono 16-bit PCM from the microphone on its own thread. */
public class AudioCapturer {
	private static final int SAMPLE_RATE = 8000;

	public interface OnAudioFrameCapturedListener {
		void onAudioFrameCaptured(byte[] audioData);
	}

	private OnAudioFrameCapturedListener mListener;
	private volatile Thread mThread;

	public void setOnAudioFrameCapturedListener(OnAudioFrameCapturedListener listener) {
		mListener = listener;
	}

	public void startCapture() {
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		record.startRecording();
		mThread = new Thread(() -> {
			byte[] buffer = new byte[size];
			// The loop ends once mThread is no longer this thread, after stopCapture or a later
			// startCapture. The thread then stops and releases its own recorder, and volatile
			// makes that write visible here.
			while (mThread == Thread.currentThread()) {
				int read = record.read(buffer, 0, size);
				if (read > 0) {
					mListener.onAudioFrameCaptured(Arrays.copyOf(buffer, read));
				}
			}
			record.stop();
			record.release();
		});
		mThread.start();
	}

	public void stopCapture() {
		mThread = null;
	}
}
