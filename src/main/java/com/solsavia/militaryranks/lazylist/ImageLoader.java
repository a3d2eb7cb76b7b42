/*
 * Loads images for ImageViews without blocking the UI thread. DisplayImage records which URL each
 * view currently wants and shows a bitmap straight from the in-memory map when it has one.
 * Otherwise it shows the placeholder and queues a task on a three-thread pool. The task calls
 * getBitmap, which decodes the file cached for that URL or downloads it there first, then decode
 * samples it down. The result goes into the memory map and is posted to the main thread; both the
 * task and the posted runnable recheck mViews, so a view rebound to another URL never receives the
 * stale bitmap.
 */
package com.solsavia.militaryranks.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.solsavia.militaryranks.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread, scaled down to about the required size. Decoded bitmaps are kept
 * in memory and downloads in the cache dir. A view only gets a bitmap while it still wants that URL.
 */
public class ImageLoader {
	private final File mCacheDir;
	private final int mRequiredSize;
	/**
	 * The access-order flag (true) combined with removeEldestEntry evicts the least recently read
	 * entry: the 61st insert drops the oldest. The synchronized wrapper is needed because worker
	 * threads put while the UI thread gets.
	 */
	private final Map<String, Bitmap> mMemoryCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > 60;
		}
	});
	/**
	 * Weak keys let discarded views be collected; each view maps to the last URL requested for it,
	 * which is the value every check compares against.
	 */
	private final Map<ImageView, String> mViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	/**
	 * Posts run on the main looper, the only thread allowed to touch the ImageView.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context, int requiredSize) {
		mCacheDir = context.getCacheDir();
		mRequiredSize = requiredSize;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		mViews.put(imageView, url);
		// A null URL skips the map lookup and still overwrites the view's earlier wish in mViews.
		Bitmap cached = url == null ? null : mMemoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(R.drawable.image_placeholder);
		// Null or empty URLs leave the placeholder and queue no work.
		if (url == null || url.length() == 0) {
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Skips the download if the view was rebound while the task waited in the queue.
				if (!url.equals(mViews.get(imageView))) {
					return;
				}
				final Bitmap bitmap = getBitmap(url);
				if (bitmap == null) {
					return;
				}
				mMemoryCache.put(url, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(mViews.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// The file name is the decimal hash code of the URL, so a later call for the same URL
		// decodes the stored download instead of fetching again.
		File file = new File(mCacheDir, String.valueOf(url.hashCode()));
		Bitmap bitmap = decode(file);
		if (bitmap != null) {
			return bitmap;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setInstanceFollowRedirects(true);
			InputStream in = conn.getInputStream();
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
				conn.disconnect();
			}
			// Decoding the written file sends downloads through the same sampling as cached files.
			return decode(file);
		} catch (Exception e) {
			// Any failure (connect, read, write) removes the partial file, so a truncated download
			// is never decoded later; the caller sees null and keeps the placeholder.
			file.delete();
			return null;
		}
	}

	// Decodes with the largest power-of-two sample size that keeps both sides at least mRequiredSize.
	private Bitmap decode(File file) {
		if (!file.isFile()) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		int scale = 1;
		// Example: a 1000x800 image with mRequiredSize 100 passes at 500x400, 250x200 and 125x100,
		// then fails at 62x50, giving scale 8 and a 125x100 bitmap. An unreadable file reports
		// negative bounds, so the scale stays 1.
		while (bounds.outWidth / (scale * 2) >= mRequiredSize && bounds.outHeight / (scale * 2) >= mRequiredSize) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
