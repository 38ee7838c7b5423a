/*
 * Shows a product detail screen with three ViewPager pages kept in step with two RadioGroups, the
 * nav tabs and a strip. onCreate passes the intent's store and product codes to a JiBenFragment
 * added without a view container, then builds the views. Checking a nav button moves the pager and
 * the strip, and swiping checks the matching buttons, so child index i in each group stands for
 * page i. The "xinxi" extra picks the starting page.
 */
package com.qh.zhaiguanjia.ui.main.xiangqing;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.qh.zhaiguanjia.R;

public class XiangQingActivity extends FragmentActivity {
	/**
	 * Holds the most recently created activity until it is destroyed.
	 */
	public static XiangQingActivity instance = null;
	private RadioGroup rg_nav;
	private RadioGroup rg_strip;
	private ViewPager vp_main;
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		this.setContentView(R.layout.activity_order);
		JiBenFragment jbf = new JiBenFragment();
		Bundle extras = this.getIntent().getExtras();
		String storeCode = extras.getString("store_code");
		String productCode = extras.getString("product_code");
		Bundle args = new Bundle();
		// The codes are passed on under the keys "store" and "product", not under the intent's key
		// names.
		args.putString("store", storeCode);
		args.putString("product", productCode);
		jbf.setArguments(args);
	        	FragmentManager manager=getSupportFragmentManager();
	        	FragmentTransaction transaction=manager.beginTransaction();
	        	transaction.add(jbf, "179521");
	        	transaction.commit();	
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// instance state is not saved
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clear the shared reference only if it still points here, so destroying an older activity
		// does not drop a newer one.
		if (instance == this) {
			instance = null;
		}
	}

	private void initViews() {
		pd = new ProgressDialog(this);
		pd.setMessage("加载中...");
		rg_nav = (RadioGroup) this.findViewById(R.id.rg_nav);
		rg_strip = (RadioGroup) this.findViewById(R.id.rg_strip);
		vp_main = (ViewPager) this.findViewById(R.id.viewpager);
		vp_main.setAdapter(new MainViewPagerAdapter(getSupportFragmentManager(), 3));
		// Listeners must be set before showMapFg runs, so that checking a nav button also moves
		// the pager and the strip.
		setListeners();
		if(this.getIntent().getExtras() != null) {
			String map_xinxi = this.getIntent().getExtras().getString("xinxi");
			// For example, "tuwen" checks nav button 1, and its listener then shows page 1; any
			// other value leaves the pager where it is.
			if(map_xinxi.equalsIgnoreCase("pingjia")) {
				showMapFg(0);
			} else if(map_xinxi.equalsIgnoreCase("tuwen")) {
				showMapFg(1);
			} else if(map_xinxi.equalsIgnoreCase("jiben")) {
				showMapFg(2);
			}
		}
	}
		public void goBack(View v){
			this.finish();
		}

	private void setListeners() {
		vp_main.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				// Skips buttons already checked, as when the page change came from the nav
				// listener itself.
				if (!((RadioButton) rg_nav.getChildAt(index)).isChecked()) {
					((RadioButton) rg_nav.getChildAt(index)).setChecked(true);
					((RadioButton) rg_strip.getChildAt(index)).setChecked(true);
				}
				
			}

			@Override
			public void onPageScrolled(int index, float indexOffset,
					int indexOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		rg_nav.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rg, int checkedid) {
				for (int i = 0; i < rg.getChildCount(); i++) {
					// Finds the checked button's index, which is also its page number.
					if (rg.getChildAt(i).getId() == checkedid) {
						((RadioButton) rg_strip.getChildAt(i)).setChecked(true);
						vp_main.setCurrentItem(i, true);
					}
				}
			}
		});
	}
		public void showMapFg(int index) {
			((RadioButton) rg_nav.getChildAt(index)).setChecked(true);
		}
}
