package com.qh.zhaiguanjia.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * @className AsyncImageLoader
 * @Description: 异步加载图片.
 */
public class AsyncImageLoader {

	/**
	 * Soft references let the system reclaim cached drawables under memory pressure; a reclaimed
	 * entry is loaded again. Written by the pool threads, read on the UI thread.
	 */
	private Map<String, SoftReference<Drawable>> bmmap = new ConcurrentHashMap<String, SoftReference<Drawable>>();

	/**
	 * At most 10 downloads run at once; further requests wait in the pool queue.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(10);
	/**
	 * Created on the constructing thread, so callbacks run on that thread's looper; construct on
	 * the UI thread so views are touched there.
	 */
	final Handler handler = new Handler();

	/**
	 * 图片加载
	 * 
	 * @param url
	 *            图片路径
	 * @param iv
	 *            imageview
	 */
	public void imgLoader(final String url, final ImageView iv) {
		// On a cache miss this returns null and the view is set later from the callback on the
		// handler thread.
		Drawable cacheImg = asyncLoadBitmap(url, new ImageCallback() {

			@Override
			public Drawable returnimageloaded(Drawable drawable) {
				return drawable;
			}

			@Override
			public void imageLoaded(Drawable drawable) {
				iv.setImageDrawable(drawable);
			}
		});
		if (cacheImg != null) {
			iv.setImageDrawable(cacheImg);
		}
	}

	/**
	 * 
	 * @param url
	 *            图片路径
	 * @param callback
	 *            回调
	 * @return 缓存中的图片，没有缓存时返回null
	 */
	private Drawable asyncLoadBitmap(final String url,
			final ImageCallback callback) {
		Drawable draw = null;

		if (bmmap.containsKey(url)) {

			draw = bmmap.get(url).get();
		}
		// 没有缓存，或缓存的图片已被回收时重新加载
		if (draw == null) {

			executorService.submit(new Runnable() {

				@Override
				public void run() {
					final Drawable drawable;

					try {
						URL loadurl = new URL(url);
						InputStream is = loadurl.openStream();
						try {
							drawable = Drawable.createFromStream(is, "img");
						} finally {
							is.close();
						}
						// A failed decode caches nothing and never calls back, leaving the view
						// unchanged.
						if (drawable != null) {
							bmmap.put(url, new SoftReference<Drawable>(drawable));
							handler.post(new Runnable() {

								@Override
								public void run() {
									callback.imageLoaded(drawable);
									callback.returnimageloaded(drawable);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// Null for both a miss and a reclaimed entry, which are loaded again.
		return draw;
	}

	private interface ImageCallback {
		/**
		 * 回调.
		 * 
		 * @param drawable
		 */
		public void imageLoaded(Drawable drawable);

		public Drawable returnimageloaded(Drawable drawable);
	}

}
