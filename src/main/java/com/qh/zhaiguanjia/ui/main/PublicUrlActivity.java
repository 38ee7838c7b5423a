/*
 * Hosts a JavaScript-enabled WebView that loads the intent's "url" extra, shows the page title and
 * a loading bar, and gives pages a bridge object named pubJSI. Link taps are routed in the inner
 * WebViewClient: off-site hosts go to an outside viewer, some links load in place, product detail
 * links open XiangQingActivity, and the rest open a new PublicUrlActivity, so browsing stacks up
 * instances. Each instance joins MainApplication.publist in onCreate and leaves it in onDestroy,
 * which is what lets goHome close them all. Payment starts when a page calls getTradeNo: a
 * background POST fetches the order, PayDemoActivity is handed mHandler, and SDK_PAY_FLAG messages
 * pick the next page to load.
 */
package com.qh.zhaiguanjia.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.zhaiguanjia.R;
import com.qh.zhaiguanjia.alipay1.PayDemoActivity;
import com.qh.zhaiguanjia.alipay1.Result;
import com.qh.zhaiguanjia.app.MainApplication;
import com.qh.zhaiguanjia.ui.main.xiangqing.XiangQingActivity;
import com.qh.zhaiguanjia.utils.HttpUtil;
import com.qh.zhaiguanjia.utils.StringUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PublicUrlActivity extends Activity {


	private WebView wv_pub;
	private ProgressBar pb_loading;
	private ImageView nonetwork;
	private TextView title;
	private boolean first = true;
	/**
	 * Built in initView and handed to PayDemoActivity in getTradeNo; only messages with what ==
	 * SDK_PAY_FLAG are acted on, all others are ignored.
	 */
	private Handler mHandler;
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * Set by getTradeNo before the request starts and read again by the handler to build the
	 * result page query, so a second getTradeNo call replaces the order that page will show.
	 */
	private String order_id;
	private String site_id;
	// 本站及支付宝的域名，只有这些页面在带pubJSI的网页中打开
	private static final String[] SITES = { ".shop.example", ".cart.example", ".app.example", ".alipay.com" };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publicurl);
		// Paired with the removal in onDestroy so the shared list holds only instances goHome can
		// still close.
		MainApplication.publist.add(this);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainApplication.publist.remove(this);
	}

	/**
	 * Matches on the host suffix only; because each entry starts with a dot, "a.app.example"
	 * passes but a bare "app.example" does not. URIs with no host, such as a "javascript:" string,
	 * give null and return false.
	 */
	static boolean isOwnSite(String url) {
		String host = Uri.parse(url).getHost();
		for (int i = 0; host != null && i < SITES.length; i++) {
			if (host.endsWith(SITES[i])) {
				return true;
			}
		}
		return false;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
	private void initView() {
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		title = (TextView) findViewById(R.id.title);
		wv_pub = (WebView) findViewById(R.id.wv_pub);
		nonetwork=(ImageView) findViewById(R.id.iv_nonetwork);
		wv_pub.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wv_pub.getSettings().setJavaScriptEnabled(true);
		wv_pub.setWebChromeClient(new PublicChromeClient());
		wv_pub.setWebViewClient(new PublicWebViewClient());
		// Pages reach the bridge's annotated methods through the global name pubJSI.
		wv_pub.addJavascriptInterface(new PublicWebViewJavaScriptInterface(),
				"pubJSI");
		// Without extras nothing is loaded and the WebView stays blank.
		if (getIntent().getExtras() != null) {
			String url = getIntent().getExtras().getString("url");
			wv_pub.loadUrl(url);
		}
		// Created in onCreate on the main thread, so it runs on the main looper and its Toasts and
		// WebView loads happen on the UI thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case SDK_PAY_FLAG: {
						// Result parses the raw string carried in msg.obj; only its resultStatus
						// is read here.
						Result resultObj = new Result((String) msg.obj);
						String resultStatus = resultObj.resultStatus;
						// 判断resultStatus 为“9000”则代表支付成功，跳转到支付成功页面
						if (TextUtils.equals(resultStatus, "9000")) {
							Toast.makeText(PublicUrlActivity.this, "支付成功",
									Toast.LENGTH_SHORT).show();
							System.out.println("resultStatus9000"+ resultStatus);
							//跳转网页页面，显示交易结果
							wv_pub.loadUrl("http://app.shop.example/pay/wx/show.jsp?orderId="+ order_id);
							
						} else {
							// 判断resultStatus 为非“9000”则代表可能支付失败 
							//  “8000”代表支付结果还在等待确认
							if (TextUtils.equals(resultStatus, "8000")) {
								Toast.makeText(PublicUrlActivity.this, "支付结果确认中",
										Toast.LENGTH_SHORT).show();
								System.out.println("resultStatus8000"+ resultStatus);
								
							} else {
								// 其他值就可以判断为支付失败
								Toast.makeText(PublicUrlActivity.this, "支付失败",
										Toast.LENGTH_SHORT).show();
								System.out.println("resultStatus啦啦啦啦" + resultStatus);
								// Besides the toast, any status other than success or pending
								// sends the user to the order list page.
								wv_pub.loadUrl("http://app.shop.example/quanguo/order_list.jsp");
							}
						            
						}
						break;
					}
					default:
						break;
					}
				};
			};
	}

	@Override
	protected void onResume() {
		HttpUtil.connDetector(getApplicationContext());
		// The no-network image shows only when both ISMOBILE and ISWIFI are false after
		// connDetector runs.
		if (!MainApplication.ISMOBILE&&!MainApplication.ISWIFI) {
			nonetwork.setVisibility(View.VISIBLE);
		}else{
			nonetwork.setVisibility(View.GONE);
		}
		super.onResume();
		if(wv_pub!=null){
			// Runs on every resume, including the first right after onCreate while the page may
			// still be loading, so the page's pageInit hook runs again each time the activity
			// returns to the front.
			wv_pub.loadUrl("javascript:pageInit()");
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A back press on a URL containing both "quanguo" and "class" loads the index page
			// instead; e.g. ".../quanguo/class_list.jsp" redirects, while
			// ".../quanguo/quan_index.jsp" has no "class" and takes the default back handling.
			if(wv_pub.getUrl()!=null&&wv_pub.getUrl().contains("quanguo")&&wv_pub.getUrl().contains("class")){
				wv_pub.loadUrl("http://app.shop.example/quanguo/quan_index.jsp");
				flag=false;
			}
			break;

		default:
			break;
		}
		// When the redirect happened, returning false skips super so the activity stays open.
		return  flag?super.onKeyDown(keyCode, event):false;
		
	}
	/**
	 * Back button handler with the same redirect rule as onKeyDown; if the WebView exists but has
	 * no URL yet, neither branch runs and the tap does nothing.
	 */
	public void goBack(View v) {
		if(wv_pub!=null){
			if(wv_pub.getUrl()!=null){
				if(wv_pub.getUrl().contains("quanguo")&&wv_pub.getUrl().contains("class")){
					wv_pub.loadUrl("http://app.shop.example/quanguo/quan_index.jsp");
				}else{
					finish();
				}
		      }
		}else{
			finish();
		}
		
	}

	private class PublicChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// The parameter named title shadows the field, so the TextView is reached through
			// PublicUrlActivity.this.
			PublicUrlActivity.this.title.setText(title);
		}
	}

	/**
	 * Shows pb_loading when a page starts and hides it when it finishes, and decides where every
	 * tapped link goes.
	 */
	private class PublicWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			pb_loading.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			pb_loading.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// "goback" anywhere in the URL, the query included, closes this activity instead of
			// navigating.
			if (url.contains("goback")) {
				finish();
			} else if (!isOwnSite(url)) {
				// 站外地址交给浏览器打开
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				// Search pages, URLs containing "notjump" or "alipay", and the index page load
				// inside this WebView; the index match ignores letter case.
				if (url.contains("search") || url.contains("notjump")||url.contains("alipay")
						|| url.equalsIgnoreCase("http://app.shop.example/quanguo/quan_index.jsp")) {
					view.loadUrl(url);
				} else {
					// Detail links are split at "?" and then "&", taking the first pair as store
					// and the second as product, with the text after "=" as each code; e.g.
					// "...quan_detail.jsp?storeCode=S1&productCode=P9" splits into "S1" and "P9"
					// before going through StringUtil.formatDbColumn. The pair order matters: a
					// link listing the product first swaps the two codes.
					if(url.indexOf("quan_detail.jsp?")>-1){
						String urlString = StringUtil.formatDbColumn(url);
						String [] urlParts =urlString.split("\\?");
						String  lastStr = urlString.substring(urlString.indexOf("?")+1);
						System.out.println("lastStr===="+lastStr);
						String query=urlParts[1];
						String params=StringUtil.formatDbColumn(query);
						String [] pairs=params.split("&");
						String storePair=pairs[0];
						String productPair=pairs[1];
						System.out.println("storePair===="+storePair);
						System.out.println("productPair===="+productPair);
						String store=StringUtil.formatDbColumn(storePair);		
						String storeCode=store.split("=")[1];
						System.out.println("storeCode===="+storeCode);
						
						String product=StringUtil.formatDbColumn(productPair);	
						String productCode=product.split("=")[1];				
						System.out.println("productCode===="+productCode);
						
						Intent intent = new Intent(PublicUrlActivity.this,
								XiangQingActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("xinxi", "pingjia");
						bundle.putString("store_code", storeCode);
						bundle.putString("product_code", productCode);
						intent.putExtras(bundle);
						startActivity(intent);
					}else{
						// Any other own-site link opens in a new PublicUrlActivity stacked above
						// this one, which also joins publist.
						Intent intent = new Intent(PublicUrlActivity.this,
								PublicUrlActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("url", url);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			}
			// Returning true for every URL means the WebView never navigates on its own; each
			// branch above does its loading explicitly.
			return true;
		}
	}

	/**
	 * Bridge object exposed to pages as pubJSI; its annotated public methods are callable from
	 * page script.
	 */
	public class PublicWebViewJavaScriptInterface {

		@JavascriptInterface
		public void goHome() {
			// Starts the home screen first, then finishes this instance and every registered one,
			// skipping null entries; an exception from one finish call is swallowed so the rest
			// still close.
			startActivity(new Intent(PublicUrlActivity.this,HomePageActivity.class));
			finish();
			for (int i = 0; i < MainApplication.publist.size(); i++) {
				if (MainApplication.publist.get(i) != null) {
					try {
						MainApplication.publist.get(i).finish();
					} catch (Exception e) {
					}
				}
			}
		}

		@JavascriptInterface
		public void closeTab() {
			finish();
		}
		
		@JavascriptInterface
		public void logInSuccess() {
			// 页面调用在JavaBridge线程，WebView只能在UI线程操作
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					wv_pub.loadUrl("http://app.shop.example/app/biz_uc.jsp");
				}
			});
		}
		
		@JavascriptInterface
		public void goLogReg(String url) {
			Intent intent = new Intent(PublicUrlActivity.this,
					PublicUrlActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			intent.putExtras(bundle);
			startActivity(intent);
			// Unlike openUrl, this replaces the current instance: the new one is started and this
			// one finished.
			finish();
		}

		@JavascriptInterface
		public void openUrl(String url) {
			Intent intent = new Intent(PublicUrlActivity.this,
					PublicUrlActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
		@JavascriptInterface
		public void makeCall(String tel){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_DIAL);
			// ACTION_DIAL only fills in the dialer with the number; no call is placed until the
			// user does it.
			Uri telUri = Uri.parse("tel:"+tel);
			intent.setData(telUri);
			startActivity(intent);
		}
		
		/**
		 * 获取支付订单号
		 * @param tradeno
		 * 支付订单所需参数
		 */
		@JavascriptInterface
		public void getTradeNo(String tradeno,String webid) {
			// Kept on the activity because the payment handler needs the order number after the
			// request ends.
			order_id=tradeno;
			site_id=webid;
			//调用服务器，获取接单信息
			new AsyncTask<String, Integer, Map<String, String>>(){

				@Override
				protected Map<String, String> doInBackground(String... params) {
					// Runs off the UI thread: posts order_id and site_id form-encoded in UTF-8 and
					// copies every top-level JSON field into a string map. A non-200 status or any
					// exception gives null, which skips payment.
					DefaultHttpClient hc = new DefaultHttpClient();
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair("order_id", params[0]));
					param.add(new BasicNameValuePair("site_id", params[1]));
					HttpPost request = new HttpPost("https://app.shop.example/AliPayForAndroid");
					try {
						request.setEntity(new UrlEncodedFormEntity(param,"UTF-8"));
						HttpResponse response = hc.execute(request);
						if (response.getStatusLine().getStatusCode() == 200) {
							String result = EntityUtils.toString(response.getEntity(),"UTF-8");
							JSONObject job = new JSONObject(result);
							Map<String, String> map = new HashMap<String, String>();
							Iterator<String> keys = job.keys();
							while (keys.hasNext()) {
								String key = keys.next();
								map.put(key, job.getString(key));
							}
							return map;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override
			    protected void onPostExecute(Map<String, String> result) {
					super.onPostExecute(result);
					// The describe and information fields arrive URL-encoded; each is decoded and
					// falls back to an empty string when missing, empty or undecodable.
					if(result != null&&!"".equals(result)){
						System.out.println("返回信息"+result);
						String describe="";
						String detail="";
						String encodedDescribe=result.get("describe");
						String encodedDetail=result.get("information");
						try {
							 if(encodedDescribe!=null && !"".equals(encodedDescribe)){
								 describe=URLDecoder.decode(encodedDescribe, "UTF-8");
									System.out.println("商品名称"+describe);
							  }
							  if(encodedDetail!=null && !"".equals(encodedDetail)){
								   detail=URLDecoder.decode(encodedDetail, "UTF-8");
								   System.out.println("商品body"+detail);
							  }
						} catch (Exception e) {
						}
						
					   // The total field is passed on unchanged as the price; mHandler, given
					   // here, is the handler that processes SDK_PAY_FLAG results.
					   String price=result.get("total");
					   System.out.println("支付宝result"+result);
					   PayDemoActivity alipay =new PayDemoActivity(PublicUrlActivity.this,mHandler);
					   alipay.pay(order_id,describe,detail,price);
				}
				}
			}.execute(tradeno,webid);
		}


    }
}
