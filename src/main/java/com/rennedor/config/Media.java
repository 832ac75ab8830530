/*
 * Plays the shutter click sound through one MediaActionSound kept for the instance's life.
 */
package com.rennedor.config;

import android.content.Context;
import android.media.MediaActionSound;

public class Media {
	private final MediaActionSound mSound = new MediaActionSound();

	public Media(Context ctx) {
	}

	public void playShutter() {
		mSound.play(MediaActionSound.SHUTTER_CLICK);
	}
}
