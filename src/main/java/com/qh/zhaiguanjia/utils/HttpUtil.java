/*
 * Network helpers: two POST variants that send either form fields or a JSON body and parse a 200
 * reply as a JSON object. Wrappers pull one named array out of that object. A gzip decoder turns a
 * stream into text, and a connectivity check records its findings in static flags on
 * MainApplication. Each POST builds its own client with 10-second connect and read timeouts and
 * shuts its connection manager down in finally, so no connection outlives the call. The requests
 * block until a reply or a timeout.
 */
package com.qh.zhaiguanjia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.qh.zhaiguanjia.app.MainApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络访问工具类
 * 
 */
@SuppressWarnings("deprecation")
public class HttpUtil {
	/** 返回一个JsonObject对象 */
	public static JSONObject getJsonObj(String url,
			List<NameValuePair> paramlist) throws ClientProtocolException,
			IOException, JSONException {
		// 创建HttpClient
		HttpClient hc = new DefaultHttpClient();
		// 设置10秒连接超时和读取超时
		hc.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				10000);
		hc.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		// 创建Post请求
		HttpPost request = new HttpPost(url);
		// A null or empty list sends a POST with no body.
		if (paramlist != null && paramlist.size() > 0) {
			// 将数据封装到entity中，UTF-8实现支持中文编码
			request.setEntity(new UrlEncodedFormEntity(paramlist, HTTP.UTF_8));
		}
		try {
			// 执行Post请求
			HttpResponse response = hc.execute(request);

			// 判断返回码
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity hentity = response.getEntity();
				// 注意：此处一定要使用UTF-8格式解析
				String result = EntityUtils.toString(hentity, HTTP.UTF_8);
				return new JSONObject(result);
			}
			// Any status other than 200 returns null without reading the body, while transport
			// errors and unparsable replies are thrown to the caller.
			return null;
		} finally {
			// 每次请求新建的HttpClient用完即关闭其连接
			hc.getConnectionManager().shutdown();
		}
	}

	/** 返回一个JsonObject对象 */
	public static JSONObject getJsonObj(String url, JSONObject params)
			throws ClientProtocolException, IOException, JSONException {
		// 创建HttpClient
		HttpClient hc = new DefaultHttpClient();
		// 设置10秒连接超时和读取超时
		hc.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				10000);
		hc.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		// 创建Post请求
		HttpPost request = new HttpPost(url);
		// Sends the JSON text as the raw body.
		if (params != null && params.length() > 0) {
			// 将数据封装到entity中，UTF-8实现支持中文编码
			StringEntity entity = new StringEntity(params.toString(), HTTP.UTF_8);
			// An empty object, like null, skips this and sends a POST with no body.
			request.setEntity(entity);
		}
		try {
			// 执行Post请求
			HttpResponse response = hc.execute(request);
			// 判断返回码
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity hentity = response.getEntity();
				// 注意：此处一定要使用UTF-8格式解析
				String result = EntityUtils.toString(hentity, HTTP.UTF_8);
				return new JSONObject(result);
			}
			return null;
		} finally {
			hc.getConnectionManager().shutdown();
		}
	}
	/** 返回一个jsonArray对象 */
	public static JSONArray getJSONArray(String url,JSONObject param,String arrayname){
		JSONArray array =null;
		try {
			// Errors are printed, not thrown: a failed request, a non-200 reply or a reply without
			// the named key all give null, so callers must check the result.
			JSONObject object = getJsonObj(url, param);
			array = object.optJSONArray(arrayname);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}
	/** 返回一个jsonArray对象 */
	public static JSONArray getJSONArray(String url,List<NameValuePair> paramlist,String arrayname){
		JSONArray array =null;
		try {
			// Same as the JSON-body version, but the parameters go out as form fields.
			JSONObject object = getJsonObj(url, paramlist);
			array = object.optJSONArray(arrayname);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
		
	}
	
	/*
	 * 压缩数据的解析
	 */
	public static String uncompress(InputStream is) throws IOException {
		// The gzip header is read here, so a stream that is not gzip fails with an IOException
		// before any text is read.
		GZIPInputStream gzin = new GZIPInputStream(is);
		// The reader decodes with the platform default charset.
		InputStreamReader isr = new InputStreamReader(gzin);
		BufferedReader reader = new BufferedReader(isr);
		StringBuffer buf = new StringBuffer();
		String tp;
		// readLine drops the line breaks, so a body of "a\nb" comes back as "ab".
		while ((tp = reader.readLine()) != null) {
			buf.append(tp);
		}
		// Closing the reader also closes the gzip stream and the caller's stream.
		isr.close();
		gzin.close();
		return buf.toString();
	}
	
	/**
	 * 检测网络连接
	 * @param ctx
	 */
	public static void connDetector(Context ctx){
		/*检测网络状态*/
		ConnectivityManager connManager =(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager!=null) {
			NetworkInfo[] infos = connManager.getAllNetworkInfo();
			if (infos!=null) {
				// Scanning stops at the first connected network. For states [DISCONNECTED,
				// CONNECTED] the flag goes false, then true. States such as CONNECTING leave it as
				// it was, and an empty array leaves it unchanged.
				for(int i =0;i<infos.length;i++){
					if (infos[i].getState()==NetworkInfo.State.CONNECTED) {
						MainApplication.HASNETWORK=true;
						break;
					}else if (infos[i].getState()==NetworkInfo.State.DISCONNECTED||infos[i].getState()==NetworkInfo.State.DISCONNECTING||infos[i].getState()==NetworkInfo.State.UNKNOWN) {
						MainApplication.HASNETWORK=false;
					}
				}
			}else {
				// The toast appears only when the network list or the service is unavailable, not
				// when networks exist but none is connected.
				MainApplication.HASNETWORK=false;
				Toast.makeText(ctx, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
						 }
		}else {
			MainApplication.HASNETWORK=false;
			Toast.makeText(ctx, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
		}
		
		/*检测移动网络和wifi*/
		NetworkInfo ni = connManager != null ? connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;
		if (ni != null && ni.isConnected()) {
			MainApplication.ISMOBILE=true;
		}else {
			MainApplication.ISMOBILE=false;
		}
		NetworkInfo ni2 = connManager != null ? connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		if (ni2 != null && ni2.isConnected()) {
			MainApplication.ISWIFI=true;
		}else {
			MainApplication.ISWIFI=false;
					}
	}
}
