/*
 * Drives UserController against the stub backend. The callback is a dynamic proxy that records the
 * arguments of each call under the method's name in calls. answer waits until the named callback
 * has been recorded, removes it and returns its first argument. The tests cover butler lists,
 * address lookup, the nearby store check, product basics and detail, and storing the push client
 * id.
 */
package com.qh.zhaiguanjia.controller.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qh.zhaiguanjia.Wait;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class UserControllerTest {
	/**
	 * Only the latest arguments per callback name are kept, so each expected answer must be taken
	 * before the same callback fires again.
	 */
	private final Map<String, Object[]> calls = new HashMap<String, Object[]>();
	private UserController controller;

	@Before
	public void setUp() throws Exception {
		Backend.start();
		// Every callback method is implemented by recording its call, and returning null is
		// allowed because each callback method is void.
		controller = new UserController((UserControllerCallback) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { UserControllerCallback.class },
				(proxy, method, args) -> {
					calls.put(method.getName(), args);
					return null;
				}));
	}

	/** Waits for the callback and gives its first argument. */
	private Object answer(String callback) {
		// Wait.until runs the main looper's tasks one at a time, so callbacks posted to the main
		// thread get delivered while waiting.
		Wait.until(() -> calls.containsKey(callback));
		// Removing the entry lets a later wait on the same callback block until a fresh answer
		// arrives.
		return calls.remove(callback)[0];
	}

	@SuppressWarnings("unchecked")
	private List<String> names(Object butlers) {
		List<String> names = new ArrayList<String>();
		for (Map<String, String> b : (List<Map<String, String>>) butlers) {
			// Each butler becomes its code, name and area, plus " no avatar" when the avatar URL
			// lacks the expected image prefix, so the list comparisons also check the avatars.
			names.add(b.get("butler_code") + " " + b.get("name") + " " + b.get("service_area")
					+ (b.get("avatar").startsWith("http://img.shop.example/face/") ? "" : " no avatar"));
		}
		return names;
	}

	@Test
	public void butlersComeFromTheBackend() {
		controller.searchButlerAround("39.9960", "116.4700");
		assertEquals("[B001 王管家 朝阳区望京, B002 李管家 朝阳区望京西园]", names(answer("onSearchButlerAround")).toString());
		// Coordinates with no butlers around give an empty list, not null.
		controller.searchButlerAround("31.2304", "121.4737");
		assertTrue(names(answer("onSearchButlerAround")).isEmpty());

		controller.searchButlers("望京");
		assertEquals("[B001 王管家 朝阳区望京, B002 李管家 朝阳区望京西园]", names(answer("onSearchButlers")).toString());
		controller.searchButlers("张");
		assertEquals("[B003 张管家 海淀区中关村]", names(answer("onSearchButlers")).toString());
		// A keyword with no match gives null rather than an empty list, which is the case where
		// ChooseAreaActivity shows its toast.
		controller.searchButlers("没有这位");
		assertNull(answer("onSearchButlers"));

		// History is looked up by device id, and an unknown id gives null.
		controller.getHistoryButlers("860000000000001");
		assertEquals("[B001 王管家 朝阳区望京, B003 张管家 海淀区中关村]", names(answer("onGetHistoryButlers")).toString());
		controller.getHistoryButlers("unknown");
		assertNull(answer("onGetHistoryButlers"));

		controller.getRecommendedButlers();
		assertEquals("[B001 王管家 朝阳区望京, B003 张管家 海淀区中关村]", names(answer("onGetRecommendedButlers")).toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void addressIsTheNearestKnownPlace() {
		// The coordinates are slightly off a known place and still resolve to it.
		controller.getUserAddrInfo("39.9961", "116.4702");
		Map<String, String> addr = (Map<String, String>) answer("onGetUserAddrInfo");
		assertEquals("北京市 朝阳区 望京街 10号", addr.get("city") + " " + addr.get("district") + " "
				+ addr.get("street") + " " + addr.get("street_number"));
		controller.getUserAddrInfo("31.23", "121.47");
		addr = (Map<String, String>) answer("onGetUserAddrInfo");
		assertEquals("黄浦区 100号(步行街)", addr.get("district") + " " + addr.get("street_number"));
	}

	@Test
	public void nearbyStoreOfATrade() {
		// The location string puts longitude before latitude, and the second argument is a trade
		// code.
		controller.getNearbyStore("116.4700,39.9960", "1");
		Wait.until(() -> calls.containsKey("onGetNearbyStore"));
		// onGetNearbyStore has two arguments, so the whole array is checked: a store exists, and
		// its trade is "1".
		assertEquals("[true, 1]", java.util.Arrays.toString(calls.remove("onGetNearbyStore")));
		controller.getNearbyStore("116.4700,39.9960", "2");
		// The same spot has no store of trade "2", while the second spot has one.
		assertEquals(false, answer("onGetNearbyStore"));
		controller.getNearbyStore("116.4605,39.9085", "2");
		assertEquals(true, answer("onGetNearbyStore"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void productBasicsAndDetail() {
		controller.getJiBen("S001", "P001");
		Map<String, String> goods = (Map<String, String>) answer("onJiBen");
		assertEquals("五常大米 5kg 59.90 69.00 促销 20 东北五常产地直供", goods.get("product_name") + " "
				+ goods.get("product_price") + " " + goods.get("market_price") + " " + goods.get("reductionSign")
				+ " " + goods.get("stock") + " " + goods.get("remark"));
		controller.getJiBen("S002", "P010");
		assertEquals("有机西兰花 500g", ((Map<String, String>) answer("onJiBen")).get("product_name"));
		controller.getJiBen("S002", "P001");
		// A product that exists under another store gives an empty map, not null.
		assertTrue(((Map<String, String>) answer("onJiBen")).isEmpty());

		controller.getTuWenXiangQing("S001", "P002");
		assertEquals("<h1>花生油</h1><p>物理压榨。</p>",
				((Map<String, String>) answer("onTuWenXiangQing")).get("product_detail"));
		controller.getTuWenXiangQing("S009", "P002");
		// An unknown store gives an empty detail map.
		assertTrue(((Map<String, String>) answer("onTuWenXiangQing")).isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void gexinCidIsStored() {
		// The upload answers through onUploadLocationResult with the result, login id and client
		// id.
		controller.uploadGexinCid("member7", "cid-42");
		Map<String, String> result = (Map<String, String>) answer("onUploadLocationResult");
		assertEquals("success member7 cid-42", result.get("result") + " " + result.get("loginId") + " " + result.get("cid"));
		// An empty login id gives "fail".
		controller.uploadGexinCid("", "cid-43");
		assertEquals("fail", ((Map<String, String>) answer("onUploadLocationResult")).get("result"));
		// Storing the client id must not trigger an address lookup.
		assertFalse(calls.containsKey("onGetUserAddrInfo"));
	}
}
