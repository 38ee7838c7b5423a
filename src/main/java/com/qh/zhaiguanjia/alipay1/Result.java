/*
 * Takes the text between "resultStatus={" and the next "}" out of a raw payment result.
 * resultStatus stays null when the input is null, has no such key, or has no closing brace after
 * it.
 */
package com.qh.zhaiguanjia.alipay1;

/**
 * 解析支付宝返回结果 resultStatus={…};memo={…};result={…}
 */
public class Result {
	public String resultStatus;

	public Result(String rawResult) {
		String key = "resultStatus={";
		int start = rawResult == null ? -1 : rawResult.indexOf(key);
		if (start >= 0) {
			start += key.length();
			int end = rawResult.indexOf("}", start);
			if (end >= 0) {
				resultStatus = rawResult.substring(start, end);
			}
		}
	}
}
