/*
 * Tests ChooseAreaActivity under Robolectric with the stub backend. setUp saves a Beijing location
 * in the preferences and one history place in each of Beijing and Shanghai. open reaches the
 * screen through the home page's change-city click and waits for the butlers around. The tests
 * cover the first view, changing city through the city page's JavaScript interface, saving the
 * current place, picking a history row, both back paths, keyword search with its toasts, and
 * choosing a butler on the detail page.
 */
package com.qh.zhaiguanjia.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qh.zhaiguanjia.R;
import com.qh.zhaiguanjia.Wait;
import com.qh.zhaiguanjia.services.SearchHistoryService;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class ChooseAreaActivityTest {
	private Application app;
	private SharedPreferences sp;
	private SearchHistoryService history;

	@Before
	public void setUp() throws Exception {
		Backend.start();
		app = RuntimeEnvironment.getApplication();
		sp = app.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		// These are the same coordinates for which the backend answers with two butlers around.
		sp.edit().putString("city", "北京市").putString("lastarea", "朝阳区望京街").putString("lat", "39.9960")
				.putString("lng", "116.4700").commit();
		history = new SearchHistoryService(app);
		// One place in each of two cities, so the per-city filtering of the history can be seen.
		history.saveHistory("海淀区中关村大街", "39.9830", "116.3160", "北京市");
		history.saveHistory("黄浦区南京东路", "31.2304", "121.4737", "上海市");
	}

	/** Opens choose area as the home page's 切换城市 does, and waits for the butlers around. */
	private ChooseAreaActivity open() {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class, new Intent().putExtra("addr", "望京街"))
				.setup().get();
		// The intent the click started is used to build the screen, so the home page's wiring is
		// tested too.
		home.findViewById(R.id.tv_changecity).performClick();
		ChooseAreaActivity area = Robolectric.buildActivity(ChooseAreaActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// The butlers arrive asynchronously, so this waits until at least one row is shown.
		Wait.until(() -> lines(area, R.id.lv_butlers).length() > 0);
		return area;
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The first text of each row of a list. */
	private String lines(Activity a, int id) {
		ListView lv = (ListView) a.findViewById(id);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// History rows are read through their address view and butler rows through their name
			// view, each row built fresh with no recycled view.
			TextView first = (TextView) lv.getAdapter().getView(i, null, lv)
					.findViewById(id == R.id.lv_history ? R.id.addr : R.id.name);
			sb.append(first.getText()).append(';');
		}
		return sb.toString();
	}

	private void tapRow(Activity a, int id, int row) {
		ListView lv = (ListView) a.findViewById(id);
		// Clicks the built row view, using the row as both position and id.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
	}

	@Test
	public void showsCityPlaceHistoryAndButlersAround() {
		ChooseAreaActivity area = open();
		assertEquals("北京市", text(area, R.id.tv_city));
		assertEquals("朝阳区望京街", text(area, R.id.tv_loc));
		// Only the displayed city's history is listed; the Shanghai place is not shown.
		assertEquals("海淀区中关村大街;", lines(area, R.id.lv_history));
		assertEquals("王管家;李管家;", lines(area, R.id.lv_butlers));
	}

	@Test
	public void changeCityThroughTheCityPage() {
		ChooseAreaActivity area = open();
		area.findViewById(R.id.ll_changeCity).performClick();
		Intent request = shadowOf(area).getNextStartedActivity();
		CityChooseActivity cities = Robolectric.buildActivity(CityChooseActivity.class, request).setup().get();
		WebView page = (WebView) cities.findViewById(R.id.webview);
		assertEquals("http://wx.shop.example/userapp/choose_city.jsp", shadowOf(page).getLastLoadedUrl());
		((CityChooseActivity.AddressWebViewJavaScriptInterface) shadowOf(page).getJavascriptInterface("AddressJSI"))
				.chooseCity("上海市");
		assertTrue(cities.isFinishing());
		// The result is handed back by hand, with the code and intent the city page set.
		shadowOf(area).receiveResult(request, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertEquals("上海市", text(area, R.id.tv_city));
		// Changing city on this screen leaves the saved city as it was.
		assertEquals("北京市", sp.getString("city", ""));
		assertEquals("黄浦区南京东路;", lines(area, R.id.lv_history));

		// 当前位置仍记入它自己的城市，带它自己的经纬度
		area.findViewById(R.id.ll_getloc).performClick();
		// With Shanghai on display, the current place is still added to Beijing's history with
		// Beijing's coordinates, after the entry already there.
		assertEquals("海淀区中关村大街 39.983 116.316;朝阳区望京街 39.996 116.47;", places("北京市"));
		assertEquals("黄浦区南京东路 31.2304 121.474;", places("上海市"));
	}

	/** The history of a city, each place with its coordinates. */
	private String places(String city) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> his : history.getAllHistory(city)) {
			sb.append(his.get("addr")).append(' ').append(his.get("lat")).append(' ').append(his.get("lng")).append(';');
		}
		return sb.toString();
	}

	/** Choose area closed and started the home page with no extra, which locates afresh. */
	private void assertWentHome(ChooseAreaActivity area) {
		Intent home = shadowOf(area).getNextStartedActivity();
		assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
		// No extras at all, not even an empty bundle.
		assertNull(home.getExtras());
		assertTrue(area.isFinishing());
	}

	@Test
	public void currentPlaceAndHistoryStartTheHomePage() {
		ChooseAreaActivity area = open();
		area.findViewById(R.id.ll_getloc).performClick();
		assertWentHome(area);
		// Saving a place that is already listed moves it to the end rather than adding a second
		// row, as the expected orders before and after show.
		history.saveHistory("海淀区中关村大街", "39.9830", "116.3160", "北京市");
		assertEquals("朝阳区望京街 39.996 116.47;海淀区中关村大街 39.983 116.316;", places("北京市"));
		history.saveHistory("朝阳区望京街", "39.9960", "116.4700", "北京市");
		assertEquals("海淀区中关村大街 39.983 116.316;朝阳区望京街 39.996 116.47;", places("北京市"));

		// 历史记录：所选地点整体成为当前位置
		area = open();
		area.findViewById(R.id.ll_changeCity).performClick();
		// The city pick is simulated with a hand-built OK result.
		shadowOf(area).receiveResult(shadowOf(area).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("city", "上海市"));
		// Tapping the first Shanghai row must set all four saved values at once and pass the
		// address to the home page.
		tapRow(area, R.id.lv_history, 0);
		Intent home = shadowOf(area).getNextStartedActivity();
		assertEquals("黄浦区南京东路", home.getStringExtra("addr"));
		assertEquals("31.2304 121.474 上海市 黄浦区南京东路", sp.getString("lat", "") + " " + sp.getString("lng", "") + " "
				+ sp.getString("city", "") + " " + sp.getString("lastarea", ""));
	}

	@Test
	public void noCurrentPlaceSavesNothing() {
		// With an empty last place, using the current place saves nothing, and Beijing's history
		// keeps its single entry.
		sp.edit().putString("lastarea", "").commit();
		ChooseAreaActivity area = open();
		area.findViewById(R.id.ll_getloc).performClick();
		assertWentHome(area);
		assertEquals("海淀区中关村大街 39.983 116.316;", places("北京市"));
	}

	@Test
	public void backGoesToTheHomePage() {
		ChooseAreaActivity area = open();
		// The on-screen back view and the back key must both lead to the home page.
		area.findViewById(R.id.back).performClick();
		assertWentHome(area);

		area = open();
		area.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		area.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertWentHome(area);
	}

	@Test
	public void butlerSearch() {
		ChooseAreaActivity area = open();
		EditText keyword = (EditText) area.findViewById(R.id.et_search);
		keyword.setText("中关村");
		area.findViewById(R.id.tv_sousuo).performClick();
		// An area keyword narrows the list to the one butler serving there.
		Wait.until(() -> lines(area, R.id.lv_butlers).equals("张管家;"));

		// A blank keyword only raises the prompt and leaves the list unchanged.
		keyword.setText(" ");
		area.findViewById(R.id.tv_sousuo).performClick();
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		assertEquals("张管家;", lines(area, R.id.lv_butlers));

		keyword.setText("无此人");
		area.findViewById(R.id.tv_sousuo).performClick();
		// A keyword with no match clears the list and shows the not-found toast.
		Wait.until(() -> lines(area, R.id.lv_butlers).isEmpty());
		assertEquals("没有找到相关管家", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chosenButlerBecomesTheUsersButler() {
		ChooseAreaActivity area = open();
		tapRow(area, R.id.lv_butlers, 0);
		Intent detail = shadowOf(area).getNextStartedActivity();
		assertEquals("B001 王管家", detail.getStringExtra("butler_code") + " " + detail.getStringExtra("butler_name"));
		// The device id is set so that the detail page URL carries it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		ShowButlerDetailActivity butler = Robolectric.buildActivity(ShowButlerDetailActivity.class, detail).setup().get();
		WebView page = (WebView) butler.findViewById(R.id.wv_butler);
		assertEquals("http://app.shop.example/userapp/butler_info.jsp?butlerCode=B001&tourId=860000000000001",
				shadowOf(page).getLastLoadedUrl());

		((ShowButlerDetailActivity.ButlerJSI) shadowOf(page).getJavascriptInterface("butlerJSI")).setButler();
		assertEquals("false 王管家 B001", sp.getBoolean("first_use", true) + " " + sp.getString("butler_name", "") + " "
				+ sp.getString("butler_code", ""));
		assertTrue(CookieManager.getInstance().getCookie("http://app.shop.example").contains("choosedButler=B001"));
		assertEquals(HomePageActivity.class.getName(), shadowOf(butler).getNextStartedActivity().getComponent().getClassName());
		assertTrue(butler.isFinishing() && area.isFinishing());
	}
}
