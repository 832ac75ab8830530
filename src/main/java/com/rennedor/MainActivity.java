/*
 * Sets up the main screen. It creates a StreamSelf on the surface view with a main-looper handler
 * that turns four message codes into toasts, wires the photo, record and rotate controls and the
 * resolution spinner, and starts the stream, which onDestroy destroys before the activity ends.
 */
package com.rennedor;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.rennedor.config.Apps;
import com.rennedor.config.SwitchConfig;
import com.rennedor.nativelibs.StreamSelf;

import java.util.Arrays;

public class MainActivity extends Activity {
	/**
	 * handleMessage looks up msg.what by binary search, so MESSAGES must stay sorted ascending
	 * with TOASTS in the same order. For example, 17 is at index 2 and shows
	 * R.string.record_saved, while an unlisted code gives a negative index and no toast.
	 */
	private static final int[] MESSAGES = { 12, 16, 17, 18 };
	private static final int[] TOASTS = { R.string.no_signal, R.string.recording, R.string.record_saved, R.string.no_storage };
	private StreamSelf mStream;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
		mStream = new StreamSelf(this, findViewById(R.id.surface), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				int i = Arrays.binarySearch(MESSAGES, msg.what);
				if (i >= 0) {
					Toast.makeText(MainActivity.this, TOASTS[i], Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.photo).setOnClickListener(v -> mStream.takePhoto());
		findViewById(R.id.record).setOnClickListener(v -> mStream.takeRecord());
		((CompoundButton) findViewById(R.id.rotate)).setOnCheckedChangeListener((v, checked) -> Apps.mSetCircular = checked);
		String[] resolutions = getResources().getStringArray(R.array.resolutions);
		Spinner spinner = findViewById(R.id.resolution);
		// The spinner starts on the stored resolution's position in the resolutions array; a
		// stored value not in the array gives -1.
		spinner.setSelection(Arrays.asList(resolutions).indexOf(String.valueOf(SwitchConfig.readResolution(this))));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each selection is stored parsed as an int, so every entry of the resolutions
				// array must be a number or parseInt throws.
				SwitchConfig.saveResolution(MainActivity.this, Integer.parseInt(resolutions[position]));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mStream.startStream();
	}

	@Override
	protected void onDestroy() {
		mStream.destroy();
		super.onDestroy();
	}
}
