/*
 * Runs MainActivity under Robolectric, with Screen recording what each surface post drew, a new
 * temporary sdcard and camera folder per test, and system properties that ShadowNativeLibs reads
 * as the camera. Each test writes frames, starts the app, lets the main looper run through
 * Phone.run and presses, then checks the drawn descriptions, the toasts and the files saved to the
 * sdcard and the album.
 */
package com.rennedor.nativelibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Spinner;

import com.rennedor.MainActivity;
import com.rennedor.Phone;
import com.rennedor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** What the app does, from its start with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StreamSelfTest.Screen.class)
public class StreamSelfTest {
	/**
	 * SetBitmap locks a plain canvas here, and each post adds that canvas's description of its
	 * draw calls, such as "rotate 315.0" or "Bitmap (64 x 48)", to drawn.
	 */
	@Implements(SurfaceView.class)
	public static class Screen extends ShadowSurfaceView {
		/**
		 * The list is copy-on-write, so reading it while a post adds to it never throws
		 * ConcurrentModificationException.
		 */
		static final List<String> drawn = new CopyOnWriteArrayList<>();

		@Implementation
		protected SurfaceHolder getHolder() {
			return new FakeSurfaceHolder() {
				@Override
				public Canvas lockCanvas() {
					return new Canvas();
				}

				@Override
				public void unlockCanvasAndPost(Canvas canvas) {
					drawn.add(shadowOf(canvas).getDescription());
				}
			};
		}
	}

	private final File sdcard, camera;
	private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);

	/**
	 * Each test gets new folders under target, so saved finds only its own files. The static
	 * StreamSelf.version and Screen.drawn are reset because they outlive the previous test.
	 */
	public StreamSelfTest() throws Exception {
		sdcard = Files.createTempDirectory(Path.of("target"), "sdcard").toFile();
		camera = Files.createTempDirectory(Path.of("target"), "camera").toFile();
		Phone.setUp(sdcard);
		System.setProperty("camera", camera.getPath());
		System.setProperty("camera.size", "64x48");
		StreamSelf.version = 0;
		Screen.drawn.clear();
	}

	@After
	public void leave() throws Exception {
		if (!app.get().isDestroyed()) {
			app.pause().stop().destroy();
		}
		// Waits up to 100 rounds of at least 50 ms, about 5 s, for StreamSelf.EXECUTER to finish
		// its tasks, so this test's work does not run into the next one.
		for (int i = 0; i < 100 && StreamSelf.EXECUTER.getActiveCount() > 0; i++) {
			Phone.run(50);
		}
	}

	private void press(int id, long millis) throws Exception {
		app.get().findViewById(id).performClick();
		Phone.run(millis);
	}

	/** Starts the app on a camera of 64x48 JPEG frames, one of each color. */
	private void start(int... colors) throws Exception {
		// The frames are named 0.jpg, 1.jpg and so on, which ShadowNativeLibs sorts and cycles, so
		// two colors alternate frame by frame.
		for (int i = 0; i < colors.length; i++) {
			Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(colors[i]);
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, new FileOutputStream(new File(camera, i + ".jpg")));
		}
		app.setup();
		Phone.run(300);
	}

	/** The file of that type on the sdcard, which must be in the album. */
	private byte[] saved(String type) throws Exception {
		// get fails the test when no file has that ending.
		File file = Files.walk(sdcard.toPath()).filter(path -> path.toString().endsWith(type)).findFirst().get().toFile();
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().stream().anyMatch(path -> new File(path).equals(file.getAbsoluteFile())));
		return Files.readAllBytes(file.toPath());
	}

	private boolean drew(String what) {
		return Screen.drawn.stream().anyMatch(frame -> frame.contains(what));
	}

	@Test
	public void mjpegPreview() throws Exception {
		System.setProperty("camera.version", "7812");
		start(Color.BLUE);
		assertTrue(drew("Bitmap"));
		assertEquals(0x4E, StreamSelf.version);
	}

	@Test
	public void yuyvPreviewAndErrorImage() throws Exception {
		// A YUYV frame has 2 bytes per pixel, so 64 x 48 needs 6,144 bytes. The 100-byte b.yuyv is
		// too short, so ShadowNativeLibs returns it undrawn, and the app must then draw a second
		// kind of bitmap, matched by "Bitmap for".
		Files.write(new File(camera, "a.yuyv").toPath(), new byte[64 * 48 * 2]);
		Files.write(new File(camera, "b.yuyv").toPath(), new byte[100]);
		start();
		assertTrue(drew("Bitmap (64 x 48)") && drew("Bitmap for"));
	}

	@Test
	public void noSignal() throws Exception {
		start();
		Phone.run(8000);
		assertTrue(ShadowToast.showedToast("No signal"));
	}

	@Test
	public void photoAtTheResolutionSetting() throws Exception {
		start(Color.BLUE);
		app.get().<Spinner>findViewById(R.id.resolution).setSelection(1);
		Phone.run(100);
		press(R.id.photo, 300);
		byte[] photo = saved(".jpg");
		assertEquals(1280, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
		// getPlayCount(0) counts MediaActionSound.SHUTTER_CLICK, whose value is 0, so this one
		// photo played exactly one shutter sound.
		assertEquals(1, ShadowMediaActionSound.getPlayCount(0));
		// A folder that does not exist has 0 usable bytes, so the next photo must be refused with
		// the storage toast.
		Phone.setUp(new File(sdcard, "none"));
		press(R.id.photo, 100);
		assertTrue(ShadowToast.showedToast("Not enough storage"));
	}

	@Test
	public void mp4Recording() throws Exception {
		start(Color.BLUE, Color.RED);
		press(R.id.record, 1000);
		press(R.id.record, 100);
		assertTrue(ShadowToast.showedToast("Recording") && ShadowToast.showedToast("Recording saved"));
		byte[] mp4 = saved(".mp4");
		// Phone's encoder copies its input and ShadowNativeLibs appends it, so the file is whole
		// 64 x 48 YUV 4:2:0 frames of 4,608 bytes each. For exact colors, blue and red give first
		// luma bytes of 41 and 82, so a gap over 20 means no frame was written twice in a row.
		int frame = 64 * 48 * 3 / 2;
		assertTrue(mp4.length % frame == 0 && mp4.length > 5 * frame);
		for (int i = frame; i < mp4.length; i += frame) {
			assertTrue(Math.abs(mp4[i] - mp4[i - frame]) > 20);
		}
	}

	@Test
	public void aviRecordingWhenRecordComesBeforeTheFormat() throws Exception {
		// With no camera property, no folder is listed and no format is known yet, so record is
		// pressed before the format exists. The camera appears 300 ms later.
		System.clearProperty("camera");
		start(Color.BLUE);
		press(R.id.record, 300);
		System.setProperty("camera", camera.getPath());
		Phone.run(1500);
		press(R.id.record, 300);
		assertEquals(2, ShadowToast.shownToastCount());
		String avi = new String(saved(".avi"), "ISO-8859-1");
		// Each chunk id is written twice, once in movi and once in idx1, so more than 10 pieces
		// means at least 5 video chunks, and more than 4 means at least 2 audio chunks.
		assertTrue(avi.split("00dc").length > 10 && avi.split("01wb").length > 4);
	}

	@Test
	public void gyroRotation() throws Exception {
		start(Color.BLUE);
		press(R.id.rotate, 0);
		// Y 100, Z 924 fold to 45 degrees; Z over 512 turns it to 135, Y over 512 to 315.
		assertRotation((100 << 20) | (100 << 10) | 924, "rotate 135.0");
		assertRotation((100 << 20) | (924 << 10) | 100, "rotate 315.0");
		// 3.8 degrees: in the dead zone for X near 0; Y and Z under 64: no turn.
		assertRotation((20 << 10) | 300, "rotate 315.0");
		assertRotation((100 << 20) | (10 << 10) | 50, "rotate 315.0");
		assertRotation((100 << 20) | (20 << 10) | 300, "rotate 3.81");
		// The second press clears the static Apps.mSetCircular, which would otherwise stay set for
		// the next test.
		press(R.id.rotate, 0);
	}

	private void assertRotation(int accel, String rotation) throws Exception {
		// ShadowNativeLibs returns camera.accel as the accelerometer word. After 400 ms, the last
		// posted frame must carry the expected rotate entry.
		System.setProperty("camera.accel", String.valueOf(accel));
		Phone.run(400);
		assertTrue(Screen.drawn.get(Screen.drawn.size() - 1).contains(rotation));
	}

	@Test
	public void leavingClosesTheRecordingAndTheCamera() throws Exception {
		start(Color.BLUE);
		press(R.id.record, 500);
		app.pause().stop().destroy();
		Phone.run(100);
		// Once the app is destroyed, the draw count must not grow over the next 300 ms, and the
		// open recording must have been saved as whole frames.
		int drawn = Screen.drawn.size();
		Phone.run(300);
		assertEquals(drawn, Screen.drawn.size());
		assertTrue(ShadowToast.showedToast("Recording saved") && saved(".mp4").length % (64 * 48 * 3 / 2) == 0);
	}
}
