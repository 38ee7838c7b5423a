/*
 * Turns push-service broadcasts into notifications and cookies, choosing the branch by the integer
 * "action" extra. Action 10001 carries a byte payload that is read as UTF-8, URL-decoded and
 * parsed as JSON. A "url" key with a non-empty title and content gives a notification that opens
 * PublicUrlActivity on that url. An "order_code" key gives a fixed order notification that opens
 * the order list. Action 10002 stores the client id as a cookie for the shop site so that pages
 * loaded later in WebViews can send it.
 */
package com.qh.zhaiguanjia.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.qh.zhaiguanjia.R;
import com.qh.zhaiguanjia.ui.main.PublicUrlActivity;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * 
 * @Package com.qh.zhaiguanjia.receiver
 * @ClassName: GeTuiPayLoadReceiver
 * @Description: 个推透传广播接收器
 * 
 */
public class GeTuiPayLoadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Action 10001 carries the payload and 10002 the client id; any other action is ignored.
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				String data = "";
				String url = "";
				try {
					data = new String(payload, "UTF-8");
					// The payload arrives percent-encoded, so for example "+" becomes a space
					// before the JSON parse; trim drops padding around the object.
					data = URLDecoder.decode(data, "UTF-8").trim();
					JSONObject job = new JSONObject(data);
					if (job.has("url")) {
						// getString throws if title or content is missing, which jumps to the
						// catch and also skips the order_code check below.
						String title = job.getString("title");
						String content = job.getString("content");
						url = job.getString("url");
						if (title != null && title.length() > 0
								&& content != null && content.length() > 0) {
							NotificationManager nm = (NotificationManager) context
									.getSystemService(Context.NOTIFICATION_SERVICE);
							NotificationCompat.Builder builder = new NotificationCompat.Builder(
									context);
							builder.setContentTitle(title);
							builder.setContentText(content);
							builder.setSmallIcon(R.drawable.ic_launcher);
							builder.setSound(RingtoneManager
									.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
							builder.setAutoCancel(true);
							// With an empty url the notification has no content intent, so a tap
							// only dismisses it through auto-cancel.
							if (url != null && url.length() > 0) {
								Intent intent2 = new Intent(context,
										PublicUrlActivity.class);
								Bundle bundle2 = new Bundle();
								bundle2.putString("url", url);
								intent2.putExtras(bundle2);
								// The parent stack from the activity's declared parent lets back
								// from the opened page return inside the app.
								TaskStackBuilder tsBuilder = TaskStackBuilder
										.create(context);
								tsBuilder
										.addParentStack(PublicUrlActivity.class);
								tsBuilder.addNextIntent(intent2);
								// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending
								// intent and overwrites its extras, so an older notification's tap
								// also opens the newest url.
								PendingIntent resultPendingIntent = tsBuilder
										.getPendingIntent(0,
												PendingIntent.FLAG_UPDATE_CURRENT);
								builder.setContentIntent(resultPendingIntent);
							}
							// Every notification here uses id 1, so each new one replaces the one
							// shown before.
							nm.notify(1, builder.build());
						}
					}
					// This check is independent of the url branch; if both keys are present, this
					// notification is posted second with the same id and replaces the url one.
					if (job.has("order_code")) {
						NotificationManager nm = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						NotificationCompat.Builder builder = new NotificationCompat.Builder(
								context);
						builder.setContentTitle("宅管家");
						builder.setContentText("卖家已接收您的订单");
						builder.setSmallIcon(R.drawable.ic_launcher);
						builder.setSound(RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
						builder.setAutoCancel(true);
						// 订单通知总是打开订单列表
						Intent intent2 = new Intent(context,
								PublicUrlActivity.class);
						Bundle bundle2 = new Bundle();
						bundle2.putString("url", "http://wx.shop.example/quanguo/order_list.jsp");
						intent2.putExtras(bundle2);
						TaskStackBuilder tsBuilder = TaskStackBuilder
								.create(context);
						tsBuilder.addParentStack(PublicUrlActivity.class);
						tsBuilder.addNextIntent(intent2);
						PendingIntent resultPendingIntent = tsBuilder
								.getPendingIntent(0,
										PendingIntent.FLAG_UPDATE_CURRENT);
						builder.setContentIntent(resultPendingIntent);
						nm.notify(1, builder.build());
					}
				} catch (Exception e) {
					// A decode or JSON failure drops the message after printing the stack trace.
					e.printStackTrace();
				}
			}
			break;
		case 10002:// cid
			// 获取ClientID(CID)，存入站点Cookie
			String cid = bundle.getString("clientid");
			// CookieSyncManager must have an instance created before getInstance is called below.
			CookieSyncManager.createInstance(context.getApplicationContext());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			// The cookie is bound to the shop domain. A missing clientid extra is concatenated as
			// the text "cid=null".
			cookieManager.setCookie("http://wx.shop.example", "cid=" + cid);
			CookieSyncManager.getInstance().sync();
			break;
		default:
			break;
		}
	}

}
