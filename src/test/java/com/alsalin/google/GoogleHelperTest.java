/*
 * Exercises GoogleHelper the way Lua calls it, with AppActivity running under Robolectric. Before
 * each test, IabHelper's in-process store is set to refuse payment, products 103 and 201 are
 * listed, and the Activity is built, so the helpers start as they do at game launch. Lua's answers
 * are read back from the lines logged under the Lua bridge's tag. buy() takes a paid purchase
 * through the store's purchase screen before reading its answer.
 */
package com.alsalin.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.Crazy.Zombies.ruah.Zombiehqfy.AppActivity;
import com.Crazy.Zombies.ruah.Zombiehqfy.R;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Runs the jobs as the game does: AppActivity started, then the static calls that Lua makes. */
@RunWith(RobolectricTestRunner.class)
public class GoogleHelperTest {
	private ActivityController<AppActivity> app;

	@Before
	public void startApp() {
		// The store's pays flag is static, so without this a previous test's buy() would leave the
		// store paying.
		IabHelper.setPays(false);
		IabHelper.listProduct("103", new SkuDetails("$0.99", 990000, "USD"));
		IabHelper.listProduct("201", new SkuDetails("€4.99", 4990000, "EUR"));
		// setup() takes the Activity through create and resume, so the helpers are initialised
		// before each test body.
		app = Robolectric.buildActivity(AppActivity.class).setup();
	}

	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** What Lua function fn received, once, after which it was released. */
	private static JSONObject luaAnswer(int fn) throws Exception {
		List<String> calls = new ArrayList<String>();
		for (String call : logs("Cocos2dxLuaJavaBridge")) {
			// Matches only this function's lines: for fn 5, "call 5 {...}" and "release 5" match,
			// while "call 50 ..." does not, because of the trailing space.
			if (call.startsWith("call " + fn + " ") || call.equals("release " + fn)) {
				calls.add(call);
			}
		}
		// Exactly one call, then its release; a second answer or a missing release fails here.
		assertEquals(2, calls.size());
		assertEquals("release " + fn, calls.get(1));
		return new JSONObject(calls.get(0).substring(("call " + fn + " ").length()));
	}

	private static void idle() {
		// IabHelper's store posts each of its answers to this looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pays on a store set to pay, with the buyer confirming the store's purchase screen. */
	private JSONObject buy(String roleId, String itemId, int fn) throws Exception {
		IabHelper.setPays(true);
		GoogleHelper.pay("{\"roleId\":\"" + roleId + "\",\"itemId\":\"" + itemId + "\"}", fn);
		ShadowActivity screen = shadowOf(app.get());
		// Takes the purchase-screen intent that the store started and returns RESULT_OK for it
		// through AppActivity.onActivityResult, which passes it on to GoogleHelper.
		screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// Also runs tasks posted by the tasks it runs, so the consumption that follows payment
		// finishes here too.
		idle();
		return luaAnswer(fn);
	}

	@Test
	public void appStartSetsUpBillingAndMeasuresSessions() throws Exception {
		assertTrue(logs("google play").contains("Setup successfully."));
		List<String> sessions = logs("MobileAppTracker");
		assertEquals(1, sessions.size());
		// The advertising id arrives from a thread of its own; each resume measures a session.
		for (int i = 0; i < 50 && sessions.get(sessions.size() - 1).contains("googleAdvertisingId=null"); i++) {
			Thread.sleep(100);
			app.pause().resume();
			sessions = logs("MobileAppTracker");
		}
		assertFalse(sessions.get(sessions.size() - 1).contains("googleAdvertisingId=null"));
		app.pause().stop().destroy();
	}

	@Test
	public void paidPurchaseReportsListedPriceAndStoresLockedOrder() throws Exception {
		// Item 200 is not listed in the store, so only 201 can come back with details from an
		// inventory query.
		GoogleHelper.setItemsId("200|201");
		JSONObject answer = buy("paid", "201", 5);

		assertEquals(0, answer.getInt("ret"));
		assertEquals("201", answer.getString("itemId"));
		assertEquals("€4.99", answer.getString("price"));
		// SkuDetails keeps the micros as text, so the 4990000 listed in @Before reads back as
		// "4990000".
		assertEquals("4990000", answer.getString("priceAmountMicros"));
		assertEquals("EUR", answer.getString("priceCurrencyCode"));
		assertTrue(logs("google pay").contains("Consumption successful. Provisioning."));
		String orderId = answer.getString("orderId");
		// Orders are kept in preferences named after the role id plus "order", here "paidorder":
		// an "orders" JSON index plus each order's JSON under its own id.
		SharedPreferences orders = app.get().getSharedPreferences("paidorder", 0);
		assertTrue(new JSONObject(orders.getString("orders", "")).has(orderId));
		assertEquals(answer.getString("purchaseData"), new JSONObject(orders.getString(orderId, "")).getString("purchaseData"));
		// A fresh OrderCache still sees the order as locked, so the lock does not live only in the
		// cache instance that GoogleHelper used.
		assertFalse(new OrderCache().checkOrderCanbeSend(orderId));
	}

	@Test
	public void unpaidPurchaseAnswersLuaOnce() throws Exception {
		// The store is still unpaid from @Before, so it answers with a failure whose message says
		// not paid.
		GoogleHelper.pay("{\"roleId\":\"r1\",\"itemId\":\"103\"}", 7);
		idle();
		JSONObject answer = luaAnswer(7);
		assertEquals(1, answer.getInt("ret"));
		assertTrue(answer.getString("error").contains("not paid"));
	}

	@Test
	public void payAfterDestroyAnswersErrorAndShowsNotInited() throws Exception {
		app.pause().stop().destroy();
		GoogleHelper.pay("{\"roleId\":\"r1\",\"itemId\":\"103\"}", 8);
		idle();
		assertEquals(1, luaAnswer(8).getInt("ret"));
		assertEquals(app.get().getString(R.string.payNotInited), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unlockedOrderIsResentAndLockedAgain() throws Exception {
		String orderId = buy("resend", "103", 5).getString("orderId");
		GoogleHelper.unlockOrder(orderId);
		GoogleHelper.setSendOrderCallback(9);
		// Resends the unlocked orders of role "resend" to Lua function 9; the loop below polls for
		// about five seconds for that call.
		GoogleHelper.startSendOrder("resend");
		String sent = null;
		for (int i = 0; i < 50 && sent == null; i++) {
			Thread.sleep(100);
			idle();
			for (String call : logs("Cocos2dxLuaJavaBridge")) {
				if (call.startsWith("call 9 ")) {
					sent = call.substring("call 9 ".length());
				}
			}
		}
		GoogleHelper.stopSendOrder();
		assertEquals(orderId, new JSONObject(sent).getString("orderId"));
		assertFalse(new OrderCache().checkOrderCanbeSend(orderId));
	}

	@Test
	public void unlockMakesOrderSendableAndDeleteRemovesIt() throws Exception {
		String orderId = buy("ack", "103", 5).getString("orderId");
		OrderCache cache = new OrderCache();
		assertFalse(cache.checkOrderCanbeSend(orderId));
		GoogleHelper.unlockOrder(orderId);
		assertTrue(cache.checkOrderCanbeSend(orderId));

		GoogleHelper.deleteOrderFromCache(orderId);
		// Role "ack" keeps its orders in preferences "ackorder"; deleting must clear both the
		// index entry and the order's own key.
		SharedPreferences orders = app.get().getSharedPreferences("ackorder", 0);
		assertFalse(new JSONObject(orders.getString("orders", "")).has(orderId));
		assertFalse(orders.contains(orderId));
	}

	@Test
	public void orderRefusedAfterThreeUnlocksAndLocksKeptForSameUid() {
		OrderCache cache = new OrderCache();
		cache.setCache("rules");
		// Each pass unlocks o1 once more: after unlocks 1, 2 and 3 it can be sent, and the fourth
		// unlock leaves it refused.
		for (int unlocks = 1; unlocks <= 4; unlocks++) {
			cache.deleteOrderFromlock("o1");
			assertEquals(unlocks <= 3, cache.checkOrderCanbeSend("o1"));
		}
		cache.addOrderIdTolock("o2");

		// A distinct String object equal to "rules"; the test expects the locks to stay, because
		// the uid matches by value.
		cache.setCache(new String("rules"));
		assertFalse(cache.checkOrderCanbeSend("o1"));
		assertFalse(cache.checkOrderCanbeSend("o2"));

		cache.setCache("other");
		assertTrue(cache.checkOrderCanbeSend("o1"));
		assertTrue(cache.checkOrderCanbeSend("o2"));
	}

	@Test
	public void refusedConsumptionsAreRetriedAndAtMostSixKept() {
		// Seeds seven saved purchases as keys purchaseN signature and jsoninfo, plus a purchasenum
		// count.
		SharedPreferences purchases = app.get().getSharedPreferences("purchases", 0);
		SharedPreferences.Editor saved = purchases.edit();
		for (int i = 0; i < 7; i++) {
			saved.putString("purchase" + i + "signature", "sig" + i);
			saved.putString("purchase" + i + "jsoninfo", "{\"orderId\":\"gone" + i + "\",\"productId\":\"103\"}");
		}
		saved.putInt("purchasenum", 7).commit();

		// setItemsId followed by idle() is expected to retry consuming them; the store owns none
		// of these orders, so each consume is refused.
		GoogleHelper.setItemsId("");
		idle();

		// Of purchases 0 to 6, only the first six (0 to 5) stay saved; purchase6 is dropped.
		assertEquals(6, purchases.getInt("purchasenum", 0));
		assertEquals("sig5", purchases.getString("purchase5signature", ""));
		assertFalse(purchases.contains("purchase6signature"));
	}

	@Test
	public void toastAndDeviceIds() {
		GoogleHelper.showNotify("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		// The space and the dash in "Pixel 4-XL" both become underscores.
		ShadowBuild.setModel("Pixel 4-XL");
		assertEquals("Pixel_4_XL", GoogleHelper.getDeviceMode());
		String mac = GoogleHelper.getMac();
		// GOOGLE followed by a UUID-shaped hex string; it changes with the model, as the next two
		// lines check.
		assertTrue(mac.matches("GOOGLE\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}"));
		ShadowBuild.setModel("Pixel");
		assertNotEquals(mac, GoogleHelper.getMac());
	}
}
