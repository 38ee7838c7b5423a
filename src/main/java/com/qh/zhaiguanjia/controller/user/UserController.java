/*
 * Wraps user-facing server queries in one AsyncTask each, so the network call runs off the main
 * thread: nearby and keyword butler searches, booked and recommended butlers, reverse geocoding,
 * nearby stores, goods details and push client ID sync. Each public method hands its arguments to
 * execute. A private worker then builds a form parameter, usually a JSON string under
 * "requestData" or "content", and calls HttpUtil or Apache HttpClient directly, then flattens the
 * JSON reply into String maps. onPostExecute hands the result to the single callback given to the
 * constructor. Caught failures are printed and surface as null, false or a partial list.
 */
package com.qh.zhaiguanjia.controller.user;

import android.os.AsyncTask;

import com.qh.zhaiguanjia.utils.HttpUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户操作，为异步访问所有方法
 * 
 */
public class UserController implements UserControllerInterface {
	// 用户相关接口回调
	private UserControllerCallback callback;

	/**
	 * The callback is stored once and shared by every task this instance starts, so it must be
	 * non-null by the time any task finishes.
	 */
	public UserController(UserControllerCallback callback) {
		this.callback = callback;
	}

	/**
	 * 上传定位信息
	 */
	@Override
	public void uploadLocation() {
	}

	/**
	 * 搜索当前地址周围管家
	 * 
	 */
	@Override
	public void searchButlerAround(String lat, String lng) {
		// doInBackground runs on a worker thread and onPostExecute on the main thread, so callback
		// methods are called on the main thread.
		new AsyncTask<String, Integer, List<Map<String, String>>>() {
			@Override
			protected List<Map<String, String>> doInBackground(String... params) {
				// params arrive in the order given to execute, so params[0] is lat and params[1]
				// is lng.
				return getNearbyButlers(params[0], params[1]);
			}

			protected void onPostExecute(List<Map<String, String>> result) {
				super.onPostExecute(result);
				callback.onSearchButlerAround(result);
			};
		}.execute(lat, lng);
	}

	// 根据位置查询周围管家
	private List<Map<String, String>> getNearbyButlers(String lat, String lng) {
		// Returns null if no array comes back, while an empty array yields an empty list.
		// butler_list is assigned before the loop and the catch does not clear it, so an error
		// partway through returns the butlers mapped so far.
		String url = "http://test.server.example/icc/middleground/butler/queryButlerByPosition";
		List<NameValuePair> paras = null;
		JSONObject param = null;
		List<Map<String, String>> butler_list = null;
		try {
			paras = new ArrayList<NameValuePair>();
			param = new JSONObject();
			// Position is sent longitude first: lat "31.2" and lng "121.4" become "121.4,31.2".
			param.put("position", lng + "," + lat);
			paras.add(new BasicNameValuePair("requestData", param.toString()));
			JSONArray butlers = HttpUtil.getJSONArray(url, paras, "butler_list");
			if (butlers == null) {
				return null;
			}
			butler_list = new ArrayList<Map<String, String>>();
			for (int i = 0; i < butlers.length(); i++) {
				// opt does no type check, so a non-object entry makes this cast throw, which the
				// catch below absorbs.
				JSONObject butler = (JSONObject) butlers.opt(i);
				Map<String, String> map = new HashMap<String, String>();
				// face_img is renamed avatar and nick_name is renamed name for callers. getString
				// throws on a missing field, which ends the loop early.
				map.put("butler_code", butler.getString("butler_code")); // 管家编号
				map.put("avatar", butler.getString("face_img")); // 管家缩略头像
				map.put("name", butler.getString("nick_name")); // 管家姓名
				map.put("service_area", butler.getString("service_area"));// 所在区域
				butler_list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return butler_list;
	}
	
	
	
	@Override
	public void uploadGexinCid(String userid, String cid) {

		new AsyncTask<String, Integer, Map<String, String>>() {
			@Override
			protected Map<String, String> doInBackground(String... params) {
				return syncCid(params[0], params[1]);
			}
			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				// The sync result is delivered through onUploadLocationResult, since the callback
				// has no separate method for the client ID upload.
				callback.onUploadLocationResult(result);
			};
		}.execute(userid, cid);

	}

	/**
	 * Copies every top-level reply field into the map as text, because getString also stringifies
	 * numbers and nested objects. Any failure returns null rather than a partly filled map,
	 * including a null reply that makes keys() throw.
	 */
	public Map<String, String> syncCid(String userid, String cid) {
		Map<String, String> result =null;
		try {
			result = new HashMap<String, String>();
			JSONObject jobj = new JSONObject();
			jobj.put("loginId", userid);
			jobj.put("cid", cid);
			List<NameValuePair> paras = new ArrayList<NameValuePair>();
			// Unlike the butler queries, this endpoint takes its JSON under the form key
			// "content".
			paras.add(new BasicNameValuePair("content", jobj.toString()));
			String API_SYNC_CID = "http://app.server.example/icc/middleground/bizmember/updateMemberCid";
			JSONObject obj = HttpUtil.getJsonObj(API_SYNC_CID, paras);
			Iterator<String> iter = obj.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String val = obj.getString(key);
				result.put(key, val);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result=null;
		}
		return result;
	}
	

	/**
	 * 获取用户地址信息
	 * 
	 */
	@Override
	public void getUserAddrInfo(String lat, String lng) {
		new AsyncTask<String, Integer, Map<String, String>>() {

			@Override
			protected Map<String, String> doInBackground(String... params) {
				return queryAddr(params[0], params[1]);
			}

			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				callback.onGetUserAddrInfo(result);
			};
		}.execute(lat, lng);
	}

	// 查询地址信息
	private Map<String, String> queryAddr(String lat, String lng) {
		// lat and lng are concatenated into the query string as given, without encoding.
		String geo = "http://app.server.example/getAddressByLocation?lat=" + lat + "&lng=" + lng;

		// A new client is made per call, and the finally block shuts its connection manager down
		// on every path.
		HttpClient hc = new DefaultHttpClient();
		HttpGet request = new HttpGet(geo);
		Map<String, String> addrMap = null;
		try {

			HttpResponse response = hc.execute(request);
			// Any status other than 200 leaves addrMap null.
			if (response.getStatusLine().getStatusCode() == 200) {

				String result = EntityUtils.toString(response.getEntity(),
						"UTF-8");
				// 去掉回调函数包裹，取括号内的JSON
				int start = result.indexOf("(");
				// For a reply cb({"result":{}}), start is 2 and end is the last index, so the
				// substring keeps {"result":{}}. A reply with no ")" gives end -1, substring
				// throws, and null is returned.
				int end = result.lastIndexOf(")");
				result = result.substring(start + 1, end);
				JSONObject jo = new JSONObject(result);
				JSONObject res = jo.optJSONObject("result");
				// A missing "result" object makes res null and this call throw, so the method
				// returns null.
				JSONObject addressComponent = res
						.optJSONObject("addressComponent");

				// addrMap exists before any field is read, so a missing addressComponent or field
				// returns it empty or partly filled rather than null.
				addrMap = new HashMap<String, String>();
				addrMap.put("city", addressComponent.getString("city"));
				addrMap.put("district", addressComponent.getString("district"));
				addrMap.put("province", addressComponent.getString("province"));
				addrMap.put("street", addressComponent.getString("street"));
				addrMap.put("street_number",
						addressComponent.getString("street_number"));

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			hc.getConnectionManager().shutdown();
		}
		return addrMap;
	}

	/**
	 * 通过关键字搜索管家服务
	 * 
	 */
	@Override
	public void searchButlers(String keyword) {
		new AsyncTask<String, Integer, List<Map<String, String>>>() {
			@Override
			protected List<Map<String, String>> doInBackground(String... params) {
				return searchButlerByKeyword(params[0]);
			}

			protected void onPostExecute(List<Map<String, String>> result) {
				super.onPostExecute(result);
				callback.onSearchButlers(result);
			};
		}.execute(keyword);
	}

	private List<Map<String, String>> searchButlerByKeyword(String keyword) {
		String url = "http://test.server.example/icc/middleground/butler/queryLikeButler";
		List<NameValuePair> paras = null;
		JSONObject param = null;
		List<Map<String, String>> butler_list = null;
		try {
			paras = new ArrayList<NameValuePair>();
			param = new JSONObject();
			// The keyword is percent-encoded as UTF-8 before it enters the JSON, so "a b" is sent
			// as "a+b".
			param.put("search_name", URLEncoder.encode(keyword, "UTF-8"));
			paras.add(new BasicNameValuePair("requestData", param.toString()));
			JSONArray butlers = HttpUtil.getJSONArray(url, paras, "butler_list");
			// Unlike the position search, an empty array returns null here, so no-match and
			// failure both reach the callback as null.
			if (butlers == null || butlers.length() == 0) {
				return null;
			}
			butler_list = new ArrayList<Map<String, String>>();
			for (int i = 0; i < butlers.length(); i++) {
				JSONObject butler = (JSONObject) butlers.opt(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("butler_code", butler.getString("butler_code")); // 管家编号
				map.put("avatar", butler.getString("face_img")); // 管家缩略头像
				map.put("name", butler.getString("nick_name")); // 管家姓名
				map.put("service_area", butler.getString("service_area"));// 服务区域
				butler_list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return butler_list;
	}

	/**
	 * 获取历史页面已定管家
	 * 
	 */
	@Override
	public void getHistoryButlers(String tourId) {
		new AsyncTask<String, Integer, List<Map<String, String>>>() {

			@Override
			protected List<Map<String, String>> doInBackground(
					String... params) {
				return getSelectedButlers(params[0]);
			}

			protected void onPostExecute(List<Map<String, String>> result) {
				super.onPostExecute(result);
				callback.onGetHistoryButlers(result);
			};
		}.execute(tourId);
	}

	/**
	 * Same request shape as the keyword search but keyed by member_id. Returns null for no butlers
	 * or a request failure, and a partial list if a field is missing partway.
	 */
	private List<Map<String, String>> getSelectedButlers(String tourId) {
		String url = "http://test.server.example/icc/middleground/butler/butlerMemberId";
		List<NameValuePair> paras = null;
		JSONObject param = null;
		List<Map<String, String>> butler_list = null;
		try {
			paras = new ArrayList<NameValuePair>();
			param = new JSONObject();
			param.put("member_id", tourId);
			paras.add(new BasicNameValuePair("requestData", param.toString()));
			JSONArray butlers = HttpUtil.getJSONArray(url, paras, "butler_list");
			if (butlers == null || butlers.length() == 0) {
				return null;
			}
			butler_list = new ArrayList<Map<String, String>>();
			for (int i = 0; i < butlers.length(); i++) {
				JSONObject butler = (JSONObject) butlers.opt(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", butler.getString("nick_name"));
				map.put("service_area", butler.getString("service_area"));
				map.put("avatar", butler.getString("face_img"));
				map.put("butler_code", butler.getString("butler_code"));
				butler_list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return butler_list;
	}

	/**
	 * 查询页面获取推荐管家
	 * 
	 */
	@Override
	public void getRecommendedButlers() {
		// Takes no inputs: execute() is called with no arguments and params is unused.
		new AsyncTask<String, Integer, List<Map<String, String>>>() {
			@Override
			protected List<Map<String, String>> doInBackground(
					String... params) {
				return queryRecButlers();
			}

			protected void onPostExecute(List<Map<String, String>> result) {
				super.onPostExecute(result);
				callback.onGetRecommendedButlers(result);
			};
		}.execute();
	}

	private List<Map<String, String>> queryRecButlers() {
		String url = "http://test.server.example/icc/middleground/butlerScope/queryButler";
		// The empty parameter list is still passed to HttpUtil as the request form.
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		List<Map<String, String>> butlerList = null;

		// This call sits outside the try, so only JSONException from the mapping loop is caught.
		// The array is read from "butler_info", not "butler_list".
		JSONArray butlers = HttpUtil.getJSONArray(url, paras, "butler_info");
		if (butlers == null || butlers.length() == 0) {
			return null;
		}
		butlerList = new ArrayList<Map<String, String>>();

		try {
			for (int i = 0; i < butlers.length(); i++) {
				JSONObject butler = (JSONObject) butlers.opt(i);
				Map<String, String> map = new HashMap<String, String>();

				map.put("name", butler.getString("nick_name"));
				map.put("service_area", butler.getString("service_area"));
				map.put("avatar", butler.getString("face_img"));
				map.put("butler_code", butler.getString("butler_code"));
				butlerList.add(map);
			}
		} catch (JSONException e) {
			// A bad entry discards the whole list and returns null, unlike the partial lists the
			// other butler queries return.
			e.printStackTrace();
			return null;
		}

		return butlerList;
	}
	
	/**
	 * 查询附近门店
	 */
	@Override
	public void getNearbyStore(String position,final String storeTrade) {
		// storeTrade is final so onPostExecute can pass the same trade back, letting a caller with
		// several store queries pending match each reply.
		new AsyncTask<String, Integer, Boolean>() {
			
			@Override
			protected Boolean doInBackground(String... params) {
				return queryNbyStore(params[0],params[1]);
			}
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				callback.onGetNearbyStore(result,storeTrade);
			};
			
		}.execute(position, storeTrade);
	}
	
	/**
	 * Reports only whether the server listed at least one store; the store data itself is not
	 * returned.
	 */
	private boolean queryNbyStore(String position, String storeTrade) {
		boolean b=false;
		String url = "http://test.server.example/icc/middleground/bizStroe/queryStoreByPosition";
		List<NameValuePair> paraList;
		
		JSONObject param = new JSONObject();
		JSONArray storeList = null;
		HttpClient hc = new DefaultHttpClient();
		try {
			param.put("position", position);
			param.put("store_trade", storeTrade);
			paraList = new ArrayList<NameValuePair>();
			paraList.add(new BasicNameValuePair("requestData", param.toString()));
			HttpPost request = new HttpPost(url);
			// Posts directly with HttpClient instead of HttpUtil, form-encoding requestData as
			// UTF-8.
			request.setEntity(new UrlEncodedFormEntity(paraList, "UTF-8"));
			HttpResponse response = hc.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity(),
						"UTF-8");
				JSONObject jo = new JSONObject(result);
				storeList = jo.optJSONArray("store_list");
				
				// A reply without "store_list" makes optJSONArray return null and length() throw.
				// The catch then leaves b false, as a non-200 status also does.
				if(storeList.length()>0){
					b = true;
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			hc.getConnectionManager().shutdown();
		}
		return b;
	}

	
	/**
	 * 基本信息
	 */
	@Override
	public void getJiBen(String store_code, String product_code) {
		new AsyncTask<String, Integer, Map<String, String>>() {
			@Override
			protected Map<String, String> doInBackground(String... params) {
				return queryJiBen(params[0], params[1]);
			}

			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				callback.onJiBen(result);
			};
		}.execute(store_code, product_code);
	}
	/**
	 * Flattens the reply the same way as syncCid, sending store_code and product_code under
	 * "content". Any failure returns null.
	 */
	private Map<String, String> queryJiBen(String store_code, String product_code) {
		Map<String, String> result = null;
		JSONObject obj =null;
		try {
			result = new HashMap<String, String>();
			JSONObject jobj = new JSONObject();
			jobj.put("store_code", store_code);
			jobj.put("product_code", product_code);
			List<NameValuePair> paras = new ArrayList<NameValuePair>();
			paras.add(new BasicNameValuePair("content", jobj.toString()));
			String url = "http://test.server.example/icc/middleground/productClass/selectGoods";
			obj = HttpUtil.getJsonObj(url, paras);
			Iterator<String> iter = obj.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String val = obj.getString(key);
				result.put(key, val);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result=null;
		}
		return result;
	}
	
	/**
	 * 图文详情
	 */
	@Override
	public void getTuWenXiangQing(String store_code, String product_code) {
		new AsyncTask<String, Integer, Map<String, String>>() {
			@Override
			protected Map<String, String> doInBackground(String... params) {
				return queryTuWenXiangQing(params[0], params[1]);
			}

			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				callback.onTuWenXiangQing(result);
			};
		}.execute(store_code, product_code);
	}
	/**
	 * Sends the same two codes as queryJiBen, but under "requestData" to a different endpoint, and
	 * flattens the reply the same way.
	 */
	private Map<String, String> queryTuWenXiangQing(String store_code,
			String product_code) {
		Map<String, String> result = null;
		JSONObject obj =null;
		try {
			result = new HashMap<String, String>();
			JSONObject param = new JSONObject();
			param.put("store_code", store_code);
			param.put("product_code", product_code);
			List<NameValuePair> paras = new ArrayList<NameValuePair>();
			paras.add(new BasicNameValuePair("requestData", param.toString()));
			String url = "http://test.server.example/icc/middleground/mapProductStore/showProductDetail";
			obj = HttpUtil.getJsonObj(url, paras);
			Iterator<String> iter = obj.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String val = obj.getString(key);
				result.put(key, val);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result=null;
		}
		return result;
	}

	

	
}
