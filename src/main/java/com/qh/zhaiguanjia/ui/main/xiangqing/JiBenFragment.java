/*
 * Shows a product's basic details and keeps a shopping cart in WebView cookies for one cart host.
 * onCreate reads the store and product codes; onCreateView binds views and asks the UserController
 * for details, and onResume asks again. The controller answers through onJiBen, which retries on
 * null and otherwise recomputes the cart total from the cookies, fills the labels and installs the
 * add-to-cart click handler. The cart is four cookies: a store id and three "|"-separated lists of
 * product ids, counts and prices that line up by index.
 */
package com.qh.zhaiguanjia.ui.main.xiangqing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.qh.zhaiguanjia.R;
import com.qh.zhaiguanjia.controller.user.UserController;
import com.qh.zhaiguanjia.controller.user.UserControllerCallback;
import com.qh.zhaiguanjia.controller.user.UserControllerInterface;
import com.qh.zhaiguanjia.ui.main.PublicUrlActivity;
import com.qh.zhaiguanjia.ui.main.xiangqing.imgloader.ImageLoader;
import com.qh.zhaiguanjia.utils.StringUtil;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class JiBenFragment extends Fragment implements UserControllerCallback {
	private View view;
	private LayoutInflater inflater;
	private ImageView iv_pic, iv_car;
	private TextView title, tv_price_content, tv_oldprice_content, tv_cu,
			tv_number, tv_remark_content, tv_price, tv_cars, tv_img_cars;
	public ImageLoader imageLoader;
	/**
	 * Created with this fragment as its callback, so responses to getJiBen arrive in onJiBen.
	 */
	UserControllerInterface uController;
	// 图片显示大小
	private int imageSize = 240;
	/**
	 * Both codes are set once in onCreate and used for the detail request, the cart page URL and
	 * the cart entries.
	 */
	private String store_code;
	private String product_code;
	// 连续请求失败的次数，最多重试3次
	private int failures = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uController = new UserController(this);
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		// Requires a fragment tagged "179521" with arguments holding "store" and "product"; if it
		// is missing, these calls fail with a NullPointerException.
		store_code = getFragmentManager().findFragmentByTag("179521")
				.getArguments().getString("store");
		product_code = getFragmentManager().findFragmentByTag("179521")
				.getArguments().getString("product");
		System.out.println("store_code" + "-------->" + store_code);
		System.out.println("product_code" + "-------->" + product_code);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		view = this.inflater.inflate(R.layout.frament_jiben, null);
		initViews();
		return view;
	}

	private void initViews() {
		iv_pic = (ImageView) view.findViewById(R.id.iv_img);
		iv_car = (ImageView) view.findViewById(R.id.iv_car);
		title = (TextView) view.findViewById(R.id.tv_title);
		tv_price_content = (TextView) view
				.findViewById(R.id.tv_price_content);
		tv_oldprice_content = (TextView) view
				.findViewById(R.id.tv_oldprice_content);
		tv_cu = (TextView) view.findViewById(R.id.tv_cu);
		tv_number = (TextView) view.findViewById(R.id.tv_number);
		tv_remark_content = (TextView) view
				.findViewById(R.id.tv_remark_content);
		// These three labels are looked up in the host activity rather than in this fragment's
		// view, so the activity layout must contain these ids.
		tv_price = (TextView) getActivity().findViewById(R.id.tv_price);
		tv_cars = (TextView) getActivity().findViewById(R.id.tv_textview);
		tv_img_cars = (TextView) getActivity().findViewById(R.id.tv_cars);
		// onResume also calls initData, so details are requested again every time the fragment
		// resumes.
		initData();
		// Tapping the cart label opens the web cart page for the current store code in
		// PublicUrlActivity.
		tv_img_cars.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						PublicUrlActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("url",
						"http://wx.cart.example/quanguo/quan_cart_index.jsp?storeCode="
								+ store_code);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});
	}

	/**
	 * Recomputes the cart count and total from the stored cookies for the header labels, then
	 * writes the same four values back and syncs them. Example: with counts "2|1" and prices
	 * "3.50|10.00", counts become 3 and the total 2*3.50+1*10.00, shown as "总计: ￥17.00".
	 */
	private void initCookies() {
		// 在cookie中存储 产品编号 门店编号 数量

		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		// 获取cookie对象
		String cookies = cookieManager
				.getCookie("http://wx.cart.example");
		cookies = StringUtil.formatDbColumn(cookies);
		// Splitting on a key name puts the text after it at index 1; that text is then cut at the
		// first ';' below to get just that cookie's value.
		String storeIds[] = cookies.split("STORE_ID_quanguogou0001=");
		String productIds[] = cookies.split("PRODUCT_ID_quanguogou0001=");
		String productNums[] = cookies.split("PRODUCT_NUM_quanguogou0001=");
		String productPrice[] = cookies.split("PRODUCT_PRICE_quanguogou0001=");

		// 分割出来的storeIds[1], productIds[1], productNums[1],
		// productPrice[1]依次是门店编号、商品id、商品数量、商品价格
		if (storeIds != null && storeIds.length > 1 && productIds != null
				&& productIds.length > 1 && productNums != null
				&& productNums.length > 1 && productPrice != null
				&& productPrice.length > 1) {

			// Reached only when all four keys occur in the cookie string; otherwise the labels are
			// left as they are and nothing is written.
			String StoreId = StringUtil.formatDbColumn(StringUtil
					.formatDbColumn(storeIds[1]).split(";")[0]);

			String ProductId = StringUtil.formatDbColumn(StringUtil
					.formatDbColumn(productIds[1]).split(";")[0]);

			String ProductNum = StringUtil.formatDbColumn(StringUtil
					.formatDbColumn(productNums[1]).split(";")[0]);

			String ProductPrice = StringUtil.formatDbColumn(StringUtil
					.formatDbColumn(productPrice[1]).split(";")[0]);

			// Counts and prices are parallel lists, so pdPrice needs an entry for each non-empty
			// pdN index, and each count must parse as an integer or Integer.valueOf throws.
			String[] pdN = ProductNum.split("\\|");
			String[] pdPrice = ProductPrice.split("\\|");

			// 4)购物车总价
			double sumPrice = 0;
			// 购物车数量
			int counts = 0;
			if (pdN != null) {
				for (int i = 0; i < pdN.length; i++) {
					if (pdN[i] != null && !"".equals(pdN[i])) {
						int tempProductNum = Integer.valueOf(pdN[i]);
						counts += tempProductNum;
						sumPrice += tempProductNum
								* Double.valueOf(pdPrice[i]);
						// The labels are rewritten on every pass, so their final text reflects the
						// whole list; empty count entries are skipped and add nothing.
						DecimalFormat df = new DecimalFormat("######0.00");

						tv_price.setText("总计: ￥" + df.format(sumPrice));
						tv_cars.setText(counts + "");
					}
				}
			}
			// The parsed values are written back under the same names, and sync flushes them to
			// storage.
			cookieManager.setCookie("http://wx.cart.example",
					"PRODUCT_ID_quanguogou0001=" + ProductId);
			cookieManager.setCookie("http://wx.cart.example",
					"STORE_ID_quanguogou0001=" + StoreId);
			cookieManager.setCookie("http://wx.cart.example",
					"PRODUCT_NUM_quanguogou0001=" + ProductNum);
			cookieManager.setCookie("http://wx.cart.example",
					"PRODUCT_PRICE_quanguogou0001=" + ProductPrice);
			CookieSyncManager.getInstance().sync();
		}

	}

	@Override
	public void onJiBen(final Map<String, String> result) {
		// A null result counts as a failed request: the first three nulls in a row each trigger a
		// retry, the fourth does not, and later nulls do not retry until a non-null result resets
		// the count.
		if (result == null) {
			if (++failures <= 3)
				initData();
		} else {
			failures = 0;
			// Cart totals are refreshed before the product fields are filled, so the header labels
			// reflect the cookies on every successful load.
			initCookies();
			// Each field is set only when its key is present; a missing key leaves the label's
			// earlier text.
			if (result.containsKey("product_img")) {
				String pic_url = result.get("product_img");
				System.out.println("pic_url-----图片" + pic_url);
				System.out.println("iv_pic------" + iv_pic);
				imageLoader.DisplayImage(pic_url, getActivity(), iv_pic,
						imageSize, R.drawable.stub);

			}
			if (result.containsKey("product_name")) {
				String name = result.get("product_name");
				title.setText(name);
			}
			if (result.containsKey("product_price")) {
				String price = result.get("product_price");
				tv_price_content.setText(price);
			}
			if (result.containsKey("market_price")) {
				String oldprice = result.get("market_price");
				tv_oldprice_content.setText("￥" + oldprice);
			}
			if (result.containsKey("reductionSign")) {
				String reductionSign = result.get("reductionSign");
				tv_cu.setText(reductionSign);
			}
			if (result.containsKey("stock")) {
				String stock = result.get("stock");
				tv_number.setText(stock + " 件");
			}
			if (result.containsKey("remark")) {
				String remark = result.get("remark");

				tv_remark_content.setText(remark);
			}

			// A new handler is installed on each successful result and captures that result, so
			// stock and price always come from the latest response. Each click adds one unit of
			// this product to the cart.
			iv_car.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String ProductId = null, ProductNum = null, ProductPrice = null, StoreId = null;
					// 在cookie中存储 产品编号 门店编号 数量

					CookieSyncManager.createInstance(getActivity());
					CookieManager cookieManager = CookieManager.getInstance();
					// 获取cookie对象
					String cookies = cookieManager
							.getCookie("http://wx.cart.example");
					// 默认进入购物车数量
					int defaultNum = 1;
					cookies = StringUtil.formatDbColumn(cookies);
					String storeIds[] = cookies
							.split("STORE_ID_quanguogou0001=");
					String productIds[] = cookies
							.split("PRODUCT_ID_quanguogou0001=");
					String productNums[] = cookies
							.split("PRODUCT_NUM_quanguogou0001=");
					String productPrice[] = cookies
							.split("PRODUCT_PRICE_quanguogou0001=");

					// Both values are parsed as numbers below, so a result missing "stock" or
					// "product_price" makes the click throw.
					String stock2 = result.get("stock");
					String price2 = result.get("product_price");

					// 分割出来的storeIds[1], productIds[1], productNums[1],
					// productPrice[1]依次是门店编号、商品id、商品数量、商品价格
					if (storeIds != null && storeIds.length > 1
							&& productIds != null && productIds.length > 1
							&& productNums != null && productNums.length > 1
							&& productPrice != null && productPrice.length > 1) {

						String StoreId2 = StringUtil
								.formatDbColumn(StringUtil
										.formatDbColumn(storeIds[1])
										.split(";")[0]);

						String ProductId2 = StringUtil
								.formatDbColumn(StringUtil
										.formatDbColumn(productIds[1]).split(
												";")[0]);

						String ProductNum2 = StringUtil
								.formatDbColumn(StringUtil
										.formatDbColumn(productNums[1]).split(
												";")[0]);

						String ProductPrice2 = StringUtil
								.formatDbColumn(StringUtil
										.formatDbColumn(productPrice[1]).split(
												";")[0]);

						// Ids, counts and prices line up by index, so pdId[i] is the product whose
						// quantity is pdN[i].
						String[] pdN = ProductNum2.split("\\|");
						String[] pdPrice = ProductPrice2.split("\\|");
						String[] pdId = ProductId2.split("\\|");

						// 4)购物车总价
						double sumPrice = 0;
						// 购物车数量
						int counts = 0;
						// 是否存在
						boolean isFound = false;
						// 加入后购物车中该商品的数量
						int cartNum = defaultNum;

						// This product's unit price from the response, added to the total once for
						// the unit being added.
						double tempProductPrice = Double.valueOf(price2);

						// A non-empty count list means an existing cart: each entry's old quantity
						// is summed into count and total, and a matching id gets its quantity
						// raised by one.
						if (!"".equals(ProductNum2)
								&& ProductId2 != null) {
							for (int i = 0; i < pdN.length; i++) {
								if (pdN[i] != null && !"".equals(pdN[i])) {
									// Example: ids "A|B", counts "2|1", prices "3.50|10.00",
									// adding B at 10.00: the loop gives a total of 17.00 and a
									// count of 3 from the old quantities, and pdN becomes
									// ["2","2"] with cartNum 2; after the loop the total becomes
									// 27.00 and the count 4.
									int tempProductNum = Integer
											.valueOf(pdN[i]);
									// 判断这条信息是否在购物车的session中
									if (product_code
											.equalsIgnoreCase(pdId[i])) {
										// 当前的pro在购物车存在时
										cartNum = tempProductNum + defaultNum;
										pdN[i] = cartNum + "";
										isFound = true;
									}
									sumPrice += tempProductNum
											* Double.valueOf(pdPrice[i]);
									counts += tempProductNum;

								}
							}
							// 如果购物车信息存在，就对相关字段进行处理（不存在，就进行拼接）
							if (isFound) {
								// Only the count list changes for a product already in the cart;
								// listToStr rejoins the updated entries with "|".
								ProductNum2 = StringUtil
										.listToStr(pdN, "|");// 数量
							} else {
								// 找不到拼接新字段
								ProductId2 += "|" + product_code;// ID
								ProductNum2 += "|" + defaultNum;// 数量
								ProductPrice2 += "|" + price2;// 价格
							}
						} else {
							// 当前购物车为空
							ProductId2 = product_code;
							StoreId2 = store_code;
							ProductNum2 = StringUtil.toString(defaultNum);

							ProductPrice2 = price2;
						}
						// 最终购物车总价
						sumPrice += tempProductPrice * defaultNum;

						DecimalFormat df = new DecimalFormat("######0.00");
						// 最终购物车商品数量
						counts += defaultNum;
						// The cart is updated only if stock is at least 1 and at least the
						// quantity this product would have after adding; otherwise a toast is
						// shown and the labels and cookies stay unchanged.
						if (Integer.valueOf(stock2) >= 1
								&& Integer.valueOf(stock2) >= cartNum) {
							CustomToast.showToast(getActivity(),
									"恭喜,添加到购物车成功！", 1000);
							tv_price.setText("总计: ￥" + df.format(sumPrice));
							tv_cars.setText(counts + "");
							// 使用cookie管理器
							cookieManager
									.setCookie("http://wx.cart.example",
											"PRODUCT_ID_quanguogou0001="
													+ ProductId2);
							cookieManager.setCookie(
									"http://wx.cart.example",
									"STORE_ID_quanguogou0001=" + StoreId2);
							cookieManager.setCookie(
									"http://wx.cart.example",
									"PRODUCT_NUM_quanguogou0001="
											+ ProductNum2);
							cookieManager.setCookie(
									"http://wx.cart.example",
									"PRODUCT_PRICE_quanguogou0001="
											+ ProductPrice2);

						} else {
							CustomToast.showToast(getActivity(), "抱歉,库存不足！",
									1000);
						}
						// Sync runs whether or not the add succeeded.
						CookieSyncManager.getInstance().sync();
					} else {
						// 当前购物车为空
						ProductId = product_code;
						StoreId = store_code;
						ProductNum = StringUtil.toString(defaultNum);

						ProductPrice = price2;
						// 使用cookie管理器

						if (Integer.valueOf(stock2) >= 1
								&& Integer.valueOf(stock2) >= defaultNum) {

							CustomToast.showToast(getActivity(),
									"恭喜,添加到购物车成功！", 1000);
							tv_price.setText("总计: ￥" + price2);
							tv_cars.setText(defaultNum + "");

							cookieManager
									.setCookie("http://wx.cart.example",
											"PRODUCT_ID_quanguogou0001="
													+ ProductId);
							cookieManager.setCookie(
									"http://wx.cart.example",
									"STORE_ID_quanguogou0001=" + StoreId);
							cookieManager.setCookie(
									"http://wx.cart.example",
									"PRODUCT_NUM_quanguogou0001="
											+ ProductNum);
							cookieManager.setCookie(
									"http://wx.cart.example",
									"PRODUCT_PRICE_quanguogou0001="
											+ ProductPrice);
						} else {
							CustomToast.showToast(getActivity(), "抱歉,库存不足！",
									1000);
						}
						CookieSyncManager.getInstance().sync();
					}

				}
			});

		}
	}

	/**
	 * Every detail request goes through here to uController.getJiBen; the answer comes back in
	 * onJiBen.
	 */
	private void initData() {
		getJiBenXiangQing();
	}

	private void getJiBenXiangQing() {
		uController.getJiBen(store_code, product_code);

	}

	@Override
	public void onResume() {
		super.onResume();
		initData();
	}

	/**
	 * The remaining callbacks are empty because this fragment only consumes onJiBen.
	 */
	@Override
	public void onUploadLocationResult(Map<String, String> result) {

	}

	@Override
	public void onSearchButlerAround(List<Map<String, String>> result) {

	}

	@Override
	public void onGetUserAddrInfo(Map<String, String> result) {

	}

	@Override
	public void onSearchButlers(List<Map<String, String>> result) {

	}

	@Override
	public void onGetHistoryButlers(List<Map<String, String>> result) {

	}

	@Override
	public void onGetRecommendedButlers(List<Map<String, String>> result) {

	}

	@Override
	public void onTuWenXiangQing(Map<String, String> result) {

	}

	@Override
	public void onGetNearbyStore(boolean hasStore, String storeTrade) {

	}
}
