/*
 * run idles the main looper about every 10 ms for the given time and prints each new toast. start
 * clicks the ids in the press property 2 s apart, then prints the size of every saved file.
 */
package com.rennedor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

/** The README's start, not a test: the app on a Robolectric phone and the endoscope stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	private static int toasts;

	/** The phone's part: the sdcard, an H.264 encoder passing frames through, an 8 kHz microphone. */
	public static void setUp(File sdcard) {
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(8 << 20, 8 << 20, (in, out) -> out.put(in)));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
				LockSupport.parkNanos(size * 62500L);
				return size;
			}
		});
	}

	public static void run(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (; toasts < ShadowToast.shownToastCount(); toasts++) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
	}

	@Test
	public void start() throws Exception {
		File sdcard = new File(System.getProperty("sdcard", "target/sdcard"));
		sdcard.mkdirs();
		setUp(sdcard);
		var app = Robolectric.buildActivity(MainActivity.class).setup();
		for (String press : System.getProperty("press", "").split(",")) {
			run(2000);
			if (!press.isEmpty()) {
				app.get().findViewById(app.get().getResources().getIdentifier(press, "id", "com.rennedor")).performClick();
			}
		}
		run(2000);
		app.pause().stop().destroy();
		run(500);
		Files.walk(sdcard.toPath()).filter(Files::isRegularFile).forEach(file -> System.out.println(file + " " + file.toFile().length()));
	}
}
