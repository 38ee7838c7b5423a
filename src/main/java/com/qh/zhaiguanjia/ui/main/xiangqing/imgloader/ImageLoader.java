/*
 * Shows the stub image at once and caps the view's size, then gives the URL to AsyncImageLoader,
 * which loads the real image into the same view.
 */
package com.qh.zhaiguanjia.ui.main.xiangqing.imgloader;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.qh.zhaiguanjia.utils.AsyncImageLoader;

/**
 * 商品图片加载：先显示占位图，再由AsyncImageLoader异步加载并缓存
 */
public class ImageLoader {
	private AsyncImageLoader asyncImageLoader;

	public ImageLoader(Context context) {
		asyncImageLoader = new AsyncImageLoader();
	}

	public void DisplayImage(String url, Activity activity, ImageView imageView,
			int requiredSize, int stubResId) {
		imageView.setImageResource(stubResId);
		// 长边不超过requiredSize像素
		imageView.setAdjustViewBounds(true);
		imageView.setMaxWidth(requiredSize);
		imageView.setMaxHeight(requiredSize);
		asyncImageLoader.imgLoader(url, imageView);
	}
}
