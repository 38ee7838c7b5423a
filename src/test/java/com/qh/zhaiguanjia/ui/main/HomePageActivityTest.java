/*
 * Robolectric tests for the home screen activity. It loads the home page for this device, finds
 * the user through the network location provider and reverse geocoding, and stores the fix in
 * preferences and cookies. The tests also cover pull-to-refresh, offering, downloading and
 * installing an update, the no-network indicator, and the routing of page links and script calls.
 * setUp starts the stub backend, grants phone-state permission, sets a fixed device id and empties
 * the fed geocoder's list, so no address carries over between tests. The two shadows in @Config
 * replace the Geocoder and the download request for every test in the class.
 */
package com.qh.zhaiguanjia.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.qh.zhaiguanjia.R;
import com.qh.zhaiguanjia.services.UpdateService;
import com.qh.zhaiguanjia.utils.pdrwebview.PullToRefreshWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HomePageActivityTest.FedGeocoder.class, HomePageActivityTest.LegacyStorageRequest.class })
public class HomePageActivityTest {
	// Set on the TelephonyManager shadow in setUp; the first page the home screen loads must carry
	// it as its tourId query value.
	static final String DEVICE_ID = "860000000000001";

	/** The platform's Geocoder, fed with the address that a test gives. */
	@Implements(Geocoder.class)
	public static class FedGeocoder {
		/**
		 * Static, so one list serves every lookup in a test; setUp empties it. While it is empty,
		 * a location fix yields no address.
		 */
		static List<Address> addresses = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Returns the same list instance and ignores the coordinates and maxResults. An
			// Address added or changed later is therefore seen by the next lookup without being
			// fed again.
			return addresses;
		}
	}

	/**
	 * DownloadManager.Request as the platform treats an app that targets SDK 21, with legacy
	 * external storage: any public directory, not only the standard ones.
	 */
	@Implements(DownloadManager.Request.class)
	public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
		@RealObject
		DownloadManager.Request request;

		@Implementation
		@Override
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			// Resolves dirType as a folder directly under the external storage root. The update
			// test then expects the destination to end in its download folder and apk name.
			File dir = new File(Environment.getExternalStorageDirectory(), dirType);
			// Creates the folder so the destination's parent exists; the result is ignored, so a
			// folder that already exists is fine.
			dir.mkdirs();
			setDestinationFromBase(dir, subPath);
			// Returns the real request so that chained builder calls on it keep working.
			return request;
		}
	}

	private Application app;
	private LocationManager lm;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, ahead of any activity that fetches data.
		Backend.start();
		app = RuntimeEnvironment.getApplication();
		// Granted before any activity opens, because the device id set next is read through
		// TelephonyManager.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		FedGeocoder.addresses.clear();
	}

	private HomePageActivity open(Intent intent) {
		// setup() drives the activity through create, start, postCreate, resume and visible, so
		// each returned screen is fully up.
		return Robolectric.buildActivity(HomePageActivity.class, intent).setup().get();
	}

	private ShadowWebView web(HomePageActivity home) {
		// The pull-to-refresh wrapper holds the real WebView; its shadow records the last loaded
		// URL, reloads and back calls.
		return shadowOf(((PullToRefreshWebView) home.findViewById(R.id.wv_home)).getRefreshableView());
	}

	private void fix(double lat, double lng) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		// Stamps the fix with the current wall and elapsed time, so it reads as a fresh fix rather
		// than an old one.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		// Drains the main looper so the listener callbacks queued by the simulated fix run before
		// the caller asserts.
		shadowOf(app.getMainLooper()).idle();
	}

	private int locating() {
		// The number of network-provider requests still registered; the tests read it as how many
		// screens are listening for a fix.
		return shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size();
	}

	@Test
	public void opensLocatesAndStoresTheFix() {
		HomePageActivity home = open(null);
		assertEquals("http://m.app.example/userapp/butler_index.jsp?tourId=" + DEVICE_ID, web(home).getLastLoadedUrl());
		// Opening without an addr extra starts locating, so the loading bar shows.
		assertEquals(View.VISIBLE, home.findViewById(R.id.pb_loading).getVisibility());
		TextView location = (TextView) home.findViewById(R.id.tv_location);

		// With no address fed, the fix changes neither the text nor the page: the text stays empty
		// and there is no reload.
		fix(39.996, 116.47);
		assertEquals("", location.getText().toString());
		assertEquals(0, web(home).getReloadInvocations());

		Address address = new Address(Locale.CHINA);
		address.setLocality("北京市");
		address.setSubLocality("朝阳区");
		address.setThoroughfare("望京街");
		FedGeocoder.addresses.add(address);
		// A 300-pixel pull registers a new location request, so the second fix is looked up again
		// and now finds the fed address.
		pull(home, 300);
		fix(39.996, 116.47);
		// The text joins sub-locality and thoroughfare; the locality is only stored, as city.
		assertEquals("朝阳区望京街", location.getText().toString());
		SharedPreferences sp = app.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		// The four stored values are joined with spaces so that one assertion checks all of them.
		assertEquals("39.996 116.47 北京市 朝阳区望京街", sp.getString("lat", "") + " " + sp.getString("lng", "") + " "
				+ sp.getString("city", "") + " " + sp.getString("lastarea", ""));
		String cookies = CookieManager.getInstance().getCookie("http://m.app.example");
		// The whole cookie string is the failure message, so a failed check shows what was
		// actually set.
		assertTrue(cookies, cookies.contains("latitude=39.996") && cookies.contains("longitude=116.47"));
		// Only the fix that found an address reloads the page: one reload in all.
		assertEquals(1, web(home).getReloadInvocations());

		Intent withAddr = new Intent().putExtra("addr", "海淀区中关村大街");
		// An addr extra is shown as it is, and the loading bar is hidden.
		HomePageActivity fromHistory = open(withAddr);
		assertEquals("海淀区中关村大街", ((TextView) fromHistory.findViewById(R.id.tv_location)).getText().toString());
		assertEquals(View.GONE, fromHistory.findViewById(R.id.pb_loading).getVisibility());
		// With only a city extra, the text comes from the lastarea stored by the earlier fix.
		assertEquals("朝阳区望京街",
				((TextView) open(new Intent().putExtra("city", "北京市")).findViewById(R.id.tv_location)).getText().toString());
		// Across all screens opened so far, only one network request is still registered.
		assertEquals(1, locating());

		// 地址缺少区时只显示街道
		address.setSubLocality(null);
		// The same Address object is changed in place, and FedGeocoder returns the same list, so
		// the next lookup sees the change.
		address.setThoroughfare("干将西路");
		pull(home, 300);
		fix(31.3, 120.6);
		assertEquals("干将西路", location.getText().toString());
	}

	// Sends down at y=20, a move halfway, a move to 20+distance and an up, 50 ms apart at x=50. In
	// the tests a 20-pixel pull does nothing, while 300 or 400 pixels starts locating.
	private void pull(HomePageActivity home, int distance) {
		View wv = home.findViewById(R.id.wv_home);
		long t = SystemClock.uptimeMillis();
		wv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		wv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 20 + distance / 2, 0));
		wv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 20 + distance, 0));
		wv.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 20 + distance, 0));
	}

	@Test
	public void pullAtTheTopLocatesAgain() {
		// The addr extra means the screen opens without locating, so the count starts at zero.
		HomePageActivity home = open(new Intent().putExtra("addr", "望京街"));
		View loading = home.findViewById(R.id.pb_loading);
		assertEquals(0, locating());
		pull(home, 20);
		assertEquals(0, locating());
		pull(home, 400);
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertEquals(1, locating());

		// The bar is hidden and the page scrolled down 500 pixels; a pull made away from the top
		// must leave the bar hidden.
		loading.setVisibility(View.GONE);
		((PullToRefreshWebView) home.findViewById(R.id.wv_home)).getRefreshableView().scrollTo(0, 500);
		pull(home, 400);
		assertEquals(View.GONE, loading.getVisibility());
	}

	private void runUpdateService() throws Exception {
		// Runs the service with flags 0 and start id 1, then waits up to 10 seconds for each live
		// thread whose class name ends in UpdateThread. Finally it drains the main looper so
		// anything the thread posted reaches the activity.
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().endsWith("UpdateThread")) {
				t.join(10000);
			}
		}
		shadowOf(app.getMainLooper()).idle();
	}

	@Test
	public void updateIsOfferedDownloadedAndInstalled() throws Exception {
		SharedPreferences sp = app.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		// Seeds two preferences; the last assertion checks that only these two remain once the
		// download has failed.
		sp.edit().putBoolean("splash_guide", false).putString("butler_code", "B001").commit();
		HomePageActivity home = open(new Intent().putExtra("addr", "望京街"));
		// Opening the home screen starts the update service.
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// 别的应用发出的同名广播不会弹出升级
		app.sendBroadcast(new Intent("com.qh.service.UpdateService").putExtra("url", "http://other.example/a.apk"));
		// Drains the looper so the foreign broadcast is handled before the check that no dialog
		// appeared.
		shadowOf(app.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		runUpdateService();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("升级提醒", shadowOf(dialog).getTitle().toString());
		// Confirming the dialog enqueues the download and saves its id under zgjdownloadId.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(app.getMainLooper()).idle();

		// -1 is the default, used when no id was saved.
		long id = sp.getLong("zgjdownloadId", -1);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
		assertEquals("http://wx.shop.example/app/apk/zhaiguanjia_2.0.apk", shadowRequest.getUri().toString());
		assertTrue(shadowRequest.getDestination().getPath().endsWith("/download/zhaiguanjia_2.0.apk"));

		// Writes a three-byte file where the request points, so the completion handler finds an
		// apk to install.
		File apk = new File(Environment.getExternalStorageDirectory() + "/download/zhaiguanjia_2.0.apk");
		apk.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(apk);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// A successful status plus the completion broadcast leads to an ACTION_VIEW intent typed
		// as an Android package.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(app.getMainLooper()).idle();
		Intent install = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// With a failed status, the same broadcast removes the request from DownloadManager and
		// drops the saved id from preferences.
		shadowRequest.setStatus(DownloadManager.STATUS_FAILED);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(app.getMainLooper()).idle();
		assertEquals(0, shadowOf(dm).getRequestCount());
		assertEquals("{butler_code=B001, splash_guide=false}", new TreeMap<String, Object>(sp.getAll()).toString());
	}

	@Test
	public void noUpdateWithoutANewerVersion() throws Exception {
		// The installed version code is set to 2 before the screen opens; with it, the service run
		// shows no dialog.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		open(new Intent().putExtra("addr", "望京街"));
		runUpdateService();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void networkIndicatorFollowsTheConnection() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are disconnected before the activity is created, so the indicator
		// shows from the start.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class,
				new Intent().putExtra("addr", "望京街")).setup();
		View nonetwork = controller.get().findViewById(R.id.iv_nonetwork);
		assertEquals(View.VISIBLE, nonetwork.getVisibility());

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Pause then resume makes the screen check connectivity again; with Wi-Fi connected the
		// indicator is hidden.
		controller.pause().resume();
		assertEquals(View.GONE, nonetwork.getVisibility());
	}

	@Test
	public void linksPageCallsAndBack() {
		HomePageActivity home = open(new Intent().putExtra("addr", "望京街"));
		WebView wv = ((PullToRefreshWebView) home.findViewById(R.id.wv_home)).getRefreshableView();
		ShadowWebView web = shadowOf(wv);
		// A same-site index page loads in this WebView and starts no activity.
		web.getWebViewClient().shouldOverrideUrlLoading(wv, "http://m.app.example/userapp/biz_quanguo_index.jsp");
		assertEquals("http://m.app.example/userapp/biz_quanguo_index.jsp", web.getLastLoadedUrl());
		assertNull(shadowOf(home).getNextStartedActivity());

		// The butler list page opens in a new PublicUrlActivity, with its URL passed as the url
		// extra.
		web.getWebViewClient().shouldOverrideUrlLoading(wv, "http://m.app.example/userapp/butler_list.jsp");
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(PublicUrlActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://m.app.example/userapp/butler_list.jsp", page.getStringExtra("url"));
		// A page on another host goes to an ACTION_VIEW intent.
		web.getWebViewClient().shouldOverrideUrlLoading(wv, "http://other.example/a.jsp");
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());

		// The page's script interface is registered under the name zgjJSI.
		HomePageActivity.ZgjJSI jsi = (HomePageActivity.ZgjJSI) web.getJavascriptInterface("zgjJSI");
		jsi.openUrl("http://app.shop.example/quanguo/quan_index.jsp");
		assertEquals("http://app.shop.example/quanguo/quan_index.jsp", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
		jsi.callButler("13800000000");
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:13800000000", dial.getAction() + " " + dial.getData());

		// While the WebView can go back, the back key goes back in the page rather than leaving.
		web.setCanGoBack(true);
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, web.getGoBackInvocations());

		// The change-city view opens ChooseAreaActivity and finishes the home screen.
		home.findViewById(R.id.tv_changecity).performClick();
		assertEquals(ChooseAreaActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}
}
