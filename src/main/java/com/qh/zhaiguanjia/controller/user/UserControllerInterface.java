/*
 * Lists the requests a caller can start. In UserController, every method except uploadLocation
 * returns at once, and its result arrives later through the matching UserControllerCallback
 * method; uploadGexinCid is answered by onUploadLocationResult.
 */
package com.qh.zhaiguanjia.controller.user;

public interface UserControllerInterface {
	// 上传用户定位信息
	public void uploadLocation();

	// 搜索当前位置地址周围管家
	public void searchButlerAround(String lat, String lng);

	// 获取用户地址信息
	public void getUserAddrInfo(String lat, String lng);

	// 搜索管家的接口方法
	public void searchButlers(String keyword);

	// 联系历史已定管家
	public void getHistoryButlers(String tourId);

	// 获取推荐管家接口
	public void getRecommendedButlers();

	// 查询附近门店
	public void getNearbyStore(String position, String store_trade);

	// 基本信息
	public void getJiBen(String store_code, String product_code);

	// 图文详情
	public void getTuWenXiangQing(String store_code, String product_code);
	
	// 上传个推CID
	public void uploadGexinCid(String userid,String cid);

}
