/*
 * Loads images for views by URL. A memory cache hit is shown at once. Otherwise the loading image
 * is set, and a shared pool of three daemon threads reads the bytes from the disk cache or over
 * HTTP, decodes them scaled down, caches them and posts them to the main thread. The requested map
 * holds the last URL asked for each view, and a posted bitmap is applied only if it still matches.
 * load turns a server path into a URL first.
 */
package com.norrenor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.norrenor.util.ImageUrlBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fetches images over HTTP on worker threads, keeps them on disk in the cache dir and in memory,
 * scales them down to at most maxSize pixels on the longer side and shows them on the UI thread.
 * A view shows only the image last asked for it, so recycled list rows stay right.
 */
public class ImageLoaderImpl implements ImageLoader {
	private final int maxSize;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Static, so all loader instances share these three threads; as daemon threads they don't keep
	 * the process alive.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * Weak keys let views that are gone drop out of the map; the map is synchronized so it can be
	 * reached from more than one thread.
	 */
	private final Map<ImageView, String> requested = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Capacity is an eighth of the VM's maximum heap, counted in bytes by sizeOf: a 64 MB heap
	 * allows 8 MB of bitmaps.
	 */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Row bytes times height is the bitmap's pixel memory: a 100x100 ARGB_8888 bitmap is
			// 400 * 100 = 40000 bytes.
			return value.getRowBytes() * value.getHeight();
		}
	};
	private File diskCacheDir;
	private boolean cacheEnabled = true;
	private int loadingImage;

	public ImageLoaderImpl(Context context, int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public void displayImage(final String url, final ImageView imageView) {
		// A null URL is recorded as "", so a pending load for another URL no longer matches and is
		// not shown on this view.
		requested.put(imageView, url == null ? "" : url);
		Bitmap cached = url == null || !cacheEnabled ? null : memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// 0 means no loading image is set, so the view keeps its previous drawable until the new
		// bitmap arrives.
		if (loadingImage != 0) {
			imageView.setImageResource(loadingImage);
		}
		if (url == null) {
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = fetch(url);
				// The download or the decode failed, so the view keeps whatever it showed before.
				if (bitmap == null) {
					return;
				}
				if (cacheEnabled) {
					memoryCache.put(url, bitmap);
				}
				uiHandler.post(new Runnable() {
					public void run() {
						// Checked on the main thread at display time. If the view has since been
						// asked for another URL, this bitmap is skipped; it stays in the memory
						// cache if caching is on.
						if (url.equals(requested.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	@Override
	public void load(String imagePath, ImageView imageView) {
		displayImage(ImageUrlBuilder.build(imagePath), imageView);
	}

	@Override
	public void setDiskCacheDir(File dir) {
		diskCacheDir = dir;
	}

	@Override
	public void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
	}

	@Override
	public void setLoadingImage(int resId) {
		loadingImage = resId;
	}

	/** Reads the image from the disk cache, or downloads it there first. */
	private Bitmap fetch(String url) {
		try {
			byte[] data;
			// The file name is the URL's hash in hex, "_", and the URL's length: a URL hashing to
			// 255 with 30 characters gives "ff_30".
			File file = diskCacheDir == null ? null : new File(diskCacheDir,
					Integer.toHexString(url.hashCode()) + "_" + url.length());
			// A cached file is decoded with no request to the server.
			if (file != null && file.isFile()) {
				data = read(new FileInputStream(file));
			} else {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				// Any status other than 200 gives null, and nothing is written to disk.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					return null;
				}
				data = read(conn.getInputStream());
				conn.disconnect();
				// The cache dir is created on first write; if that fails, the image is still
				// returned but not saved.
				if (file != null && (diskCacheDir.isDirectory() || diskCacheDir.mkdirs())) {
					FileOutputStream out = new FileOutputStream(file);
					out.write(data);
					out.close();
				}
			}
			return decode(data);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap decode(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int longer = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// Doubles the sample size until the longer side fits: 1000 px with maxSize 300 goes 1000,
		// 500, 250, ending at 4. A maxSize of 0 or less decodes at full size.
		while (maxSize > 0 && longer / options.inSampleSize > maxSize) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Reads the whole stream into memory in 8 KB chunks, then closes it.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
