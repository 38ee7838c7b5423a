/*
 * Robolectric tests for the product screen opened from a shop page's detail link. They cover its
 * pager of appraisal, rich-text detail and basic-information pages, the cap on retrying failed
 * detail fetches, and the cart, which is kept in cookies. setUp starts the stub backend and clears
 * all cookies, so one test's cart never reaches the next. open clicks the basic tab and waits
 * until the title is filled.
 */
package com.qh.zhaiguanjia.ui.main.xiangqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qh.zhaiguanjia.R;
import com.qh.zhaiguanjia.Wait;
import com.qh.zhaiguanjia.ui.main.PublicUrlActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class XiangQingActivityTest {
	/**
	 * The cart cookies are set for this host, and the cart page lives on it.
	 */
	static final String CART = "http://wx.cart.example";

	@Before
	public void setUp() throws Exception {
		Backend.start();
		CookieManager.getInstance().removeAllCookie();
	}

	private Intent product(String store, String product) {
		// The same extras a shop page's detail link gives.
		return new Intent().putExtra("xinxi", "pingjia").putExtra("store_code", store).putExtra("product_code", product);
	}

	/** Opens a product as the shop page's quan_detail link does, goes to its basic page and waits for it. */
	private XiangQingActivity open(String store, String product) {
		XiangQingActivity a = Robolectric.buildActivity(XiangQingActivity.class, product(store, product)).setup().get();
		a.findViewById(R.id.rb_unaccepted).performClick();
		Wait.until(() -> text(a, R.id.tv_title).length() > 0);
		return a;
	}

	private String text(XiangQingActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void basicPageFromTheBackend() {
		// The backend's answers are held until the screen is up, so that the page is seen as it is filled.
		List<Runnable> held = new ArrayList<Runnable>();
		// While overridden, AsyncTask work is added to the list instead of run. The screen comes
		// up and the looper drains first; only after reset are the held tasks run, so the fields
		// are filled after the screen is shown.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		XiangQingActivity a = Robolectric.buildActivity(XiangQingActivity.class, product("S001", "P001")).setup().get();
		a.findViewById(R.id.rb_unaccepted).performClick();
		shadowOf(a.getMainLooper()).idle();
		ShadowPausedAsyncTask.reset();
		held.forEach(Runnable::run);
		Wait.until(() -> text(a, R.id.tv_title).length() > 0);
		ImageView image = (ImageView) a.findViewById(R.id.iv_img);
		// The image shows the stub drawable first; it is replaced once the real image arrives.
		assertEquals(R.drawable.stub, shadowOf(image.getDrawable()).getCreatedFromResId());
		// Six fields joined with | so that one assertion checks them all.
		assertEquals("五常大米 5kg|59.90|￥69.00|促销|20 件|东北五常产地直供", text(a, R.id.tv_title) + "|"
				+ text(a, R.id.tv_price_content) + "|" + text(a, R.id.tv_oldprice_content) + "|" + text(a, R.id.tv_cu)
				+ "|" + text(a, R.id.tv_number) + "|" + text(a, R.id.tv_remark_content));
		Wait.until(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.stub);
		// The image's max width is 240.
		assertEquals(240, image.getMaxWidth());
	}

	/**
	 * Looks among the pager's children for their wv_web WebView. The one filled through
	 * loadDataWithBaseURL counts as page 1, any other as page 0. Returns null if the wanted page
	 * is not yet created.
	 */
	private WebView pageWeb(ViewPager pager, int page) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			WebView web = (WebView) pager.getChildAt(i).findViewById(R.id.wv_web);
			boolean tuwen = web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null;
			if (web != null && tuwen == (page == 1)) {
				return web;
			}
		}
		return null;
	}

	@Test
	public void tabsAndTheirPages() {
		XiangQingActivity a = Robolectric.buildActivity(XiangQingActivity.class, product("S001", "P001")).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		// 评价在第一页
		assertEquals(0, pager.getCurrentItem());
		// The appraisal page's URL carries the store and product codes from the extras.
		assertEquals("http://app.shop.example/quanguo/quan_appraise.jsp?store_code=S001&product_code=P001",
				shadowOf(pageWeb(pager, 0)).getLastLoadedUrl());
		// The finished button moves the pager to item 1 and checks radio1.
		a.findViewById(R.id.rb_finished).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(((RadioButton) a.findViewById(R.id.radio1)).isChecked());
		Wait.until(() -> pageWeb(pager, 1) != null && shadowOf(pageWeb(pager, 1)).getLastLoadDataWithBaseURL().data.contains("五常大米"));
		assertEquals("<h1>五常大米</h1><p>产地直供，颗粒饱满。</p>", shadowOf(pageWeb(pager, 1)).getLastLoadDataWithBaseURL().data);

		// Moving the pager itself to item 2 checks rb_unaccepted and radio2, so the buttons follow
		// the pager.
		pager.setCurrentItem(2);
		shadowOf(a.getMainLooper()).idle();
		assertTrue(((RadioButton) a.findViewById(R.id.rb_unaccepted)).isChecked());
		assertTrue(((RadioButton) a.findViewById(R.id.radio2)).isChecked());
		Wait.until(() -> text(a, R.id.tv_title).equals("五常大米 5kg"));
	}

	@Test
	public void failedDetailsAreAskedForAtMostThreeTimesMore() {
		XiangQingActivity a = open("S001", "P001");
		// Visiting the rich-text tab makes sure its fragment exists before failures are fed.
		a.findViewById(R.id.rb_finished).performClick();
		shadowOf(a.getMainLooper()).idle();
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// Each fragment gets five failures while the executor holds work. Only the first three
			// queue a retry, so the held count is three per fragment.
			for (int i = 0; i < 5; i++) {
				if (f instanceof JiBenFragment) {
					((JiBenFragment) f).onJiBen(null);
				} else if (f instanceof TuWenFragment) {
					((TuWenFragment) f).onTuWenXiangQing(null);
				}
			}
		}
		ShadowPausedAsyncTask.reset();
		// 两个基本信息（带编号的和第三页的）和一个图文详情，各重试3次
		assertEquals(9, held.size());
	}

	private void addToCart(XiangQingActivity a) {
		// Cleared so each toast check sees only this add's toast.
		ShadowToast.reset();
		a.findViewById(R.id.iv_car).performClick();
	}

	private String cart(XiangQingActivity a) {
		// The total price text and the item count, joined with a space.
		return text(a, R.id.tv_price) + " " + text(a, R.id.tv_textview);
	}

	@Test
	public void cart() {
		XiangQingActivity a = open("S001", "P001");
		addToCart(a);
		assertEquals("恭喜,添加到购物车成功！", ShadowToast.getTextOfLatestToast());
		// One item at 59.90; a second makes 119.80 and 2.
		assertEquals("总计: ￥59.90 1", cart(a));
		addToCart(a);
		assertEquals("总计: ￥119.80 2", cart(a));

		XiangQingActivity b = open("S001", "P002");
		// The cart lives in cookies, so a new screen shows the same total.
		assertEquals("总计: ￥119.80 2", cart(b));
		addToCart(b);
		// 119.80 + 32.50 = 152.30, with 3 items.
		assertEquals("总计: ￥152.30 3", cart(b));
		String cookies = CookieManager.getInstance().getCookie(CART);
		// Product ids, counts and prices are joined with | in the order the products were first
		// added.
		for (String cookie : new String[] { "PRODUCT_ID_quanguogou0001=P001|P002", "STORE_ID_quanguogou0001=S001",
				"PRODUCT_NUM_quanguogou0001=2|1", "PRODUCT_PRICE_quanguogou0001=59.90|32.50" }) {
			assertTrue(cookies, cookies.contains(cookie));
		}

		XiangQingActivity c = open("S001", "P003");
		addToCart(c);
		// Adding an item that is out of stock changes neither the total nor the cookies.
		assertEquals("抱歉,库存不足！", ShadowToast.getTextOfLatestToast());
		assertEquals("总计: ￥152.30 3", cart(c));
		assertEquals(cookies, CookieManager.getInstance().getCookie(CART));

		// 购物车里的数量不能超过库存（花生油库存5件）
		for (int i = 0; i < 4; i++) {
			addToCart(b);
		}
		// Four more of P002 make five: 152.30 + 4 × 32.50 = 282.30, with 7 items.
		assertEquals("总计: ￥282.30 7", cart(b));
		addToCart(b);
		assertEquals("抱歉,库存不足！", ShadowToast.getTextOfLatestToast());
		assertEquals("总计: ￥282.30 7", cart(b));

		// The cart button opens the cart page for this store in PublicUrlActivity.
		c.findViewById(R.id.tv_cars).performClick();
		Intent cartPage = shadowOf(c).getNextStartedActivity();
		assertEquals(PublicUrlActivity.class.getName(), cartPage.getComponent().getClassName());
		assertEquals(CART + "/quanguo/quan_cart_index.jsp?storeCode=S001", cartPage.getStringExtra("url"));
	}
}
