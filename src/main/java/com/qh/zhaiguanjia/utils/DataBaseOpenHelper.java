/*
 * Creates the local SQLite database with two tables: user accounts, and house search history with
 * city, address and coordinates. Each table is keyed by an autoincrementing id.
 */
package com.qh.zhaiguanjia.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseOpenHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "zhaiguanjia";// 数据库名
	public static final int VERSION = 1;// 版本号

	public DataBaseOpenHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE userinfo(userid INTEGER PRIMARY KEY AUTOINCREMENT, name String,pwd String)");// 创建用户帐号信息的表
		db.execSQL("CREATE TABLE shistory(hid INTEGER PRIMARY KEY AUTOINCREMENT,city String, addr String,lat String,lng String)");// 创建房屋搜索历史的表

	}

	/**
	 * Upgrades do nothing, so raising VERSION leaves existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
