/*
 * Builds file paths under the external storage root: timestamped MP4 paths in DCIM/WXHTY/Videos,
 * and JPEG photos written at quality 90 with millisecond names, then passed to the media scanner.
 */
package com.rennedor.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PathConfig {
	public static String getRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** Free megabytes on the external storage, 0 when there is none. */
	public static long getSdcardAvilibleSize() {
		// Integer division rounds down, so 1,572,864 free bytes gives 1.
		return new File(getRootPath()).getUsableSpace() / (1024 * 1024);
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	public static String getVideoPath() {
		File dir = new File(getRootPath() + "/DCIM/WXHTY/Videos");
		dir.mkdirs();
		// Names have one-second precision, so two calls within the same second return the same
		// path.
		return dir + "/" + now("yyyyMMddHHmmss") + ".mp4";
	}

	/** Saves the photo as a JPEG under DCIM/WXHTY/Photos and adds it to the album. */
	public static void savePhoto(Context ctx, Bitmap bmp) {
		String path = savePhotoBmp(ctx, getRootPath() + "/DCIM/WXHTY/Photos", now("yyyyMMddHHmmssSSS") + ".jpg", bmp);
		AlbumNotifyHelper.insertVideoToMediaStore(ctx, path, 0, 0);
	}

	public static String savePhotoBmp(Context ctx, String dir, String name, Bitmap bmp) {
		new File(dir).mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return file.getPath();
		} catch (IOException e) {
			// A failed write returns null, which makes savePhoto add nothing to the album.
			return null;
		}
	}
}
