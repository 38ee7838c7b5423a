/*
 * Shows a product's rich description as HTML in a WebView. onCreate reads the store and product
 * codes from the arguments of the fragment tagged "179521"; onCreateView binds the WebView and
 * requests the description through the UserController. The answer arrives in onTuWenXiangQing,
 * which retries on null and loads the "product_detail" HTML into the WebView.
 */
package com.qh.zhaiguanjia.ui.main.xiangqing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qh.zhaiguanjia.R;
import com.qh.zhaiguanjia.controller.user.UserController;
import com.qh.zhaiguanjia.controller.user.UserControllerCallback;
import com.qh.zhaiguanjia.controller.user.UserControllerInterface;

import java.util.List;
import java.util.Map;

public class TuWenFragment extends Fragment implements UserControllerCallback {
	private View view;
	private LayoutInflater inflater;
	private WebView wv_web;
	UserControllerInterface uController;
	private String store_code;
	private String product_code;
	/**
	 * Passed to loadDataWithBaseURL so the HTML string is treated as UTF-8 HTML.
	 */
	static final String mimeType = "text/html";
	static final String encoding = "utf-8";
	// 连续请求失败的次数，最多重试3次
	private int failures = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uController = new UserController(this);
		// A fragment with this tag and arguments holding "store" and "product" must exist, or
		// these lookups throw.
		store_code = getFragmentManager().findFragmentByTag("179521")
				.getArguments().getString("store");
		product_code = getFragmentManager().findFragmentByTag("179521")
				.getArguments().getString("product");
		System.out.println("store_code" + "-------->" + store_code);
		System.out.println("product_code" + "-------->" + product_code);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		view = this.inflater.inflate(R.layout.activity_tuwenurl, null);
		initViews();
		return view;
	}

	private void initViews() {
		wv_web = (WebView) view.findViewById(R.id.wv_web);
		// The request is sent as soon as the view exists; its result fills wv_web later.
		initData();
	}

	private void initData() {
		getTuWen();
	}

	private void getTuWen() {
		uController.getTuWenXiangQing(store_code, product_code);

	}

	@Override
	public void onTuWenXiangQing(Map<String, String> result) {
		if (result == null) {
			// A null result counts as a failure: up to three consecutive nulls each trigger a
			// retry, and a non-null result resets the count.
			if (++failures <= 3)
				initData();
		} else {
			failures = 0;
			if (result.containsKey("product_detail")) {
				String html = result.get("product_detail");
				try {

					// Example for the scale below: a width of 1080 pixels gives 1080/7 = 154 by
					// integer division, plus 11, so the initial scale is 165 percent.
					DisplayMetrics dm2 = this.getResources()
							.getDisplayMetrics();
					System.out.println("heigth2 : " + dm2.heightPixels);
					System.out.println("width2 : " + dm2.widthPixels);
					// 根据屏幕宽度设置初始缩放
					wv_web.setInitialScale(dm2.widthPixels / 7 + 11);

					// The base URL is null, so relative links in the HTML have no server to
					// resolve against.
					wv_web.loadDataWithBaseURL(null, html, mimeType, encoding,
							null);

				} catch (Exception ex) {
					// Any failure while setting up or loading is only printed, and the WebView
					// keeps its earlier content.
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * The remaining callbacks are empty because this fragment only consumes onTuWenXiangQing.
	 */
	@Override
	public void onUploadLocationResult(Map<String, String> result) {

	}

	@Override
	public void onSearchButlerAround(List<Map<String, String>> result) {

	}

	@Override
	public void onGetUserAddrInfo(Map<String, String> result) {

	}

	@Override
	public void onSearchButlers(List<Map<String, String>> result) {

	}

	@Override
	public void onGetHistoryButlers(List<Map<String, String>> result) {

	}

	@Override
	public void onJiBen(Map<String, String> result) {

	}

	@Override
	public void onGetRecommendedButlers(List<Map<String, String>> result) {

	}

	@Override
	public void onGetNearbyStore(boolean hasStore, String storeTrade) {

	}
}
