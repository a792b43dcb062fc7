/*
 * Image helpers: turn a Uri into a file path, either directly for file Uris or through a media
 * store query. Also decode a thumbnail downsampled to a target size and save a bitmap as JPEG.
 */
package com.drasavia.huanhan.common;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class ImageUtils {

	/** file:// 形式的Uri直接给出路径；其它返回null */
	public static String getAbsolutePathFromNoStandardUri(Uri uri) {
		if (uri != null && "file".equals(uri.getScheme()))
			return uri.getPath();
		return null;
	}

	/** 通过媒体库查询图片的绝对路径，查不到时返回null */
	public static String getAbsoluteImagePath(Activity context, Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			// Only the first row is read; a null cursor or empty result falls through to null.
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// Closes the cursor on every path, including the early return.
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/** 载入缩略图 */
	public static Bitmap loadImgThumbnail(String filePath, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		// Sample size is the smaller of the two ratios, at least 1. For example, 1600x1200 into
		// 200x200 gives min(8, 6) = 6. If the bounds decode fails, outWidth stays -1 and the max
		// keeps it at 1.
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / w, opts.outHeight / h));
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
		if (bitmap == null)
			return null;
		// extractThumbnail scales and center-crops to exactly w by h.
		return ThumbnailUtils.extractThumbnail(bitmap, w, h);
	}

	/** 以JPEG格式保存图片 */
	public static void saveImageToSD(Context ctx, String filePath, Bitmap bitmap, int quality) throws IOException {
		File file = new File(filePath);
		// Creates the parent directories before opening the stream.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			// Closes the stream even if compress throws.
			out.close();
		}
	}
}
