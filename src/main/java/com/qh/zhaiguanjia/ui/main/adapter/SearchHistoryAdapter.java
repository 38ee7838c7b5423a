/*
 * Fills a list with search-history rows: each row is a map whose "addr" entry is shown in a single
 * TextView, and row views are recycled through a ViewHolder stored in the view's tag.
 */
package com.qh.zhaiguanjia.ui.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qh.zhaiguanjia.R;

import java.util.List;
import java.util.Map;

public class SearchHistoryAdapter extends BaseAdapter {
	private List<Map<String, String>> dataList;
	private LayoutInflater inflater;

	public SearchHistoryAdapter(List<Map<String, String>> dataList, Context ctx) {
		this.dataList = dataList;
		inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Only swaps the list reference; rows on screen change once notifyDataSetChanged is called.
	 */
	public void setData(List<Map<String, String>> list) {
		dataList = list;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView tv_addr;
	}

	@Override
	public View getView(int position, View cv, ViewGroup parent) {
		Map<String, String> map = dataList.get(position);
		ViewHolder holder;
		// A new row is inflated and its TextView cached in the tag; a recycled row reuses the
		// cached holder, so every row passed back here must have been created by this branch.
		if (cv == null) {
			holder = new ViewHolder();
			cv = inflater.inflate(R.layout.item_searchhistory, null);
			holder.tv_addr = (TextView) cv.findViewById(R.id.addr);
			cv.setTag(holder);
		} else
			holder = (ViewHolder) cv.getTag();

		holder.tv_addr.setText(map.get("addr"));
		return cv;
	}
}
