/*
 * Shows one butler's details page in a WebView, built from the butler_code extra and the device
 * identifier, and lets the page confirm the choice through a bridge named butlerJSI. Confirming
 * saves the butler's name and code in the user_pref preferences, clears the first_use flag, stores
 * the code as a cookie for the site, opens the home screen and closes both the area picker and
 * this screen.
 */
package com.qh.zhaiguanjia.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qh.zhaiguanjia.R;

public class ShowButlerDetailActivity extends Activity {

	private WebView wv_butler;
	private String DEVICE_ID;
	private String butler_code;
	private String butler_name;
	private SharedPreferences sp_setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The device identifier is read before initView because it goes into the page URL as
		// tourId.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICE_ID = tm.getDeviceId();
		setContentView(R.layout.activity_showbutlerdetail);
		sp_setting = getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		initView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		Bundle bundle = getIntent().getExtras();
		butler_code = bundle.getString("butler_code");
		// butler_name is never sent to the page; it is kept only so setButler can save it.
		butler_name = bundle.getString("butler_name");
		wv_butler = (WebView) findViewById(R.id.wv_butler);
		wv_butler.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv_butler.setWebViewClient(new ButlerWebViewClient());
		wv_butler.loadUrl("http://app.shop.example/userapp/butler_info.jsp?butlerCode="
				+ butler_code + "&tourId=" + DEVICE_ID);
		wv_butler.getSettings().setJavaScriptEnabled(true);
		wv_butler.addJavascriptInterface(new ButlerJSI(), "butlerJSI");
	}

	public void goBack(View v) {
		finish();
	}

	private class ButlerWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	public class ButlerJSI {

		// 设置该管家为主，跳转到主页
		@JavascriptInterface
		public void setButler() {
			startActivity(new Intent(ShowButlerDetailActivity.this,
					HomePageActivity.class));
			SharedPreferences.Editor edit = sp_setting.edit();
			edit.putBoolean("first_use", false);
			edit.putString("butler_name", butler_name);
			edit.putString("butler_code", butler_code);
			// commit writes the preferences synchronously, before the cookie step below runs.
			edit.commit();
			//把管家cookie存入
			CookieSyncManager.createInstance(ShowButlerDetailActivity.this);  
	        CookieManager cookieManager = CookieManager.getInstance();       
	        cookieManager.setAcceptCookie(true);
	        // The cookie is named choosedButler and set for the app host, so later requests to
	        // that host carry the chosen code.
	        cookieManager.setCookie("http://app.shop.example", "choosedButler="+butler_code);
	        CookieSyncManager.getInstance().sync(); 
			// Closes the area picker held in ChooseAreaActivity.instance as well as this screen,
			// leaving the newly started home screen in front.
			ChooseAreaActivity.instance.finish();
			finish();
		}
	}
}
