/*
 * Static string helpers: the app version name, null-safe trimming, joining an array with a
 * separator, and int-to-string.
 */
package com.qh.zhaiguanjia.utils;

import android.content.Context;

/**
 * 字符串工具类
 */
public class StringUtil {
	/** 获取应用版本名称 */
	public static String getVerName(Context ctx) {
		try {
			// Any failure, including a package that cannot be found, prints the stack trace and
			// gives an empty string instead of throwing.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** null转为空串，其余去掉首尾空白 */
	public static String formatDbColumn(String str) {
		return str == null ? "" : str.trim();
	}

	/** 用分隔符拼接数组 */
	public static String listToStr(String[] items, String sep) {
		StringBuilder sb = new StringBuilder();
		// The separator goes only between items. For example, {"a","b","c"} with "," gives
		// "a,b,c", one item gives just that item, an empty array gives an empty string, and a null
		// item is appended as "null".
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	public static String toString(int num) {
		return String.valueOf(num);
	}
}
