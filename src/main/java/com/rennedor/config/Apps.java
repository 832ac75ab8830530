package com.rennedor.config;

public class Apps {
	/** Whether the picture follows the camera's gravity sensor. */
	public static boolean mSetCircular = false;
}
