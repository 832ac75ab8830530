/*
 * Runs a camera preview loop on a shared thread pool, draws each frame on the surface view, and
 * serves photo and video requests from that loop. startStream polls the native layer until a video
 * format is known. It then runs either a YUYV loop that fills one reused ARGB bitmap, or an MJPEG
 * loop that decodes each frame and can rotate the view from packed accelerometer values. The UI
 * thread only sets flags such as isNeedTakePhoto and isNeedRecord, and the frame loop acts on them
 * at its next good frame. Recording either goes to MP4 through the native recorder, the encoder
 * and a conversion thread, or to AVI through a writer thread that takes frames from a one-slot
 * handoff.
 */
package com.rennedor.nativelibs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.rennedor.Audio.AudioCapturer;
import com.rennedor.Audio.MediaVideoEncoder;
import com.rennedor.config.AlbumNotifyHelper;
import com.rennedor.config.Apps;
import com.rennedor.config.Media;
import com.rennedor.config.PathConfig;
import com.rennedor.config.SwitchConfig;
import com.rennedor.images.MySurfaceView1;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StreamSelf {
	protected static final String TAG = StreamSelf.class.getSimpleName();
	private static final int CORE_POOL_SIZE = 3;
	private static final int MAX_POOL_SIZE = 5;
	private static final int KEEP_ALIVE_TIME = 10;
	/**
	 * Because the work queue is unbounded, the pool never grows past its three core threads;
	 * further tasks wait in the queue. The stream loop, the AVI writer and the conversion loop
	 * each hold one thread while they run.
	 */
	protected static final ThreadPoolExecutor EXECUTER = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public class VideoParams {
		public int stream_pass_ok;
		public int video_format;
		public int video_width;
		public int video_height;
	}

	private VideoParams mVideoParams = new VideoParams();
	private MySurfaceView1 mSurfaceView;
	private NativeLibs mNativeLibs;
	private MediaVideoEncoder mVideoEncoder;
	private AudioCapturer mAudioCapturer = new AudioCapturer();
	private boolean isRunning = false;
	private boolean isNeedTakePhoto = false;
	private boolean isNeedRecord = false;
	private boolean isNewFrame = false;
	private byte[] recordData = null;
	private Bitmap recordBmp = null;
	private Handler mHandler;
	/**
	 * Static and shared between the UI thread, which toggles it in takeRecord, and the pool
	 * threads, whose writer and conversion loops run only while it stays true.
	 */
	public static boolean isRecording = false;
	private String mRecordFileName = null;
	private Context ctx = null;
	public static int mVideoWidth;
	public static int mVideoHeight;
	private Media mMedia; // 播放多媒体
	public static int mVideoFormat;
	public static int version = 0;
	/**
	 * Counts consecutive empty MJPEG reads and is reset by any real frame; it is not cleared
	 * between streams.
	 */
	private int mEmptyReads = 0;
	private int mAccelerator = 0; // 记录重力方向
	private int mRegZ, mRegY, mRegX; // 三个轴
	private double mAccelerometer; // 记录角度
	/** 处理从AudioCapture中获取到的数据 */
	private AudioCapturer.OnAudioFrameCapturedListener onAudioFrameCapturedListener = new AudioCapturer.OnAudioFrameCapturedListener() {

		// Each captured audio buffer is appended to the current AVI file, so audio only lands
		// there while startRecordThread has capture running.
		@Override
		public void onAudioFrameCaptured(byte[] audioData) {
			NativeLibs.nativeAVIRecAddWav(audioData, audioData.length);
		}
	};
	private int mDegrees = 0;

	public StreamSelf(Context ctx, MySurfaceView1 surfaceView, Handler handler) {
		mSurfaceView = surfaceView;
		this.ctx = ctx;
		mHandler = handler;
		mMedia = new Media(ctx);
		mNativeLibs = new NativeLibs();
		mVideoEncoder = new MediaVideoEncoder();
		mAudioCapturer.setOnAudioFrameCapturedListener(onAudioFrameCapturedListener);
	}

	public void updateStreamPasswd() {
	}

	/**
	 * Clearing isRunning ends the frame loop. An MP4 recording (file name set) is finalized and
	 * announced, and otherwise the native AVI recorder is stopped.
	 */
	public void stopStream() {
		isNeedRecord = false;
		isRunning = false;
		if (isRecording && mRecordFileName != null) {
			mVideoEncoder.stopEncode();
			NativeLibs.nativeStopMP4Record();
			AlbumNotifyHelper.insertVideoToMediaStore(ctx, mRecordFileName, 0, 0);
			mHandler.sendEmptyMessage(17); // 发送录像结束标志
		} else {
			NativeLibs.nativeAVIRecStop();
		}
		isRecording = false;
	}

	/**
	 * 当程序退出判断是否录制
	 * 
	 */
	public void destroy() {
		// The stream is stopped before the camera is destroyed, so any open recording is closed
		// first.
		stopStream();
		mNativeLibs.destoryCamera();
	}

	/**
	 * 执行线程
	 */
	public void startStream() {
		// A second call while the loop is alive is ignored, so only one stream task runs per
		// instance.
		if (isRunning) {
			return;
		}
		updateStreamPasswd();
		isRunning = true;
		EXECUTER.execute(new Runnable() {

			@Override
			public void run() {
				mNativeLibs.startPreview();
				int versionNum = NativeLibs.nativeCmdGetRemoteVersion();
				// version keeps the first two decimal digits of the remote version number and is
				// parsed only while it is still 0. For example 7812 gives 78, which is 0x4E.
				if (version == 0 && versionNum != 0 && String.valueOf(versionNum).length() > 1) {
					String s = String.valueOf(versionNum);
					version = Integer.parseInt(s.substring(0, 2));
				}
				// Polls every 100 ms until the native side reports a positive format. If
				// stopStream runs first, the loop exits with no format, and the chosen frame loop
				// ends at once.
				do {
					mVideoParams.video_format = mNativeLibs.getVideoFormat(mVideoParams);
					msleep(100);
				} while (isRunning && mVideoParams.video_format <= 0);
				mVideoFormat = mVideoParams.video_format;
				mVideoWidth = mVideoParams.video_width;
				mVideoHeight = mVideoParams.video_height;
				// Format 4 takes the YUYV path; the two version values 0x4E (78) and 0x4B (75)
				// select MJPEG directly.
				if (mVideoParams.video_format == 4) // 视频格式为YUYV
				{
					doExecuteYUYV();
				} else if (version == 0x4E || version == 0x4B) // 视频格式mjpeg
				{
					doExecuteMJPEG();
				} else {
					versionNum = NativeLibs.nativeCmdGetRemoteVersion();
					// In this branch version is never 0x4E, so the first test always holds and
					// MJPEG runs after version is re-read.
					if (version != 0x4E || version != 0x4B && versionNum != 0) {
						if (String.valueOf(versionNum).length() > 1) {
							String s = String.valueOf(versionNum);
							version = Integer.parseInt(s.substring(0, 2));
						}
						doExecuteMJPEG();
					}
				}
				mNativeLibs.stopPreview();
			}

		});
	}

	public int getVideoWidth() {
		return mVideoParams.video_width;
	}

	public void takePhoto() {
		mMedia.playShutter();
		// The shutter sound plays first. The photo is taken by the frame loop at the next good
		// frame, and message 18 is sent when free space is too low.
		if (PathConfig.getSdcardAvilibleSize() > 100) {
			isNeedTakePhoto = true;
		} else {
			mHandler.sendEmptyMessage(18);
		}
	}

	/**
	 * 开始和结束录像
	 * 
	 */
	public void takeRecord() {
		// When the file name is null the recording is AVI, and clearing isRecording is enough,
		// since the writer thread then stops the recorder and sends message 17.
		if (isRecording) {
			isRecording = false;
			if (mRecordFileName == null) // AVI: its writer ends it
				return;
			mVideoEncoder.stopEncode();
			NativeLibs.nativeStopMP4Record();
			AlbumNotifyHelper.insertVideoToMediaStore(ctx, mRecordFileName, 0, 0);
			mHandler.sendEmptyMessage(17); // 发送录像结束标志
		} else {
			if (PathConfig.getSdcardAvilibleSize() > 300) {
				// With a known format, MP4 recording starts now. Before that, isNeedRecord defers
				// it, and the frame loop starts an AVI recording at its next good frame.
				if (mVideoParams.video_format > 0) {
					isRecording = true;
					String path = PathConfig.getVideoPath();
					mRecordFileName = path;
					NativeLibs.nativeStartMP4Record(path, mNativeLibs.getVideoFrameRate(), 0);
					mVideoEncoder.startEncode(mVideoWidth, mVideoHeight, mNativeLibs.getVideoFrameRate());
					doExecuteConvert();
					mHandler.sendEmptyMessage(16); // 发送录像开始标志
				} else {
					isNeedRecord = true;
				}
			} else {
				mHandler.sendEmptyMessage(18);
			}
		}
	}

	private boolean write = false;

	/**
	 * 得到采样帧
	 * 
	 * @param data
	 * @param bmpData
	 */
	private void setRecordData(byte[] data, Bitmap bmpData) {
		// This is a one-slot handoff: a frame is stored only after the writer has consumed the
		// previous one, so frames arriving while it is busy are dropped.
		if (!isNewFrame) // 将采集到的帧数据赋值
		{
			isNewFrame = true;
			recordData = data;
			recordBmp = bmpData;
		}
	}

	private void startRecordThread(Bitmap bmpData) {
		// The second-resolution timestamp names both a folder and its files. For example
		// 20240101120000 gives a folder of that name holding 20240101120000.jpg and
		// 20240101120000.avi.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		long aviTimeStamp = System.currentTimeMillis();
		String aviSaveDir = dateFormat.format(new Date(aviTimeStamp));

		String pictureName = aviSaveDir + ".jpg";
		String videoName = aviSaveDir + ".avi";
		// The frame that triggered recording is saved as a JPEG beside the video.
		PathConfig.savePhotoBmp(ctx, PathConfig.getRootPath() + "//DCIM/WXHTY/Videos/" + aviSaveDir, pictureName, bmpData);
		final String videoFileName = PathConfig.getRootPath() + "//DCIM/WXHTY/Videos/" + aviSaveDir + "/" + videoName;
		mHandler.sendEmptyMessage(16); // 发送录像开始标志
		NativeLibs.nativeAVIRecSetParams(bmpData.getWidth(), bmpData.getHeight(), 15);
		NativeLibs.nativeAVIRecStart(videoFileName);
		mAudioCapturer.startCapture();
		EXECUTER.execute(new Runnable() {
			@Override
			public void run() {
				byte[] bmpByteArray = null;
				// The writer polls every 5 ms. Clearing isNewFrame after each write reopens the
				// slot for setRecordData.
				while (isRecording) {
					if (isNewFrame) {
						// Format 1 frames are already encoded bytes and are added as they are;
						// other formats compress the handed bitmap to JPEG at quality 85.
						if (mVideoParams.video_format == 1) {
							NativeLibs.nativeAVIRecAddData(recordData, recordData.length);
						} else {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							recordBmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
							bmpByteArray = baos.toByteArray();
							NativeLibs.nativeAVIRecAddData(bmpByteArray, bmpByteArray.length);
						}
						isNewFrame = false;
					}
					msleep(5);
				}
				// Audio stops before the AVI is closed, so no audio buffer is added after the stop
				// call.
				mAudioCapturer.stopCapture();
				NativeLibs.nativeAVIRecStop();
				mHandler.sendEmptyMessage(17); // 发送录像结束标志
				msleep(50);
				AlbumNotifyHelper.insertVideoToMediaStore(ctx, videoFileName, 0, 0);
			}
		});
	}

	private void msleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales independently on each axis, so the aspect ratio can change. For example 640x480 to
	 * 1280x720 uses factors 2.0 and 1.5.
	 */
	private Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
		int height = origin.getHeight();
		int width = origin.getWidth();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
		return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
	}

	private void doExecuteYUYV() {
		int ret = 0;
		Bitmap bmpData = null;
		Log.d(TAG, "create a bitmap size:" + mVideoParams.video_width + "x" + mVideoParams.video_height);
		// One bitmap is allocated from the reported size and refilled in place for every frame,
		// then recycled when the loop ends.
		bmpData = Bitmap.createBitmap(mVideoParams.video_width, mVideoParams.video_height, Bitmap.Config.ARGB_8888);
		while (isRunning) {
			ret = mNativeLibs.drawYUV2ARGB(bmpData);
			// A result of 0 or less means no frame. From 1 to 5575 the native password-error image
			// is shown instead, and only larger results count as a drawn frame.
			if (ret <= 0) {
				msleep(5);
				continue;
			} else if (ret <= 5575) {
				byte[] bmpPassError = NativeLibs.nativeGetPassErrorBuf();
				mSurfaceView.SetBitmap(BitmapFactory.decodeByteArray(bmpPassError, 0, bmpPassError.length));
				msleep(5);
				continue;
			}
			mSurfaceView.SetBitmap(bmpData);
			if (isNeedTakePhoto) {
				PathConfig.savePhoto(ctx, bmpData);
				isNeedTakePhoto = false;
			}
			if (isNeedRecord) {
				isNeedRecord = false;
				isRecording = true;
				startRecordThread(bmpData);
			}
			// The frame goes both to the native bitmap queue and to the AVI handoff, so either
			// recording path can use it.
			if (isRecording) {
				mNativeLibs.pushBmpDataQueue(bmpData);
				setRecordData(null, bmpData);
			}
		}
		if (bmpData != null) {
			bmpData.recycle();
			bmpData = null;
		}
	}

	private void doExecuteMJPEG() {
		long lastVideoFrameTime = System.currentTimeMillis();
		SwitchConfig.readResolution(ctx);

		Bitmap bmpData = null;
		while (isRunning) {
			byte[] videoData = mNativeLibs.getOneFrameBuffer();
			if (videoData == null) {
				msleep(5);
				// After 1000 empty reads in a row (at least 5 s of 5 ms sleeps), the format is
				// reset to 0 and message 12 is sent once, then the count restarts.
				if (++mEmptyReads >= 1000) {
					mEmptyReads = 0;
					mVideoFormat = 0;
					Message msg = mHandler.obtainMessage();
					msg.what = 12;
					mHandler.sendMessage(msg);
				}
			} else {
				mEmptyReads = 0;
				// 判断图像
				Message msg = mHandler.obtainMessage();
				msg.arg1 = 1;
				msg.what = 38;
				mHandler.sendMessage(msg);

				lastVideoFrameTime = System.currentTimeMillis();
				// 陀螺仪
				if (Apps.mSetCircular) {
					mAccelerator = mNativeLibs.getAccelerometer();
					// The packed value holds X from bit 20 up, Y in bits 10 to 19 and Z in bits 0
					// to 9, each 10 bits wide.
					mRegX = mAccelerator >> 20;
					mRegY = (mAccelerator >> 10) & 1023;
					mRegZ = mAccelerator & 1023;

					// 折算后的三轴数值，原始值仍保存在mRegX/mRegY/mRegZ中
					int regX = mRegX;
					int regY = mRegY;
					int regZ = mRegZ;
					// Values of 512 or more fold to 1024 minus the value, so 1000 becomes 24. The
					// raw values still pick the quadrant below.
					if (regX >= 512)
						regX = 1024 - regX;
					if (regY >= 512)
						regY = 1024 - regY;
					if (regZ >= 512)
						regZ = 1024 - regZ;
					// Example: raw Y 100 and Z 100 give atan(1), about 0.785 rad (45 degrees).
					// With raw Z 924 the folded Z is still 100, and the angle becomes PI minus
					// 0.785, about 2.356 rad (135 degrees).
					mAccelerometer = Math.atan((double) regY / regZ);
					if (mRegZ > 512) {
						mAccelerometer = Math.PI - mAccelerometer;
					}
					if (mRegY > 512) {
						mAccelerometer = 2 * Math.PI - mAccelerometer;
					}
					// The dead zone is 0.005 rad when folded X is at least 28 and at least 28 away
					// from 256, and 0.09 rad otherwise. The negated test also turns a NaN angle
					// from 0/0 into 0.
					if (regX >= 28 && Math.abs(regX - 256) >= 28) {
						if (!(Math.abs(mAccelerometer) > 0.005)) {
							mAccelerometer = 0;
						}
					} else {
						if (!(Math.abs(mAccelerometer) > 0.09)) {
							mAccelerometer = 0;
						}
					}
					if (regZ < 64 && regY < 64) { // y、z轴都小于阈值时不旋转
						mAccelerometer = 0;
					}
					if (mAccelerometer != 0) {
						// mDegrees holds the last applied angle in whole degrees, and 0 means none
						// yet. For example, 1.0 rad is stored as 57.
						if (mDegrees == 0) { // 如果mDegrees 为0，则新的角度，旋转摄像机到新的角度
							mDegrees = (int) (mAccelerometer * 180 / Math.PI);
						} else { // 拐点判断，阈值可供参考， 阈值为摄像机旋转角度，小于每阈值，若当前角度
									// 大于(小于)旧的角度，则旋转摄像机
							if (regX < 28) { // 竖屏判断角度
								Log.e(TAG, "xxxxxx" + regX + " " + regY);
								if (mDegrees > (int) (mAccelerometer * 180 / Math.PI)) {
									if ((mDegrees - mAccelerometer * 180 / Math.PI) > 2) {
										mDegrees = (int) (mAccelerometer * 180 / Math.PI);
										mSurfaceView.setRotate((float) (mAccelerometer * 180 / Math.PI));
									}
								} else {
									if ((mAccelerometer * 180 / Math.PI - mDegrees) > 2) {
										mDegrees = (int) (mAccelerometer * 180 / Math.PI);
										mSurfaceView.setRotate((float) (mAccelerometer * 180 / Math.PI));
									}
								}
							} else { // 横屏
								mSurfaceView.setRotate((float) (mAccelerometer * 180 / Math.PI));
							}
						}
					}
				}
				// A new bitmap is decoded for every frame and passed to the view even when
				// decoding fails. Size, recording and photo steps run only for a decoded bitmap.
				bmpData = BitmapFactory.decodeByteArray(videoData, 0, videoData.length);
				mSurfaceView.SetBitmap(bmpData);
				if (null != bmpData) {
					mVideoWidth = bmpData.getWidth();
					mVideoHeight = bmpData.getHeight();

					if (isRecording) {
						mNativeLibs.pushBmpDataQueue(bmpData);
					}
					if (isNeedTakePhoto) {
						// The photo is scaled to a size taken from the saved resolution setting.
						// Values other than 720, 1080 and 1200 give 640x480.
						int resolution = SwitchConfig.readResolution(ctx);
						int width;
						int height;
						switch (resolution) {
						case 720:
							width = 1280;
							height = 720;
							break;
						case 1080:
							width = 1920;
							height = 1080;
							break;
						case 1200:
							width = 1600;
							height = 1200;
							break;
						default:
							width = 640;
							height = 480;
							break;
						}
						PathConfig.savePhoto(ctx, scaleBitmap(bmpData, width, height));
						isNeedTakePhoto = false;
					}
					if (isNeedRecord) {
						isNeedRecord = false;
						isRecording = true;
						startRecordThread(bmpData);
					}
				}
				if (isRecording) {
					setRecordData(videoData, null);
				}
			}
		}
		if (bmpData != null) {
			bmpData.recycle();
			bmpData = null;
		}

	}

	/**
	 * Converts queued bitmaps into the encoder's pixel format for the MP4 path for as long as
	 * isRecording holds, and waits 20 ms whenever no data is returned.
	 */
	private void doExecuteConvert() {
		EXECUTER.execute(new Runnable() {

			@Override
			public void run() {
				while (isRecording) {
					byte[] yuvData = mNativeLibs.convertBMP2YUV(MediaVideoEncoder.getPixelFormat());
					if (yuvData != null && yuvData.length > 0) {
						mVideoEncoder.queueYUVData(yuvData);
						// When write is set, one converted frame is written once to a file named
						// after the video path with mp4 replaced by yuv.
						if (write) {
							write = false;
							File file = new File(PathConfig.getVideoPath().replace("mp4", "yuv"));
							try {
								file.createNewFile();
								FileOutputStream fo = new FileOutputStream(file);
								fo.write(yuvData);
								fo.close();
							} catch (IOException e) {
							}
						}
					} else {
						SystemClock.sleep(20);
					}
				}
			}
		});
	}

}
