package com.rennotia.jingbo.transport.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prepares pictures for upload.
 */
public class GraphUtils {
	/** Longest side, in pixels, of a picture made for upload. */
	private static final int MAX_SIDE = 1280;

	/**
	 * Reads the picture at imagePath, scaled down by halves until its longer side is at most
	 * MAX_SIDE, and writes it as a JPEG of the given quality (0-100) to a new file in the app's
	 * cache. The original is left as it is. Null when the picture cannot be read or written.
	 */
	public static File compressImage(Context ctx, String imagePath, int quality) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		if (bitmap == null) {
			return null;
		}
		File out = new File(ctx.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
		try (FileOutputStream fos = new FileOutputStream(out)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos) ? out : null;
		} catch (IOException e) {
			return null;
		} finally {
			bitmap.recycle();
		}
	}
}
