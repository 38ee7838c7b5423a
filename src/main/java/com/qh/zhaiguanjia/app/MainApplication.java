/*
 * Holds process-wide static state (network flags and a list of opened web page activities) that
 * any class can read or change without an instance.
 */
package com.qh.zhaiguanjia.app;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局应用：网络状态标志与已打开的网页界面
 */
public class MainApplication extends Application {
	// 由HttpUtil.connDetector写入
	public static boolean HASNETWORK = false;
	public static boolean ISMOBILE = false;
	public static boolean ISWIFI = false;
	// 已打开的PublicUrlActivity，回到首页时一并关闭
	public static List<Activity> publist = new ArrayList<Activity>();
}
