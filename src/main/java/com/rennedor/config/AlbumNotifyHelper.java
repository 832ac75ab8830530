package com.rennedor.config;

import android.content.Context;
import android.media.MediaScannerConnection;

public class AlbumNotifyHelper {
	/** Adds a file to the album; a null path adds nothing. */
	public static void insertVideoToMediaStore(Context ctx, String path, long createTime, long duration) {
		if (path != null) {
			MediaScannerConnection.scanFile(ctx, new String[] { path }, null, null);
		}
	}
}
