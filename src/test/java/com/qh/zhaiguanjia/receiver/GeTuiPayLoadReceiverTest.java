/*
 * Sends the push service's broadcasts to the app and checks what its receiver does. Action 10001
 * carries a URL-encoded JSON payload. A title, content and url become a notification whose tap
 * opens PublicUrlActivity on that url. An order_code gives a fixed notice that opens the order
 * list page. Text that is not JSON posts nothing. Action 10002 carries the client id, which ends
 * up in a cookie.
 */
package com.qh.zhaiguanjia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.qh.zhaiguanjia.ui.main.PublicUrlActivity;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeTuiPayLoadReceiverTest {
	private Application app;
	private NotificationManager nm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Sends the push service's broadcast, as the service does. */
	private void push(Intent extras) {
		// Idling the main looper lets the receiver run before the test checks anything.
		app.sendBroadcast(new Intent("com.igexin.sdk.action.GETUI_APP_ID").putExtras(extras));
		shadowOf(app.getMainLooper()).idle();
	}

	private void payload(String text) throws Exception {
		// The text is URL-encoded and then sent as UTF-8 bytes, which is the form the receiver
		// must decode.
		push(new Intent().putExtra("action", 10001).putExtra("payload", URLEncoder.encode(text, "UTF-8").getBytes("UTF-8")));
	}

	@Test
	public void messageWithAPageOpensIt() throws Exception {
		payload("{\"title\":\"新品上架\",\"content\":\"有机西兰花到店\",\"url\":\"http://wx.shop.example/quanguo/new.jsp\"}");
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("新品上架 有机西兰花到店", shadowOf(n).getContentTitle() + " " + shadowOf(n).getContentText());
		// The content intent may carry several intents; the last one is the screen shown on top
		// when the notification is tapped.
		Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
		Intent page = opens[opens.length - 1];
		assertEquals(PublicUrlActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://wx.shop.example/quanguo/new.jsp", page.getStringExtra("url"));
	}

	@Test
	public void orderNoticeClientIdAndBadPayload() throws Exception {
		payload("{\"order_code\":\"O1001\"}");
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("卖家已接收您的订单", shadowOf(n).getContentText());
		Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
		assertEquals("http://wx.shop.example/quanguo/order_list.jsp", opens[opens.length - 1].getStringExtra("url"));

		// Clearing first makes the size check below count only what the bad payload posted.
		nm.cancelAll();
		payload("not json");
		assertEquals(0, shadowOf(nm).size());

		// Action 10002 carries the client id instead of a payload.
		push(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-7f3a"));
		assertTrue(CookieManager.getInstance().getCookie("http://wx.shop.example").contains("cid=cid-7f3a"));
	}
}
