/*
 * Fetches a picture from a URL and decodes it into a Bitmap, logging and swallowing any failure.
 */
package sk.peltero.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

import sk.peltero.android.debug.LogClient;

/**
 * Downloads pictures: hotel images, operator logos and slide show photos.
 */
public class DownloadImage {

	/**
	 * Returns null when the address is empty or the picture can't be had or decoded.
	 */
	public Bitmap downloadImage(String url) {
		if (url == null || url.equals("")) {
			return null;
		}
		try {
			InputStream is = new URL(url).openStream();
			try {
				// decodeStream gives null for bytes it can't decode, so that case also returns
				// null without an exception.
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			LogClient.logException(e);
			return null;
		}
	}
}
