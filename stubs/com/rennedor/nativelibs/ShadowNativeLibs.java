/*
 * Serves camera frames from the camera folder's files, cycled in name order and paced by
 * camera.fps. It takes the version and accelerometer words from system properties, converts queued
 * bitmaps to YUV, and writes AVI recordings as a RIFF file whose header is rewritten with the
 * final counts on stop.
 */
package com.rennedor.nativelibs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaCodecInfo.CodecCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the endoscope and its native library libnativelibs.so (see README). The MP4 muxer is
 * not rebuilt: the encoded data is written to the file as it comes.
 */
@Implements(NativeLibs.class)
public class ShadowNativeLibs {
	private static final int AVI_HEADER = 324;
	private static final ArrayBlockingQueue<Bitmap> bitmaps = new ArrayBlockingQueue<>(30);
	private static File[] frames;
	private static int next;
	private static long due;
	private static FileOutputStream mp4;
	private static RandomAccessFile avi;
	private static ByteArrayOutputStream aviIndex;
	private static int aviWidth, aviHeight, aviRate, aviFrames, aviAudio;

	/**
	 * The empty body skips the System.loadLibrary call in NativeLibs's static block, so no native
	 * library is loaded.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int nativeCmdGetRemoteVersion() {
		return Integer.getInteger("camera.version", 0);
	}

	@Implementation
	protected int getAccelerometer() {
		return Integer.getInteger("camera.accel", 0);
	}

	@Implementation
	protected int getVideoFrameRate() {
		return Integer.getInteger("camera.fps", 15);
	}

	@Implementation
	protected void destoryCamera() {
		frames = null;
	}

	/** No folder: no camera yet; *.jpg: MJPEG, or none: no frames; *.yuyv: YUYV. */
	@Implementation
	protected int getVideoFormat(StreamSelf.VideoParams params) {
		File[] files = new File(System.getProperty("camera", "")).listFiles((dir, name) -> name.endsWith(".jpg") || name.endsWith(".yuyv"));
		if (files == null) {
			return 0;
		}
		Arrays.sort(files);
		frames = files;
		next = 0;
		params.video_format = 1;
		if (files.length > 0 && files[0].getName().endsWith(".yuyv")) {
			String[] size = System.getProperty("camera.size", "640x480").split("x");
			params.video_format = 4;
			params.video_width = Integer.parseInt(size[0]);
			params.video_height = Integer.parseInt(size[1]);
		} else if (files.length > 0) {
			Bitmap first = BitmapFactory.decodeFile(files[0].getPath());
			params.video_width = first.getWidth();
			params.video_height = first.getHeight();
		}
		return params.video_format;
	}

	@Implementation
	protected byte[] getOneFrameBuffer() {
		long now = System.currentTimeMillis();
		File[] files = frames;
		if (files == null || files.length == 0 || now < due) {
			return null;
		}
		due = now + 1000 / getVideoFrameRate();
		try {
			return Files.readAllBytes(files[next++ % files.length].toPath());
		} catch (IOException e) {
			return null;
		}
	}

	/** Draws the next YUYV frame; a frame too short is the camera's refusal, returned undrawn. */
	@Implementation
	protected int drawYUV2ARGB(Bitmap bmp) {
		byte[] yuyv = getOneFrameBuffer();
		int[] argb = new int[bmp.getWidth() * bmp.getHeight()];
		if (yuyv == null || yuyv.length < argb.length * 2) {
			return yuyv == null ? 0 : yuyv.length;
		}
		for (int i = 0; i < argb.length; i++) {
			int y = yuyv[2 * i] & 255, u = (yuyv[4 * (i / 2) + 1] & 255) - 128, v = (yuyv[4 * (i / 2) + 3] & 255) - 128;
			argb[i] = Color.rgb(clamp(y + 1.402 * v), clamp(y - 0.344 * u - 0.714 * v), clamp(y + 1.772 * u));
		}
		bmp.setPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return yuyv.length;
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, value));
	}

	@Implementation
	protected void pushBmpDataQueue(Bitmap bmp) {
		bitmaps.offer(bmp.copy(bmp.getConfig(), false));
	}

	/** A queued bitmap as YUV 4:2:0, planar (I420) or semi-planar (NV12). */
	@Implementation
	protected byte[] convertBMP2YUV(int pixelFormat) throws InterruptedException {
		Bitmap bmp = bitmaps.poll(10, TimeUnit.MILLISECONDS);
		if (bmp == null) {
			return null;
		}
		int width = bmp.getWidth(), size = width * bmp.getHeight();
		int[] argb = new int[size];
		bmp.getPixels(argb, 0, width, 0, 0, width, bmp.getHeight());
		byte[] yuv = new byte[size * 3 / 2];
		boolean planar = pixelFormat == CodecCapabilities.COLOR_FormatYUV420Planar;
		for (int i = 0; i < size; i++) {
			int r = Color.red(argb[i]), g = Color.green(argb[i]), b = Color.blue(argb[i]);
			int x = i % width, y = i / width, k = y / 2 * (width / 2) + x / 2;
			yuv[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
			if (x % 2 == 0 && y % 2 == 0) {
				yuv[planar ? size + k : size + 2 * k] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				yuv[planar ? size * 5 / 4 + k : size + 2 * k + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
			}
		}
		return yuv;
	}

	@Implementation
	protected static byte[] nativeGetPassErrorBuf() {
		Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		return jpeg.toByteArray();
	}

	@Implementation
	protected static synchronized void nativeStartMP4Record(String path, int frameRate, int flags) throws IOException {
		bitmaps.clear();
		mp4 = new FileOutputStream(path);
	}

	@Implementation
	protected static synchronized void nativeMP4RecAddData(byte[] data, int length) throws IOException {
		if (mp4 != null) {
			mp4.write(data, 0, length);
		}
	}

	@Implementation
	protected static synchronized void nativeStopMP4Record() throws IOException {
		if (mp4 != null) {
			mp4.close();
			mp4 = null;
		}
	}

	@Implementation
	protected static synchronized void nativeAVIRecSetParams(int width, int height, int frameRate) {
		aviWidth = width;
		aviHeight = height;
		aviRate = frameRate;
	}

	@Implementation
	protected static synchronized void nativeAVIRecStart(String path) throws IOException {
		avi = new RandomAccessFile(path, "rw");
		avi.setLength(0);
		aviIndex = new ByteArrayOutputStream();
		aviFrames = aviAudio = 0;
		avi.write(aviHeader(0));
	}

	@Implementation
	protected static synchronized void nativeAVIRecAddData(byte[] data, int length) throws IOException {
		aviFrames += aviChunk("00dc", data, length);
	}

	@Implementation
	protected static synchronized void nativeAVIRecAddWav(byte[] data, int length) throws IOException {
		aviAudio += aviChunk("01wb", data, length) * length;
	}

	private static int aviChunk(String id, byte[] data, int length) throws IOException {
		if (avi == null) {
			return 0;
		}
		aviIndex.write(le(id, 0x10, (int) avi.getFilePointer() - AVI_HEADER + 4, length));
		avi.write(le(id, length));
		avi.write(Arrays.copyOf(data, length + length % 2));
		return 1;
	}

	@Implementation
	protected static synchronized void nativeAVIRecStop() throws IOException {
		if (avi != null) {
			int movi = (int) avi.getFilePointer() - AVI_HEADER;
			avi.write(le("idx1", aviIndex.size()));
			avi.write(aviIndex.toByteArray());
			avi.seek(0);
			avi.write(aviHeader(movi));
			avi.close();
			avi = null;
		}
	}

	/** RIFF up to "movi": avih, an MJPG video stream, an 8 kHz mono 16-bit PCM stream. */
	private static byte[] aviHeader(int movi) {
		int w = aviWidth, h = aviHeight;
		return le("RIFF", AVI_HEADER + movi + aviIndex.size(), "AVI ", "LIST", 292, "hdrl",
				"avih", 56, 1000000 / aviRate, 0, 0, 0x10, aviFrames, 0, 2, 0, w, h, 0, 0, 0, 0,
				"LIST", 116, "strl", "strh", 56, "vids", "MJPG", 0, 0, 0, 1, aviRate, 0, aviFrames, 0, -1, 0, 0, w | h << 16,
				"strf", 40, 40, w, h, 1 | 24 << 16, "MJPG", w * h * 3, 0, 0, 0, 0,
				"LIST", 92, "strl", "strh", 56, "auds", 0, 0, 0, 0, 2, 16000, 0, aviAudio / 2, 0, -1, 2, 0, 0,
				"strf", 16, 1 | 1 << 16, 8000, 16000, 2 | 16 << 16,
				"LIST", 4 + movi, "movi");
	}

	private static byte[] le(Object... values) {
		ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (Object value : values) {
			if (value instanceof String) {
				buffer.put(((String) value).getBytes());
			} else {
				buffer.putInt((Integer) value);
			}
		}
		return buffer.array();
	}
}
