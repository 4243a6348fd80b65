/*
 * Keeps decoded bitmaps in an LRU memory cache measured in kilobytes, and maps each url to a file
 * in a disk folder. getInstance gives out one shared instance per folder path, so every fetcher
 * built with the same folder name shares both the bitmaps and the files.
 */
package nl.renmelix.globalpetalert.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps in memory (an LruCache sized in KB) and the downloaded image files on disk, in a folder
 * of the cache dir named after the cache. One ImageCache per folder is shared by all fetchers.
 */
public class ImageCache {

	private static final Map<String, ImageCache> caches = new HashMap<String, ImageCache>();

	private final LruCache<String, Bitmap> memoryCache;
	private final File diskCacheDir;

	private ImageCache(ImageCacheParams params) {
		diskCacheDir = params.diskCacheDir;
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts each bitmap in whole KB, at least 1, to match the KB limit: a 100x100
				// ARGB_8888 bitmap has 400 row bytes, so 400 * 100 / 1024 = 39.
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
	}

	/**
	 * The cache for the params' folder, made on first use.
	 */
	public static synchronized ImageCache getInstance(ImageCacheParams params) {
		// Keyed by path only, so a later call for the same folder gets the first instance and its
		// memCacheSize is ignored.
		String key = params.diskCacheDir.getPath();
		ImageCache cache = caches.get(key);
		if (cache == null) {
			cache = new ImageCache(params);
			caches.put(key, cache);
		}
		return cache;
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return memoryCache.get(url);
	}

	public void addBitmapToMemCache(String url, Bitmap bitmap) {
		memoryCache.put(url, bitmap);
	}

	/**
	 * The file that holds (or will hold) the image downloaded from this url.
	 */
	public File getDiskCacheFile(String url) {
		return new File(diskCacheDir, hashKey(url));
	}

	/**
	 * Drops the bitmaps held in memory; the files on disk stay.
	 */
	public void close() {
		memoryCache.evictAll();
	}

	private static String hashKey(String url) {
		try {
			// The MD5 hex of the url gives a file name free of url characters; if MD5 or UTF-8 is
			// unavailable, the url's hash code is used instead.
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return new BigInteger(1, digest).toString(16);
		} catch (Exception e) {
			return String.valueOf(url.hashCode());
		}
	}

	public static class ImageCacheParams {
		private final File diskCacheDir;
		private int memCacheSize = 5 * 1024; // KB

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/**
		 * Sets the memory cache to this share of the app's maximum memory.
		 */
		public void setMemCacheSizePercent(Context context, float percent) {
			// percent is a fraction and the result is in KB: 0.25 of a 64 MB heap (67108864 bytes)
			// gives 16777216 / 1024 = 16384.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
