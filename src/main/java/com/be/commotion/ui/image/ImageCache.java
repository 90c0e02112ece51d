package com.be.commotion.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.be.commotion.util.HttpClientHelper;
import com.be.commotion.util.ThreadPool;

/**
 * One memory cache of downloaded bitmaps, keyed by url, for the whole app. Downloads run off the
 * UI thread; the views are always set on the UI thread.
 */
public class ImageCache {

	private static ImageCache imageCache;

	private final LruCache<String, Bitmap> memoryCache;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Turns a downloaded bitmap (null when there is no url or the download failed) into the one
	 * shown, typically by putting a placeholder in for null.
	 */
	public interface IProcessBitmap {
		Bitmap processBitmap(Bitmap originalBitmap);
	}

	private ImageCache() {
		// An eighth of the heap, counted in kilobytes.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Same unit as the limit: a 100x100 ARGB_8888 bitmap is 400 × 100 = 40000 bytes,
				// counted as 39. The floor of 1 keeps tiny bitmaps from counting as free.
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
	}

	public static synchronized ImageCache getImageCache() {
		if (imageCache == null)
			imageCache = new ImageCache();
		return imageCache;
	}

	/**
	 * Ignores a null bitmap.
	 */
	public void addBitmapToMemoryCache(String url, Bitmap bitmap) {
		if (bitmap != null)
			memoryCache.put(url, bitmap);
	}

	/**
	 * Shows the bitmap of url on every view, after the processor. A cached bitmap is used at once
	 * unless skipCache is true; otherwise it is downloaded on a background thread and cached.
	 * The processor gets null for a null url or a failed download.
	 */
	public void loadBitmap(Context context, final String url, final ImageView[] views, boolean skipCache, final IProcessBitmap processor) {
		// LruCache rejects a null key, hence the url check before get.
		Bitmap cached = (skipCache || url == null) ? null : memoryCache.get(url);
		if (cached != null) {
			// On a hit the processor and the views run on the calling thread, which must then be
			// the UI thread.
			showOnViews(views, processor.processBitmap(cached));
			return;
		}

		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				Bitmap downloaded = null;
				if (url != null) {
					downloaded = HttpClientHelper.downloadImage(url);
					// Only the raw download is cached, so each hit runs the processor again;
					// skipCache still refreshes the cached copy.
					addBitmapToMemoryCache(url, downloaded);
				}
				// Runs on the pool thread, so the processor must not touch views.
				final Bitmap shown = processor.processBitmap(downloaded);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						showOnViews(views, shown);
					}
				});
			}
		});
	}

	private static void showOnViews(ImageView[] views, Bitmap bitmap) {
		for (ImageView view : views)
			view.setImageBitmap(bitmap);
	}
}
