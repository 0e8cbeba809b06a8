/*
 * DisplayImage answers a memory-cache hit at once. Otherwise it shows the stub and queues
 * getBitmap on one worker thread. getBitmap reads the disk file for the URL, downloading it first
 * if it is absent. The result goes into the memory map and is then posted to the main thread. That
 * post sets the picture only while the view's tag still equals the URL, so callers must tag each
 * view with its URL. stopThread ends the worker, and clearCache empties both caches.
 */
package com.pellavel.smartdots.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *  Shows remote pictures in ImageViews: loaded in a worker thread, cached in memory and on disk
 */
public class ImageLoader {
	
	/**
	 * Resource shown while a picture loads. It stays when the load fails or after stopThread, so
	 * set it before the first DisplayImage call.
	 */
	public int stub_id;
	/**
	 * Synchronized because the worker writes and the main thread reads. It has no size limit and
	 * grows with each distinct URL until clearCache.
	 */
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private File cacheDir;
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private Handler handler = new Handler(Looper.getMainLooper());
	
	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "lazylist");
		cacheDir.mkdirs();
	}
	
	public void DisplayImage(final String url, final ImageView imageView) {
		// A memory hit is set synchronously, without the tag check the worker path uses.
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(stub_id);
		// after stopThread the stub image stays
		if (executor.isShutdown()) return;
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap loaded = getBitmap(url);
				if (loaded == null) return;
				// Cached even when the view has moved on to another URL, so the next request for
				// this URL is served from memory.
				cache.put(url, loaded);
				handler.post(new Runnable() {
					public void run() {
						// the view may show another url by now (recycled list rows)
						if (url.equals(imageView.getTag())) imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}
	
	private Bitmap getBitmap(String url) {
		// The file is named after the URL's hash code. A file written once is decoded again on
		// later calls without a download until clearCache deletes it.
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		if (!f.exists()) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(f)) {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = is.read(buffer)) != -1) os.write(buffer, 0, n);
				} finally {
					conn.disconnect();
				}
			} catch (Exception e) {
				// A failed or interrupted download may leave a partial file. Deleting it makes the
				// next call download again instead of decoding a truncated image.
				f.delete();
				return null;
			}
		}
		// decodeFile returns null for data it cannot decode, and DisplayImage then leaves the stub
		// in place.
		return BitmapFactory.decodeFile(f.getPath());
	}
	
	public void stopThread() {
		// shutdownNow interrupts the running download and drops the queued ones. Later
		// DisplayImage calls only set the stub.
		executor.shutdownNow();
	}
	
	public void clearCache() {
		cache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null) for (File f : files) f.delete();
	}
}
