/*
 * Receives results of the asynchronous UserController queries, one method per request. Map and
 * list arguments may be null when a request fails or finds nothing. onGetNearbyStore gets only a
 * found flag plus the trade it was asked about.
 */
package com.qh.zhaiguanjia.controller.user;

import java.util.List;
import java.util.Map;

public interface UserControllerCallback {
	// 地图周围管家回调
	public void onSearchButlerAround(List<Map<String, String>> butlers);

	// 关键字查询管家回调
	public void onSearchButlers(List<Map<String, String>> butlers);

	// 上传定位回调
	public void onUploadLocationResult(Map<String, String> res);

	// 查询定位回调
	public void onGetUserAddrInfo(Map<String, String> addrMap);

	// 联系历史页面已定管家回调
	public void onGetHistoryButlers(List<Map<String, String>> butlers);

	// 查询页面获取推荐管家回调
	public void onGetRecommendedButlers(List<Map<String, String>> butlers);
	
	//查询门店
	public void onGetNearbyStore(boolean b,String store_trade);
	
	//基本信息
	public void onJiBen(Map<String, String> goodsMap);
	
	//图文详情
	public void onTuWenXiangQing(Map<String, String> goodsMap);

}
