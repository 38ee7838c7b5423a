/*
 * Stand-in for the Alipay SDK's payment call: a billing service that cannot be had here. It takes
 * no money and always answers unpaid, in the SDK's result form, with status 6001 (the payer left
 * the payment). It holds no key and signs nothing.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={支付未完成};result={}";
	}
}
