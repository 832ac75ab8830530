/*
 * Keeps the resolution setting as an int under the key resolution in the private switch_config
 * preferences.
 */
package com.rennedor.config;

import android.content.Context;
import android.content.SharedPreferences;

public class SwitchConfig {
	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("switch_config", Context.MODE_PRIVATE);
	}

	/** The photo resolution setting, 480 when none is stored. */
	public static int readResolution(Context ctx) {
		return prefs(ctx).getInt("resolution", 480);
	}

	public static void saveResolution(Context ctx, int resolution) {
		// apply writes to disk in the background, but readResolution sees the new value at once.
		prefs(ctx).edit().putInt("resolution", resolution).apply();
	}
}
