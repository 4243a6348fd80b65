/*
 * Shows remote images in ImageViews. loadImage answers from the memory cache on the main thread
 * and otherwise queues fetch on a pool shared by all fetchers. fetch reads the disk cache file, or
 * downloads the url and writes it there; decode then samples the image down, and the bitmap goes
 * into the memory cache. The result is posted back to the main thread and set only if the view's
 * tag still holds the same url. Without addImageCache, every load downloads and nothing is cached.
 */
package nl.renmelix.globalpetalert.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from a url into ImageViews off the main thread, decoded down to about imageSize
 * pixels, through an ImageCache when one is added.
 */
public class ImageFetcher {

	/**
	 * Static, so all fetchers together run at most two downloads or decodes at a time.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);

	private final int imageSize;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int loadingResId;
	private ImageCache imageCache;
	private volatile boolean exitTasksEarly;

	public ImageFetcher(Context context, int imageSize) {
		this.imageSize = imageSize;
	}

	public void setLoadingImage(int resId) {
		loadingResId = resId;
	}

	/**
	 * Uses the shared cache of the params' folder; the fragment manager is not needed for that.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
		imageCache = ImageCache.getInstance(params);
	}

	public void loadImage(final String url, final ImageView imageView) {
		// Set before anything else, so the posted result can tell whether the view has been given
		// another url since.
		imageView.setTag(url);
		Bitmap bitmap = imageCache == null ? null : imageCache.getBitmapFromMemCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (loadingResId != 0) {
			imageView.setImageResource(loadingResId);
		}
		executor.execute(new Runnable() {
			public void run() {
				// Checked only when a queued task starts; a fetch already under way runs to the
				// end and still posts its result.
				if (exitTasksEarly) {
					return;
				}
				final Bitmap fetched = fetch(url);
				if (fetched != null) {
					handler.post(new Runnable() {
						public void run() {
							// The view may have been reused for another url meanwhile
							if (url.equals(imageView.getTag())) {
								imageView.setImageBitmap(fetched);
							}
						}
					});
				}
			}
		});
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
	}

	/**
	 * Nothing to do: cache files are written whole as soon as they are downloaded.
	 */
	public void flushCache() {
	}

	public void closeCache() {
		if (imageCache != null) {
			imageCache.close();
		}
	}

	private Bitmap fetch(String url) {
		try {
			byte[] data;
			File file = imageCache == null ? null : imageCache.getDiskCacheFile(url);
			if (file != null && file.exists()) {
				data = readAll(new FileInputStream(file));
			} else {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				try {
					data = readAll(connection.getInputStream());
				} finally {
					connection.disconnect();
				}
				if (file != null) {
					// Written aside and renamed, so no reader sees half a file
					file.getParentFile().mkdirs();
					// The thread id in the name keeps two pool threads that fetch the same url
					// from writing to the same part file.
					File part = new File(file.getPath() + "." + Thread.currentThread().getId());
					FileOutputStream out = new FileOutputStream(part);
					out.write(data);
					out.close();
					part.renameTo(file);
				}
			}
			Bitmap bitmap = decode(data);
			if (bitmap != null && imageCache != null) {
				imageCache.addBitmapToMemCache(url, bitmap);
			}
			return bitmap;
		} catch (IOException e) {
			// On a read or network failure nothing is posted, so the view keeps the loading image.
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap decode(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only reads the image size into outWidth and outHeight.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sampleSize = 1;
		// Doubles the sample size while both sides, halved again, stay at or above imageSize:
		// 1000x800 with imageSize 200 gives 2, then 4 (250x200), and stops there because 1000 / 8
		// = 125 is below 200.
		while (options.outWidth / (sampleSize * 2) >= imageSize && options.outHeight / (sampleSize * 2) >= imageSize) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GlobalPetAlertUtils.copy(in, out);
		return out.toByteArray();
	}
}
