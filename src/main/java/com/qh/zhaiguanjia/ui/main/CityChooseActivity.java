/*
 * Hosts a web page for picking a city and returns the choice to the caller. The page calls
 * AddressJSI.chooseCity, which sets RESULT_OK with a "city" extra and finishes. backNum counts
 * navigations that the WebViewClient loads itself. Three seconds after setup, firstNum snapshots
 * backNum to mark the initial page. The back key then steps back through the WebView until the
 * counter returns to that mark, and the next press closes the screen.
 */
package com.qh.zhaiguanjia.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.qh.zhaiguanjia.R;

/** 城市选择界面 */
public class CityChooseActivity extends Activity {
	private WebView webview;
	private ProgressBar pb_loading;

	private int backNum = 0; // 后退次数
	private int firstNum = 0; // 初始页面对应的后退次数

	/**
	 * The handler is created on the main thread, so firstNum is written there; the message
	 * contents are ignored.
	 */
	Handler handlerSleep = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			firstNum = backNum;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);
		webview = (WebView) findViewById(R.id.webview);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);

		initView();
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@SuppressWarnings("deprecation")
	private void initView() {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setDrawingCacheEnabled(true);

		if (getIntent().getExtras() != null) {
			String url = getIntent().getExtras().getString("url");
			webview.loadUrl(url);
			System.out.println("url-------->" + url);
		}

		webview.addJavascriptInterface(new AddressWebViewJavaScriptInterface(),
				"AddressJSI");

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Navigations counted during the first three seconds, such as redirects of the
					// first load, become part of the starting point that back will not go below.
					Thread.sleep(3000); // 线程暂停3秒，单位毫秒
					handlerSleep.sendMessage(handlerSleep.obtainMessage(100, 1));
				} catch (Exception e) {
				}
			}
		}).start();

		// 没有传入url时打开城市选择页
		if (getIntent().getStringExtra("url") == null) {
			// The default page is loaded only when no "url" extra was passed.
			webview.loadUrl("http://wx.shop.example/userapp/choose_city.jsp");
		}
		allListener();
	}

	private void allListener() {
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				pb_loading.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				pb_loading.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any url containing "tel:" goes to the dialer. Every other url is loaded in this
				// WebView and counted, and returning true keeps the WebView from also handling it.
				if (url.indexOf("tel:") < 0) {
					backNum++;
					view.loadUrl(url);
				} else {
					// ACTION_DIAL opens the dialer with the number filled in; no call is placed
					// without the user.
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				}
				return true;
			}
		});
	}

	public class AddressWebViewJavaScriptInterface {
		@JavascriptInterface
		public void chooseCity(String city) {
			Intent intent = new Intent(CityChooseActivity.this,
					ChooseAreaActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("city", city);
			intent.putExtras(bundle);
			// The caller receives RESULT_OK in onActivityResult and reads the city from the "city"
			// extra.
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	// 监听后退
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 ignores key repeats while back is held. For example, with firstNum 0 and
		// two links followed, backNum is 2: two presses go back to 0, and the third finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (firstNum != backNum) {
				webview.goBack();
				backNum--;
			} else {
				finish();
			}
		}
		return false;
	}

	public void goBack(View v) {
		// Finishing without setResult leaves the caller with RESULT_CANCELED.
		finish();
	}
}
