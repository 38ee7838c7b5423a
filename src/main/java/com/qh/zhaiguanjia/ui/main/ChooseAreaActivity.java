/*
 * Lets the user pick the area to be served. It shows the saved city and last place from the
 * "user_pref" preferences, that city's search history, and butlers either near the saved
 * coordinates or matching a keyword. Butler lists arrive through the UserControllerCallback
 * methods, which refill one list behind a SimpleAdapter. Picking a history row rewrites the saved
 * location and opens the home page with that address. Using the current place, the back view and
 * the back key each open the home page with no extra and finish. Changing city through
 * CityChooseActivity changes only the displayed city and history, never the preferences.
 */
package com.qh.zhaiguanjia.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.zhaiguanjia.R;
import com.qh.zhaiguanjia.controller.user.UserController;
import com.qh.zhaiguanjia.controller.user.UserControllerCallback;
import com.qh.zhaiguanjia.controller.user.UserControllerInterface;
import com.qh.zhaiguanjia.services.SearchHistoryService;
import com.qh.zhaiguanjia.ui.main.adapter.SearchHistoryAdapter;
import com.qh.zhaiguanjia.utils.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 选择区域：城市、当前位置、搜索历史与管家 */
public class ChooseAreaActivity extends Activity implements UserControllerCallback {
	/**
	 * Set to the newest instance in onCreate and not cleared anywhere in this class.
	 */
	public static ChooseAreaActivity instance = null;
	/**
	 * Request code for the city page; onActivityResult ignores results that do not carry it.
	 */
	private static final int REQUEST_CITY = 1;

	private SharedPreferences sp_setting;
	public UserControllerInterface ucontroller;
	private SearchHistoryService historyService;
	private AsyncImageLoader imageLoader;
	private TextView tv_city, tv_loc, tv_sousuo;
	private EditText et_search;
	private ListView lv_history, lv_butlers;
	private SearchHistoryAdapter historyAdapter;
	private List<Map<String, String>> historyList;
	private SimpleAdapter butlerAdapter;
	/**
	 * Created once and kept for the activity's life. butlerAdapter holds this same list object, so
	 * showButlers must change it in place rather than assign a new list.
	 */
	private List<Map<String, String>> butlerList = new ArrayList<Map<String, String>>();
	/**
	 * The city whose history is shown. It starts as the saved city and becomes the one picked on
	 * the city page, while the saved "city" preference keeps its value.
	 */
	private String city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_choosearea);
		ucontroller = new UserController(this);
		historyService = new SearchHistoryService(this);
		imageLoader = new AsyncImageLoader();
		sp_setting = getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		initView();
		// Asks for butlers around the saved coordinates at once, with "0" used when a coordinate
		// was never saved; the answer arrives later through onSearchButlerAround.
		ucontroller.searchButlerAround(sp_setting.getString("lat", "0"), sp_setting.getString("lng", "0"));
	}

	private void initView() {
		tv_city = (TextView) findViewById(R.id.tv_city);
		tv_loc = (TextView) findViewById(R.id.tv_loc);
		tv_sousuo = (TextView) findViewById(R.id.tv_sousuo);
		et_search = (EditText) findViewById(R.id.et_search);
		lv_history = (ListView) findViewById(R.id.lv_history);
		lv_butlers = (ListView) findViewById(R.id.lv_butlers);

		city = sp_setting.getString("city", "");
		tv_city.setText(city);
		tv_loc.setText(sp_setting.getString("lastarea", ""));
		// historyList is given to the adapter, and onActivityResult replaces both together, so a
		// row position always indexes the list the rows were built from.
		historyList = historyService.getAllHistory(city);
		historyAdapter = new SearchHistoryAdapter(historyList, this);
		lv_history.setAdapter(historyAdapter);

		// The "avatar" value is an image URL, so setViewImage is overridden to load it through
		// AsyncImageLoader instead of SimpleAdapter's default handling of the string as a resource
		// id or URI.
		butlerAdapter = new SimpleAdapter(this, butlerList, R.layout.item_butlerlist,
				new String[] { "avatar", "name", "service_area" },
				new int[] { R.id.avatar, R.id.name, R.id.service_area }) {
			@Override
			public void setViewImage(ImageView v, String value) {
				imageLoader.imgLoader(value, v);
			}
		};
		lv_butlers.setAdapter(butlerAdapter);

		findViewById(R.id.ll_changeCity).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ChooseAreaActivity.this, CityChooseActivity.class), REQUEST_CITY);
			}
		});

		// 使用当前位置：记入其所在城市的历史，回首页重新定位
		findViewById(R.id.ll_getloc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a non-empty last place is saved. It goes under the saved city with the
				// saved coordinates, not under the city on display, so after switching the display
				// to another city the place still lands in its own city's history.
				String lastarea = sp_setting.getString("lastarea", "");
				if (lastarea.length() > 0) {
					historyService.saveHistory(lastarea, sp_setting.getString("lat", "0"),
							sp_setting.getString("lng", "0"), sp_setting.getString("city", ""));
				}
				goBack(v);
			}
		});

		lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> his = historyList.get(position);
				// commit writes synchronously, so all four values are stored before the home page
				// is started.
				SharedPreferences.Editor edit = sp_setting.edit();
				edit.putString("lat", his.get("lat"));
				edit.putString("lng", his.get("lng"));
				edit.putString("city", his.get("city"));
				edit.putString("lastarea", his.get("addr"));
				edit.commit();
				Intent intent = new Intent(ChooseAreaActivity.this, HomePageActivity.class);
				intent.putExtra("addr", his.get("addr"));
				startActivity(intent);
				// Finishing keeps this screen from staying on the back stack under the new home
				// page.
				finish();
			}
		});

		tv_sousuo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyword is trimmed, so one made only of spaces counts as empty: it shows a
				// prompt, sends no search and leaves the current butler list as it is.
				String keyword = et_search.getText().toString().trim();
				if (keyword.length() == 0) {
					Toast.makeText(ChooseAreaActivity.this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
				} else {
					ucontroller.searchButlers(keyword);
				}
			}
		});

		lv_butlers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the tapped butler's code and name to the detail page; this screen stays
				// open.
				Map<String, String> butler = butlerList.get(position);
				Intent intent = new Intent(ChooseAreaActivity.this, ShowButlerDetailActivity.class);
				intent.putExtra("butler_code", butler.get("butler_code"));
				intent.putExtra("butler_name", butler.get("name"));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from other requests, cancelled picks and results with no data are ignored.
		if (requestCode == REQUEST_CITY && resultCode == RESULT_OK && data != null) {
			city = data.getStringExtra("city");
			tv_city.setText(city);
			// Reloads the history for the picked city, for display only; no preference is written.
			historyList = historyService.getAllHistory(city);
			historyAdapter.setData(historyList);
			historyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clears the list and then refills it, so a null result leaves the list empty.
	 */
	private void showButlers(List<Map<String, String>> result) {
		butlerList.clear();
		if (result != null) {
			butlerList.addAll(result);
		}
		butlerAdapter.notifyDataSetChanged();
	}

	// 回首页：显示上次的位置并重新定位
	public void goBack(View v) {
		// v is not used, which lets onBackPressed pass null; the home page is started with no
		// extras.
		startActivity(new Intent(this, HomePageActivity.class));
		finish();
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour, so the home page is started instead of this screen
		// just closing.
		goBack(null);
	}

	@Override
	public void onSearchButlerAround(List<Map<String, String>> result) {
		showButlers(result);
	}

	@Override
	public void onSearchButlers(List<Map<String, String>> result) {
		// Only a null result shows the "no butler found" toast. An empty list clears the rows
		// silently, and a null result clears them too.
		if (result == null) {
			Toast.makeText(this, "没有找到相关管家", Toast.LENGTH_SHORT).show();
		}
		showButlers(result);
	}

	/**
	 * This screen sends only the two butler searches, so the callbacks from here down have nothing
	 * to do.
	 */
	@Override
	public void onUploadLocationResult(Map<String, String> result) {
	}

	@Override
	public void onGetUserAddrInfo(Map<String, String> result) {
	}

	@Override
	public void onGetHistoryButlers(List<Map<String, String>> result) {
	}

	@Override
	public void onGetRecommendedButlers(List<Map<String, String>> result) {
	}

	@Override
	public void onGetNearbyStore(boolean hasStore, String storeTrade) {
	}

	@Override
	public void onJiBen(Map<String, String> result) {
	}

	@Override
	public void onTuWenXiangQing(Map<String, String> result) {
	}
}
