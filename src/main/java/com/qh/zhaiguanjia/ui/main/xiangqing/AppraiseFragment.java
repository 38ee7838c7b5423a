/*
 * Shows a product's review page in a WebView. onCreate reads the store and product codes, and
 * onCreateView builds the page URL from them and loads it with JavaScript on. A progress bar shows
 * from each page start until that page finishes. The codes must be read before the view is made,
 * which the fragment lifecycle ensures by calling onCreate first.
 */
package com.qh.zhaiguanjia.ui.main.xiangqing;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.qh.zhaiguanjia.R;

/**
 * 商品评价
 */
public class AppraiseFragment extends Fragment {
	private View view;
	private WebView wv_web;
	private ProgressBar progressBar1;
	private String store_code;
	private String product_code;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments come from the fragment registered under the tag "179521", not from this
		// instance's own getArguments(). So a fragment with that tag, carrying "store" and
		// "product", must already exist in the fragment manager when onCreate runs.
		Bundle args = getFragmentManager().findFragmentByTag("179521").getArguments();
		store_code = args.getString("store");
		product_code = args.getString("product");
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout params of the layout's root element are not
		// applied.
		view = inflater.inflate(R.layout.activity_appraise_web, null);
		wv_web = (WebView) view.findViewById(R.id.wv_web);
		progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
		wv_web.getSettings().setJavaScriptEnabled(true);
		wv_web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar1.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar1.setVisibility(View.GONE);
			}
		});
		// The store and product codes are appended as query parameters exactly as read in
		// onCreate.
		wv_web.loadUrl("http://app.shop.example/quanguo/quan_appraise.jsp?store_code="
				+ store_code + "&product_code=" + product_code);
		return view;
	}
}
