package com.qh.zhaiguanjia.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * @className AsyncImageLoader
 * @Description: 异步加载图片.
 */
public class AsyncImageLoader {

	/**
	 * Soft references let the system reclaim cached drawables under memory pressure, so a hit can
	 * still give null.
	 */
	private Map<String, SoftReference<Drawable>> bmmap = new HashMap<String, SoftReference<Drawable>>();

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
		Drawable cacheImg = asyncLodaBitmap(url, new ImageCallback() {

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
	private Drawable asyncLodaBitmap(final String url,
			final ImageCallback callback) {
		Drawable draw = null;

		// A key whose drawable was reclaimed still counts as present, so get() gives null and no
		// reload is started.
		if (bmmap.containsKey(url) && bmmap.get(url) != null) {

			draw = bmmap.get(url).get();
		} else {

			executorService.submit(new Runnable() {

				@Override
				public void run() {
					final Drawable drawable;

					try {
						URL loadurl = new URL(url);
						InputStream is = loadurl.openStream();
						drawable = Drawable.createFromStream(is, "img");
						is.close();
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
		// Null for both a miss and a reclaimed entry.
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
