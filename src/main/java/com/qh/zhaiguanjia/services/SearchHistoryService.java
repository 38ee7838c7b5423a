/*
 * Keeps address search history per city in the shistory table through one database handle opened
 * in the constructor. getAllHistory reads every row for a city into maps. saveHistory scans that
 * list for a case-insensitive match, deletes it and inserts the new row, so a repeated address is
 * stored once with the latest spelling and coordinates.
 */
package com.qh.zhaiguanjia.services;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qh.zhaiguanjia.utils.DataBaseOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @Package com.qh.zhaiguanjia.services
 * @ClassName: SearchHistoryService
 * @Description: 搜索记录
 * 
 */
public class SearchHistoryService {
	private DataBaseOpenHelper dbhelper;
	/**
	 * The one connection is held for this object's whole life and used for both queries and
	 * writes.
	 */
	private SQLiteDatabase db;

	public SearchHistoryService(Context ctx) {
		dbhelper = new DataBaseOpenHelper(ctx);
		db = dbhelper.getReadableDatabase();
	}

	public void saveHistory(String addr, String lat, String lng,
			String city) {
		boolean has = false;
		String old_addr = addr;
		List<Map<String, String>> list_all_his = getAllHistory(city);
		for (int i = 0; i < list_all_his.size(); i++) {
			// Matching ignores case, so "Park Rd" finds "park rd"; old_addr keeps the stored
			// spelling so that the exact-match delete hits it.
			if (list_all_his.get(i).get("addr").equalsIgnoreCase(addr)) {
				has = true;
				old_addr = list_all_his.get(i).get("addr");
				break;
			}
		}
		// 已存在的记录（不分大小写）先删除再重新插入
		if (has) {
			db.execSQL("delete from shistory where city=? and addr=?",
					new Object[] { city, old_addr });
		}
		// Values follow the column order id, city, addr, lat, lng, with null given for the id.
		db.execSQL("insert into shistory values(null,?,?,?,?)", new Object[] {
				city,
				addr, lat, lng });
	}

	public List<Map<String, String>> getAllHistory(String city) {
		Cursor cursor = db.rawQuery(
				"select * from shistory where city=?",
				new String[] { city });
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		while (cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			// Each row becomes a map with keys addr, lat, lng and city; the id column is not
			// copied, and an unknown city gives an empty list.
			map.put("addr",
					cursor.getString(cursor.getColumnIndex("addr")));
			map.put("lat", cursor.getString(cursor.getColumnIndex("lat")));
			map.put("lng", cursor.getString(cursor.getColumnIndex("lng")));
			map.put("city", cursor.getString(cursor.getColumnIndex("city")));
			list.add(map);
		}
		cursor.close();
		return list;
	}
}
