/*
 * Supplies the pages of a product-detail pager: position 0 is an AppraiseFragment, 1 a
 * TuWenFragment, 2 a JiBenFragment, each created fresh; the page count is fixed by the
 * constructor.
 */
package com.qh.zhaiguanjia.ui.main.xiangqing;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class MainViewPagerAdapter extends FragmentStatePagerAdapter {
	private int count;

	public MainViewPagerAdapter(FragmentManager fm, int count) {
		super(fm);
		this.count = count;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fm = null;
		switch (position) {
		case 0:
			fm = new AppraiseFragment();
			break;

		case 1:
			fm = new TuWenFragment();
			break;
		case 2:
			fm = new JiBenFragment();
			break;
		// Any other position returns null, so a count above 3 asks for pages that do not exist.
		default:
			break;
		}

		return fm;
	}

	@Override
	public int getCount() {
		return this.count;
	}
}
