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
	 * Ignores a null url or bitmap.
	 */
	public void addBitmapToMemoryCache(String url, Bitmap bitmap) {
		if (url == null || bitmap == null)
			return;
		memoryCache.put(url, bitmap);
	}

	public Bitmap getBitmapFromMemoryCache(String url) {
		if (url == null)
			return null;
		return memoryCache.get(url);
	}

	/**
	 * Shows the bitmap of url on every view, after the processor. A cached bitmap is used at once
	 * unless skipCache is true; otherwise it is downloaded on a background thread and cached.
	 * The processor gets null for a null url or a failed download.
	 */
	public void loadBitmap(Context context, final String url, final ImageView[] views, boolean skipCache, final IProcessBitmap processor) {
		Bitmap cached = skipCache ? null : getBitmapFromMemoryCache(url);
		if (cached != null) {
			showOnViews(views, process(processor, cached));
			return;
		}

		ThreadPool.startProcess(new Runnable() {
			@Override
			public void run() {
				Bitmap downloaded = null;
				if (url != null) {
					downloaded = HttpClientHelper.downloadImage(url);
					addBitmapToMemoryCache(url, downloaded);
				}
				showOnViews(views, process(processor, downloaded));
			}
		});
	}

	private static Bitmap process(IProcessBitmap processor, Bitmap bitmap) {
		return (processor != null) ? processor.processBitmap(bitmap) : bitmap;
	}

	private void showOnViews(final ImageView[] views, final Bitmap bitmap) {
		if (views == null)
			return;
		Runnable setViews = new Runnable() {
			@Override
			public void run() {
				for (ImageView view : views) {
					if (view != null)
						view.setImageBitmap(bitmap);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			setViews.run();
		else
			mainHandler.post(setViews);
	}
}
