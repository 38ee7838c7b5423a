/*
 * Checks for a newer build each time the service is started, on a worker thread so that network
 * I/O stays off the main thread. The thread posts the installed versionCode to the version
 * endpoint and reads downloadUrl from the JSON reply. It then sends a local broadcast with action
 * "com.qh.service.UpdateService" carrying url and filename. Success or failure, it shuts the
 * client down and stops the service.
 */
package com.qh.zhaiguanjia.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 
 * @Package com.qh.zhaiguanjia.services
 * @ClassName: UpdateService
 * @Description: 版本更新Service
 * 
 */
public class UpdateService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service is only started.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		UpdateThread updateThread = new UpdateThread();
		updateThread.start();
		return super.onStartCommand(intent, flags, startId);
	}

	private class UpdateThread extends Thread{
		@Override
		public void run() {
			super.run();
			HttpClient hc = new DefaultHttpClient();
			try {
				PackageManager manager = getPackageManager();
				PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
				// The server compares this number to decide whether to send a download link.
				int versionCode = info.versionCode;
				HttpPost request = new HttpPost(
						"https://wx.shop.example/app/apk/version_zgj.jsp?versionCode="
								+ versionCode);
				HttpResponse response = hc.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(response.getEntity());
					JSONObject job = new JSONObject(result);
					System.out.println("更新接口返回数据是(result)：" + job);
					// A missing downloadUrl key throws and skips the broadcast.
					String url = job.getString("downloadUrl").trim();
					System.out.println("更新接口返回数据是(url)："+url);
					// The file name is the last path segment, for example ".../apk/zgj_3.apk"
					// gives "zgj_3.apk"; a url with no slash gives the whole string, since
					// lastIndexOf returns -1.
					String filename = url.substring(url.lastIndexOf("/") + 1);
					System.out.println("更新接口返回数据是(filename)："+filename);
					// An empty downloadUrl means there is no update, and nothing is broadcast.
					if (url != null && !url.equalsIgnoreCase("")) {
						Intent intent = new Intent();
						intent.putExtra("url", url);
						intent.putExtra("filename", filename);
						intent.setAction("com.qh.service.UpdateService");
						// 只发给本应用内的接收器
						LocalBroadcastManager.getInstance(UpdateService.this).sendBroadcast(intent);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block runs for every outcome. The no-argument stopSelf stops the
				// service even if another start is pending.
				hc.getConnectionManager().shutdown();
				stopSelf();
			}
		}
	}

}
