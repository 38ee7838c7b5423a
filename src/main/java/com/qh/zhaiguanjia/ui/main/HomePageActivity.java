/*
 * Runs the home screen: a pull-to-refresh web view that shows the home page, a location label
 * filled from a location fix, and an in-app update flow. On creation it registers a
 * download-complete receiver and a local receiver for update notices, starts UpdateService, then
 * builds the views. Depending on the launch extras, it either shows a passed-in address or
 * requests a location fix. A successful fix is saved to the user_pref preferences and set as
 * latitude and longitude cookies before the page reloads. Accepting an update enqueues a
 * DownloadManager request whose id is kept in preferences, and the completion broadcast uses that
 * id to find the finished package and open it for install.
 */
package com.qh.zhaiguanjia.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.qh.zhaiguanjia.R;
import com.qh.zhaiguanjia.app.MainApplication;
import com.qh.zhaiguanjia.controller.user.UserController;
import com.qh.zhaiguanjia.controller.user.UserControllerCallback;
import com.qh.zhaiguanjia.controller.user.UserControllerInterface;
import com.qh.zhaiguanjia.services.UpdateService;
import com.qh.zhaiguanjia.utils.HttpUtil;
import com.qh.zhaiguanjia.utils.StringUtil;
import com.qh.zhaiguanjia.utils.pdrwebview.PullToRefreshBase;
import com.qh.zhaiguanjia.utils.pdrwebview.PullToRefreshWebView;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Acts as the callback target for UserController and for location updates; most of the overridden
 * callbacks below are empty.
 */
public class HomePageActivity extends Activity implements UserControllerCallback, AMapLocationListener {

	private SharedPreferences sp_setting;
	private TextView tv_changecity, tv_title, tv_location;
	/**
	 * Read from TelephonyManager in onCreate and appended to the home page URL as the tourId
	 * parameter.
	 */
	private String DEVICE_ID;

	/**
	 * Constructed in onCreate with this activity passed in; address results arrive in
	 * onGetUserAddrInfo.
	 */
	public UserControllerInterface ucontroller;
	/**
	 * Loaded from preferences in onCreate, falling back to the string "0" when no fix has been
	 * saved yet.
	 */
	private String lat;
	private String lng;
	private LinearLayout ll_chooseloc;
	private ProgressBar pb_loading;
	private PullToRefreshWebView wv_home;
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Points at the most recently created instance of this activity.
	 */
	public static HomePageActivity instance = null;
	private ImageView nonetwork;

	private DownloadManager downloadManager;
	/**
	 * Both update fields come from the last update broadcast; queryDownloadStatus rebuilds the
	 * finished file's path from update_fileName.
	 */
	private String update_Url;
	private String update_fileName;
	/**
	 * Preference key under which the id of the enqueued update download is stored.
	 */
	private static final String DL_ID = "zgjdownloadId";

	private BroadcastReceiver br_update;
	/**
	 * ACTION_DOWNLOAD_COMPLETE fires for every download on the device, so queryDownloadStatus
	 * filters by the stored id.
	 */
	private BroadcastReceiver download_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			queryDownloadStatus();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		DEVICE_ID = tm.getDeviceId();
		setContentView(R.layout.activity_homepage);
		ucontroller = new UserController(this);
		sp_setting = getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		lat = sp_setting.getString("lat", "0");
		lng = sp_setting.getString("lng", "0");
		registerReceiver(download_receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		br_update = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, final Intent data) {
				// The dialog is built only for a non-null intent whose extras carry "filename" and
				// "url".
				if (data != null) {
					String version = StringUtil.getVerName(getApplicationContext());
					System.out.println("版本号是：" + version);
					update_fileName = data.getStringExtra("filename");
					update_Url = data.getStringExtra("url");
					AlertDialog.Builder builder = new AlertDialog.Builder(HomePageActivity.this);
					builder.setTitle("升级提醒");
					builder.setMessage("检测到新的版本，是否下载升级？");

					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Deleting an older file with the same name keeps the path built later
							// in queryDownloadStatus pointing at the new download.
							String fileName = Environment.getExternalStorageDirectory() + "/download/" + update_fileName;
							File file = new File(fileName);
							if (file.exists()) {
								file.delete();
							}
							// Reads the same "url" extra as update_Url; this copy is used only for
							// the MIME lookup below.
							String url = data.getExtras().getString("url");
							Uri uri = Uri.parse(update_Url);
							DownloadManager.Request request = new DownloadManager.Request(uri);
							// 允许wifi和移动网络下载
							request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
									| DownloadManager.Request.NETWORK_MOBILE);
							request.setAllowedOverRoaming(false);
							// 获取下载文件的MIME type
							MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
							// For a URL ending in name.apk the extension is "apk"; an unknown
							// extension gives a null MIME type.
							String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap
									.getFileExtensionFromUrl(url));
							request.setMimeType(mimeString);

							// 在下载管理界面显示
							request.setVisibleInDownloadsUi(true);
							// 保存到 /download/ 路径下
							request.setDestinationInExternalPublicDir("/download/", update_fileName);
							// 下载完成的通知栏显示标题
							request.setTitle("宅管家");
							// 加入下载队列
							long id = downloadManager.enqueue(request);
							// The id is committed so the completion receiver can match the
							// broadcast to this request.
							sp_setting.edit().putLong(DL_ID, id).commit();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					AlertDialog ad = builder.create();
					ad.show();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.qh.service.UpdateService");
		// 只接收本应用UpdateService发出的升级通知
		LocalBroadcastManager.getInstance(this).registerReceiver(br_update, filter);
		Intent i = new Intent(this, UpdateService.class);
		startService(i);

		initView();
	}

	/**
	 * Looks up the stored download id and acts on its status: a failure removes the download and
	 * clears the key, success opens the file for install, and paused, pending or running states do
	 * nothing.
	 */
	private void queryDownloadStatus() {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(sp_setting.getLong(DL_ID, 0));
		Cursor c = downloadManager.query(query);
		// No row comes back once the download has been removed; the cursor is still closed below.
		if (c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			case DownloadManager.STATUS_FAILED:
				downloadManager.remove(sp_setting.getLong(DL_ID, 0));
				sp_setting.edit().remove(DL_ID).commit();
				break;
			case DownloadManager.STATUS_PAUSED:
				break;
			case DownloadManager.STATUS_PENDING:
				break;
			case DownloadManager.STATUS_RUNNING:
				break;
			case DownloadManager.STATUS_SUCCESSFUL:

				String fileName = Environment.getExternalStorageDirectory() + "/download/" + update_fileName;
				File file = new File(fileName);
				// An empty or missing file does not launch the installer.
				if (file.exists() && file.length() > 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The package-archive MIME type routes the file to the system package
					// installer.
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					startActivity(intent);
				}
				break;
			}
		}
		c.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (br_update != null || download_receiver != null) {
			// Each unregister call is wrapped separately, so an exception from one does not skip
			// the other.
			try {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(br_update);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				unregisterReceiver(download_receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fixes are delivered to onLocationChanged(AMapLocation); each pull-to-refresh calls this
	 * again on the shared proxy instance.
	 */
	private void initGDMap() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		mLocationManagerProxy.setGpsEnable(true);
		mLocationManagerProxy.requestLocationData("lbs", -1, 15, this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		tv_changecity = (TextView) findViewById(R.id.tv_changecity);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		tv_location = (TextView) findViewById(R.id.tv_location);
		tv_title = (TextView) findViewById(R.id.tv_title);
		ll_chooseloc = (LinearLayout) findViewById(R.id.ll_chooseloc);
		wv_home = (PullToRefreshWebView) findViewById(R.id.wv_home);
		nonetwork = (ImageView) findViewById(R.id.iv_nonetwork);

		// A pull does not reload the page directly; the reload happens in onLocationChanged only
		// after a successful fix.
		wv_home.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				pb_loading.setVisibility(View.VISIBLE);
				initGDMap();
			}
		});

		wv_home.getRefreshableView().getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wv_home.getRefreshableView().setWebViewClient(new HomePageWebViewClient());
		wv_home.getRefreshableView().getSettings().setJavaScriptEnabled(true);
		// Page JavaScript reaches the ZgjJSI methods through the object name zgjJSI.
		wv_home.getRefreshableView().addJavascriptInterface(new ZgjJSI(), "zgjJSI");
		tv_changecity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomePageActivity.this, ChooseAreaActivity.class));
				finish();
			}
		});
		String lastarea = sp_setting.getString("lastarea", "");
		// No extras means locate and load. Extras with "addr" show that address when it is
		// non-empty and load without locating. Extras without "addr" locate and show the last
		// saved area. A non-null but empty bundle neither locates nor loads the page.
		if (getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle.size() > 0) {
				if (bundle.getString("addr") != null) {
					String addr = bundle.getString("addr");
					if (addr.length() > 0) {
						tv_location.setText(addr);
					}
				} else {
					initGDMap();
					pb_loading.setVisibility(View.VISIBLE);
					tv_location.setText(lastarea);
				}
				wv_home.getRefreshableView().loadUrl("http://m.app.example/userapp/butler_index.jsp?tourId=" + DEVICE_ID);
			}
		} else {
			initGDMap();
			pb_loading.setVisibility(View.VISIBLE);
			tv_location.setText(lastarea);
			wv_home.getRefreshableView().loadUrl("http://m.app.example/userapp/butler_index.jsp?tourId=" + DEVICE_ID);
			tv_location.setText(lastarea);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flags are read right after connDetector runs, and the no-network image shows only
		// when both are false.
		HttpUtil.connDetector(getApplicationContext());
		if (MainApplication.ISMOBILE || MainApplication.ISWIFI) {
			nonetwork.setVisibility(View.GONE);
		} else {
			nonetwork.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onUploadLocationResult(Map<String, String> result) {
	}

	@Override
	public void onSearchButlerAround(List<Map<String, String>> result) {
	}

	@Override
	public void onGetUserAddrInfo(Map<String, String> result) {
		// A null result only hides the spinner and leaves the label as it was.
		pb_loading.setVisibility(View.INVISIBLE);
		if (result == null) {
			pb_loading.setVisibility(View.INVISIBLE);
		} else {
			String district = result.get("district");
			String street = result.get("street");
			tv_location.setText(district + street);
			SharedPreferences.Editor edit = sp_setting.edit();
			// Saved as lastarea, which initView shows on the next start before a new fix arrives.
			edit.putString("lastarea", district + street);
			edit.commit();
		}

	}

	@Override
	public void onSearchButlers(List<Map<String, String>> result) {
	}

	@Override
	public void onGetHistoryButlers(List<Map<String, String>> result) {
	}

	@Override
	public void onGetRecommendedButlers(List<Map<String, String>> result) {
	}

	/**
	 * The android.location callbacks are empty; fixes are handled only in the AMapLocation
	 * overload.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// The spinner is hidden whether or not the fix succeeded.
		pb_loading.setVisibility(View.GONE);
		// Only a fix whose exception error code is 0 updates the label, preferences and cookies.
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			tv_location.setText(amapLocation.getDistrict() + amapLocation.getStreet());
			SharedPreferences.Editor editor = sp_setting.edit();
			String city = amapLocation.getCity();

			// 本地保存经纬度
			editor.putString("lat", amapLocation.getLatitude() + "");
			// Coordinates are stored as strings, which is how onCreate reads them back into lat
			// and lng.
			editor.putString("lng", amapLocation.getLongitude() + "");
			editor.putString("city", city);
			editor.putString("lastarea", amapLocation.getDistrict() + amapLocation.getStreet());
			editor.commit();

			// 传递经纬度给服务器
			CookieSyncManager.createInstance(getApplicationContext());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			double latitude = amapLocation.getLatitude();
			double longitude = amapLocation.getLongitude();
			// Each setCookie call adds one name=value pair for the site, so latitude and longitude
			// are set separately.
			cookieManager.setCookie("http://m.app.example", "latitude=" + latitude);
			cookieManager.setCookie("http://m.app.example", "longitude=" + longitude);
			CookieSyncManager.getInstance().sync();

			// Reloading makes the page request carry the new coordinate cookies.
			wv_home.getRefreshableView().reload();
		}
	}

	@Override
	public void onGetNearbyStore(boolean hasStore, String storeTrade) {
	}

	private class HomePageWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The two index pages are matched ignoring case and stay in this web view. Other links
			// that PublicUrlActivity.isOwnSite accepts open in PublicUrlActivity, and the rest go
			// to an external viewer.
			if (url.equalsIgnoreCase("http://m.app.example/userapp/butler_index.jsp")
					|| url.equalsIgnoreCase("http://m.app.example/userapp/biz_quanguo_index.jsp")) {
				view.loadUrl(url);
			} else if (!PublicUrlActivity.isOwnSite(url)) {
				// 站外地址交给浏览器打开
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				Intent intent = new Intent(HomePageActivity.this, PublicUrlActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}
			// Returning true stops WebView from loading the URL itself, which is why the index
			// pages are loaded explicitly above.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back-key press while the web view has history navigates back; every other key
		// falls through to the default handling, where back closes the activity.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			if (keyCode == KeyEvent.KEYCODE_BACK && wv_home.getRefreshableView().canGoBack()) {
				wv_home.getRefreshableView().goBack(); // goBack()表示返回WebView的上一页面
				return false;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class ZgjJSI {
		@JavascriptInterface
		public void openUrl(String url) {
			Intent intent = new Intent(HomePageActivity.this, PublicUrlActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}

		@JavascriptInterface
		public void callButler(String tel) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_DIAL);
			Uri uri = Uri.parse("tel:" + tel);
			intent.setData(uri);
			startActivity(intent);
		}
	}

	@Override
	public void onJiBen(Map<String, String> result) {
	}

	@Override
	public void onTuWenXiangQing(Map<String, String> result) {
	}
}
