package com.rennedor.nativelibs;

import android.graphics.Bitmap;

/** JNI binding of libnativelibs.so: the endoscope's stream and sensors, and the recorders. */
public class NativeLibs {
	static {
		System.loadLibrary("nativelibs");
	}

	public static native int nativeCmdGetRemoteVersion();

	public static native byte[] nativeGetPassErrorBuf();

	public static native void nativeAVIRecSetParams(int width, int height, int frameRate);

	public static native void nativeAVIRecStart(String path);

	public static native void nativeAVIRecAddData(byte[] data, int length);

	public static native void nativeAVIRecAddWav(byte[] data, int length);

	public static native void nativeAVIRecStop();

	public static native void nativeStartMP4Record(String path, int frameRate, int flags);

	/** Appends encoded H.264 data to the MP4 being recorded. */
	public static native void nativeMP4RecAddData(byte[] data, int length);

	public static native void nativeStopMP4Record();

	public native void startPreview();

	public native void stopPreview();

	public native void destoryCamera();

	/** Fills the params and returns the video format, 0 or less while it is not known. */
	public native int getVideoFormat(StreamSelf.VideoParams params);

	public native int getVideoFrameRate();

	public native byte[] getOneFrameBuffer();

	public native int drawYUV2ARGB(Bitmap bitmap);

	public native int getAccelerometer();

	public native void pushBmpDataQueue(Bitmap bitmap);

	public native byte[] convertBMP2YUV(int pixelFormat);
}
