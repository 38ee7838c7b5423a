/*
 * Robolectric tests for the activity that shows the page named by its url extra. They cover its
 * title from the page, which links load in place and which go to other activities or the browser,
 * and the calls made through the pubJSI interface. They also cover the network indicator and the
 * pageInit call on resume, and the payment flow's toasts and follow-up page. setUp starts the stub
 * backend; helpers open a screen for a url, reach its WebView and script interface, and follow a
 * link as the WebView client would.
 */
package com.qh.zhaiguanjia.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.qh.zhaiguanjia.R;
import com.qh.zhaiguanjia.Wait;
import com.qh.zhaiguanjia.ui.main.xiangqing.XiangQingActivity;

import java.util.concurrent.atomic.AtomicBoolean;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class PublicUrlActivityTest {
	static final String SHOP = "http://app.shop.example/quanguo/";

	/** The Alipay SDK as it answers a paid (9000) or pending (8000) payment: for tests only. */
	@Implements(PayTask.class)
	public static class PaidPayTask {
		static String status;

		@Implementation
		protected String pay(String orderInfo) {
			// Builds the SDK's result text with the status in braces, an empty memo and the order
			// info echoed back.
			return "resultStatus={" + status + "};memo={};result={" + orderInfo + "}";
		}
	}

	private Application app;

	@Before
	public void setUp() throws Exception {
		Backend.start();
		app = RuntimeEnvironment.getApplication();
	}

	private PublicUrlActivity open(String url) {
		return Robolectric.buildActivity(PublicUrlActivity.class, new Intent().putExtra("url", url)).setup().get();
	}

	private WebView page(PublicUrlActivity a) {
		return (WebView) a.findViewById(R.id.wv_pub);
	}

	private PublicUrlActivity.PublicWebViewJavaScriptInterface jsi(PublicUrlActivity a) {
		return (PublicUrlActivity.PublicWebViewJavaScriptInterface) shadowOf(page(a)).getJavascriptInterface("pubJSI");
	}

	/** Follows a link of the page as the WebView hands it to the app. */
	private Intent follow(PublicUrlActivity a, String url) {
		shadowOf(page(a)).getWebViewClient().shouldOverrideUrlLoading(page(a), url);
		// Null when the link loaded in place and started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void pageTitleAndLinks() {
		PublicUrlActivity a = open(SHOP + "quan_index.jsp");
		ShadowWebView web = shadowOf(page(a));
		web.getWebChromeClient().onReceivedTitle(page(a), "全国购");
		assertEquals("全国购", ((TextView) a.findViewById(R.id.title)).getText().toString());

		// Four links that stay in place: a search, a page with notjump=1, a pay page on the same
		// host, and the index.
		for (String inPlace : new String[] { SHOP + "search.jsp?k=米", SHOP + "list.jsp?notjump=1",
				"http://app.shop.example/alipay/pay.jsp", SHOP + "quan_index.jsp" }) {
			assertNull(follow(a, inPlace));
			assertEquals(inPlace, web.getLastLoadedUrl());
		}
		// 站外地址即使含有search也交给浏览器
		Intent outside = follow(a, "http://other.example/search.jsp");
		assertEquals(Intent.ACTION_VIEW + " http://other.example/search.jsp", outside.getAction() + " " + outside.getData());
		// A detail link opens the product screen with store_code and product_code from its query
		// and xinxi set to pingjia.
		Intent product = follow(a, SHOP + "quan_detail.jsp?store_code=S001&product_code=P002");
		assertEquals(XiangQingActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("S001 P002 pingjia", product.getStringExtra("store_code") + " "
				+ product.getStringExtra("product_code") + " " + product.getStringExtra("xinxi"));
		Intent other = follow(a, SHOP + "order_list.jsp");
		assertEquals(PublicUrlActivity.class.getName() + " " + SHOP + "order_list.jsp",
				other.getComponent().getClassName() + " " + other.getStringExtra("url"));
		// Pages opened in other activities leave this one running.
		assertFalse(a.isFinishing());

		// After a second page is loaded, back returns to the index instead of closing.
		page(a).loadUrl(SHOP + "quan_class.jsp?id=3");
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(SHOP + "quan_index.jsp", web.getLastLoadedUrl());
		assertFalse(a.isFinishing());

		// The goback page finishes the screen.
		follow(a, SHOP + "goback.jsp");
		assertTrue(a.isFinishing());
	}

	@Test
	public void pageCalls() {
		// An earlier screen is opened so that goHome can be shown to finish it too.
		PublicUrlActivity first = open(SHOP + "quan_index.jsp");
		PublicUrlActivity a = open(SHOP + "order_list.jsp");
		// logInSuccess loads the user-center page in this same WebView.
		jsi(a).logInSuccess();
		assertEquals("http://app.shop.example/app/biz_uc.jsp", shadowOf(page(a)).getLastLoadedUrl());
		jsi(a).openUrl(SHOP + "a.jsp");
		assertEquals(SHOP + "a.jsp", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
		jsi(a).makeCall("01088888888");
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:01088888888", dial.getAction() + " " + dial.getData());
		// goHome starts the home screen and finishes both this screen and the earlier one.
		jsi(a).goHome();
		assertEquals(HomePageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing() && first.isFinishing());

		PublicUrlActivity b = open(SHOP + "quan_index.jsp");
		// goLogReg opens its url in a new screen and finishes this one.
		jsi(b).goLogReg("http://app.shop.example/app/login.jsp");
		assertEquals("http://app.shop.example/app/login.jsp", shadowOf(b).getNextStartedActivity().getStringExtra("url"));
		assertTrue(b.isFinishing());
		PublicUrlActivity c = open(SHOP + "quan_index.jsp");
		jsi(c).closeTab();
		assertTrue(c.isFinishing());
	}

	@Test
	public void resumeShowsNetworkAndInitsThePage() {
		ActivityController<PublicUrlActivity> controller = Robolectric.buildActivity(PublicUrlActivity.class,
				new Intent().putExtra("url", SHOP + "quan_index.jsp")).create();
		assertEquals(SHOP + "quan_index.jsp", shadowOf(page(controller.get())).getLastLoadedUrl());
		controller.start().resume();
		View nonetwork = controller.get().findViewById(R.id.iv_nonetwork);
		assertEquals(View.GONE, nonetwork.getVisibility());
		// Resume then loads the page's pageInit script.
		assertEquals("javascript:pageInit()", shadowOf(page(controller.get())).getLastLoadedUrl());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		// With Wi-Fi and mobile both down, pause then resume shows the indicator.
		controller.pause().resume();
		assertEquals(View.VISIBLE, nonetwork.getVisibility());
	}

	/**
	 * Opens the order list and asks through the script interface for a trade number for the order,
	 * with W01 as the second argument.
	 */
	private PublicUrlActivity pay(String order) {
		PublicUrlActivity a = open(SHOP + "order_list.jsp");
		jsi(a).getTradeNo(order, "W01");
		return a;
	}

	@Test
	public void unpaidPaymentFails() {
		// Without the PayTask shadow the payment fails: a failure toast, and the page stays on the
		// order list.
		PublicUrlActivity a = pay("O1001");
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertEquals(SHOP + "order_list.jsp", shadowOf(page(a)).getLastLoadedUrl());

		ShadowToast.reset();
		pay("O9999");
		AtomicBoolean fetched = new AtomicBoolean();
		// SERIAL_EXECUTOR runs one task at a time in order, so this marker runs only after the
		// tasks queued before it finish. Draining the main looper afterwards delivers their
		// results, and the test can then check that no toast came.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> fetched.set(true));
		Wait.until(fetched::get);
		shadowOf(app.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	@Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
	public void paidAndPendingPayments() {
		PaidPayTask.status = "9000";
		PublicUrlActivity a = pay("O1002");
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		// Status 9000 gives the success toast and loads the show page for that order id.
		assertEquals("http://app.shop.example/pay/wx/show.jsp?orderId=O1002", shadowOf(page(a)).getLastLoadedUrl());

		ShadowToast.reset();
		PaidPayTask.status = "8000";
		pay("O1001");
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		// Status 8000 gives the toast saying the result is being confirmed.
		assertEquals("支付结果确认中", ShadowToast.getTextOfLatestToast());
	}
}
