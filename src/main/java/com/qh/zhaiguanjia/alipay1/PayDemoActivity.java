/*
 * Builds an Alipay order string from the order fields and runs the SDK pay call on a new thread.
 * The raw result string then goes to the caller's Handler in a Message whose what is SDK_PAY_FLAG,
 * and the caller parses it, for example with Result.
 */
package com.qh.zhaiguanjia.alipay1;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

/**
 * 支付宝支付：组装订单信息，在子线程中调用支付宝SDK，结果交给调用方的Handler
 */
public class PayDemoActivity {
	/**
	 * The what of the result message, so the caller's Handler can tell this result apart from its
	 * other messages.
	 */
	private static final int SDK_PAY_FLAG = 1;

	private Activity mActivity;
	private Handler mHandler;

	public PayDemoActivity(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public void pay(String orderId, String subject, String body, String price) {
		final String orderInfo = getOrderInfo(orderId, subject, body, price);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The SDK call runs on this worker thread, and its result reaches the caller only
				// through mHandler.
				PayTask alipay = new PayTask(mActivity);
				String result = alipay.pay(orderInfo);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	// 订单信息
	private String getOrderInfo(String orderId, String subject, String body, String price) {
		// Each value is wrapped in double quotes and the pairs are joined with &. For example,
		// order 42 at price 9.90 gives out_trade_no="42"&subject="…"&body="…"&total_fee="9.90".
		// Values are inserted exactly as given.
		return "out_trade_no=\"" + orderId + "\"&subject=\"" + subject + "\"&body=\"" + body
				+ "\"&total_fee=\"" + price + "\"";
	}
}
