/*
 * Connects Google Play in-app billing to the Lua game layer. `pay` parses a JSON request and
 * starts the purchase flow on the UI thread. On success, `mPurchaseFinishedListener` consumes the
 * purchase, locks and caches the order in `OrderCache`, and returns a JSON result to the Lua pay
 * callback on the GL thread. `startSendOrder` runs a background loop that re-sends cached orders
 * to the Lua send-order callback every ten seconds, until Lua deletes them or they reach the
 * resend limit. Consumes that fail are saved to the "purchases" preferences and retried after the
 * next `setItemsId`. `init` must run first, because `mHelper` and `sPreferences` are only set
 * there.
 */
package com.alsalin.google;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.Crazy.Zombies.ruah.Zombiehqfy.R;
import com.example.android.trivialdrivesample.util.IabException;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.alsalin.common.Global;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleHelper {
	/**
	 * Request code passed to `launchPurchaseFlow`; `onActivityResult` hands every result to
	 * `mHelper`, which matches it against this code.
	 */
	public static int RC_REQUEST = 10001;

	public static String signature = "";
	public static String payToken = "";

	/**
	 * Set to true only in the successful setup callback; `setItemsId` skips the inventory query
	 * and purchase retries while it is false.
	 */
	private static boolean googlePlayInited = false;

	/**
	 * Lua function handle for the current `pay` call; `invokePayCallback` releases it after one
	 * call.
	 */
	public static int payCallback;
	public static int sendOrderCallback;

	/**
	 * Filled by `setItemsId` and read by the purchase listener for the price, micros and currency
	 * of the bought SKU.
	 */
	private static Inventory skuDetails = null;
	private static ArrayList<String> items = new ArrayList<String>();

	private static SharedPreferences sPreferences;
	private static SharedPreferences.Editor sEditor;

	private static IabHelper mHelper = null;

	
	/**
	 * Polled once per pass of the send loop; because of the 10-second sleep, a stop takes effect
	 * up to ten seconds later.
	 */
	private static boolean stoppedSendOrder = false;
	static Thread sendThread = null;
	
	/**
	 * All `OrderCache` state is static, so this instance shares its data with any other instance.
	 */
	private static OrderCache orderCache = new OrderCache();
	
	public static void init() {
		initGooglePlaySDK();
	}

	public static void setSendOrderCallback(final int funcId) {
		sendOrderCallback = funcId;
	}
	
	/**
	 * Each call binds the cache to `nuid` and starts a new thread; the thread clears
	 * `stoppedSendOrder` when it begins, so a call made after `stopSendOrder` restarts sending.
	 */
	public static void startSendOrder(final String nuid) {
		orderCache.setCache(nuid);
		
		sendThread = new Thread(new Runnable() {
			@Override
			public void run() {
				stoppedSendOrder = false;
				while(!stoppedSendOrder) {
					Log.d("google play", "order related, startSendOrder processing...");
					// The "orders" value is a JSON object used as an index; its keys are order
					// ids, and each id also keys that order's full JSON.
					String orders = orderCache.getOrderJSON();
					Log.d("google play", "order related, log 1");
					if (orders != "") {
						Log.d("google play", "order related, log 2");
						try {
							Log.d("google play", "order related, log 3");
							JSONObject json = new JSONObject(orders);
							Log.d("google play", "order related, log 4");
							Iterator<String> keys = json.keys();
							Log.d("google play", "order related, log 5");
							while (keys.hasNext()) {
								Log.d("google play", "order related, log 6");
								String order = keys.next();
								Log.d("google play", "order related, log 7");
								String orderInfo = orderCache.getOrderInfo(order);
								Log.d("google play", "order related, log 8");
								if (!orderInfo.isEmpty()) {
									Log.d("google play", "order related, log 9");
									JSONObject njson = new JSONObject(orderInfo);
									Log.d("google play", "order related, log 10");
									String orderId = njson.getString("orderId");
									Log.d("google play", "order related, log 11");
									
									// An order is sent only when it is not locked and has been
									// unlocked at most three times; locking it before sending
									// keeps the next pass from sending it again until Lua calls
									// `unlockOrder` or `deleteOrderFromCache`.
									if(orderCache.checkOrderCanbeSend(orderId)) {
										Log.d("google play", "order related, log 12");
										orderCache.addOrderIdTolock(orderId);
										Log.d("google play", "order related, log 13");
										
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										Log.d("google play", "order related, log 14");
										// Unlike `invokePayCallback`, this does not release the
										// Lua handle, so one `sendOrderCallback` serves every
										// send.
										sendOrderToLua(orderInfo);
									} else {
										Log.d("google play", "order related, order cannot be sent :" + orderId);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		sendThread.start();
	}
	
	public static void stopSendOrder() {
		// Only sets the flag and drops the reference; the thread is not interrupted and exits
		// after its current sleep.
		Global.zomwar.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stoppedSendOrder = true;
				sendThread = null;
				Log.d("order related", "order related stop send order");
			}
		});
	}
	
	public static void sendOrderToLua(final String orderInfo) {
		Global.zomwar.runOnGLThread(new Runnable() 
		{
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sendOrderCallback, orderInfo);
			}
		});
	}
	
	/**
	 * Unlocking also counts an attempt. Worked case: a purchase locks the order; unlocks 1, 2 and
	 * 3 each allow one resend; the fourth unlock leaves a count of 4, and the loop never sends the
	 * order again.
	 */
	public static void unlockOrder(final String orderId) {
		orderCache.deleteOrderFromlock(orderId);
	}

	
	/**
	 * Removes the order from both the index and its own key, then unlocks it, which also raises
	 * its attempt count.
	 */
	public static void deleteOrderFromCache(final String orderId) {
		orderCache.deleteOrderFromCache(orderId);
	}
	
	private static void initGooglePlaySDK() {
		// This store holds only purchases whose consume failed, kept under indexed keys for
		// `consumeDelayPurchase`.
		sPreferences = Global.zomwar.getSharedPreferences("purchases",
				Context.MODE_APPEND);
		sEditor = sPreferences.edit();

		mHelper = new IabHelper(
				Global.zomwar,
				"YOUR_GOOGLE_PLAY_LICENSE_KEY");

		Log.d("IabHelper ------->",
				"YOUR_GOOGLE_PLAY_LICENSE_KEY");

		mHelper.enableDebugLogging(true);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d("google play", "Setup finished.");

				if (!result.isSuccess()) {
					Log.e("google play",
							"Problem setting up in-app billing" + result);
				} else {
					googlePlayInited = true;
					//load items and consume the wait for consume purchase
					setItemsId("");
					Log.d("google play", "Setup successfully.");
				}
			}
		});
	}

	/**
	 * Replaces the item list with the ids in `itemsStr` separated by '|', e.g. "100|101" gives
	 * ["100","101"]. When billing is ready, it queries SKU details synchronously on the caller's
	 * thread and then retries pending consumes.
	 */
	public static void setItemsId(final String itemsStr) {
		items.clear();
		
		if(itemsStr.isEmpty()) {
			//default value are set here while no items are setted
			items.add("103");
			items.add("105");
			items.add("102");
			items.add("106");
			items.add("101");
			items.add("104");
			items.add("100");
		}else {
			//items id are always in this format "100|101|102|103..."
			String[] itemsArray = itemsStr.split("\\|");
			for (int i = 0; i < itemsArray.length; i++) {
				items.add(itemsArray[i]);
			}
		}

		if (googlePlayInited) {
			try {
				// If the query throws, `skuDetails` keeps whatever value it had before.
				skuDetails = mHelper.queryInventory(true, items);
			} catch (IabException e) {
				e.printStackTrace();
			}
			queryUnSavedPurchase();
			consumeDelayPurchase();
		}
	}

	private static void consumeDelayPurchase() {
		// "purchasenum" counts saved entries; entry i is stored as "purchase{i}signature" and
		// "purchase{i}jsoninfo", written by `saveConsumeFailed`.
		int purchasenum = sPreferences.getInt("purchasenum", 0);
		Log.d("google pay", "items wait for consume count : " + purchasenum);

		for (int i = 0; i < purchasenum; i++) {
			String strkey = "purchase" + i + "signature";
			String strSignature = sPreferences.getString(strkey, "");
			strkey = "purchase" + i + "jsoninfo";
			String strJsonInfo = sPreferences.getString(strkey, "");

			try {
				// An entry that cannot be parsed or consumed is only logged; the loop goes on to
				// the next index.
				Purchase saveValue = new Purchase(strJsonInfo, strSignature);
				mHelper.consumeAsync(saveValue, mConsumeFinishedListener);
			} catch (Exception e) {
				Log.d("google pay", "Error consume again: id" + i
						+ "message" + e.getMessage());
			}

		}

		// Wipes every saved entry and the counter once the retries are issued; a retry whose
		// consume callback reports failure is written back through `saveConsumeFailed`.
		sEditor.clear();
		sEditor.commit();
	}

	private static void queryUnSavedPurchase() {
		// Passes false with an empty SKU list, so only owned purchases are fetched, and each one
		// is consumed.
		mHelper.queryInventoryAsync(false, new ArrayList<String>(),
				new IabHelper.QueryInventoryFinishedListener() {

					@Override
					public void onQueryInventoryFinished(IabResult result,
							Inventory inv) {
						// Only nulls are checked; the result's success flag is not read before the
						// purchases are consumed.
						if (result != null && inv != null) {
							List<Purchase> purchases = inv.getAllPurchases();
							for (Purchase purchase : purchases) {
								mHelper.consumeAsync(purchase,
										mConsumeFinishedListener);
							}
						}
					}
				});
	}

	/**
	 * On failure, Lua gets {"ret":1,"error":...}. On success, the purchase is consumed and Lua
	 * gets ret 0 with the order id, URL-encoded signature and purchase data, prices and device
	 * model. The order is locked before it is cached, so the send loop skips it until Lua unlocks
	 * it.
	 */
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("google pay", "Purchase finished: " + result
					+ ", purchase: " + purchase);

			if (result.isFailure()) {
				Log.d("google pay", "Error purchasing: " + result);
				try {
					JSONObject json = new JSONObject();
					json.put("ret", 1);
					json.put("error", "Error purchasing: " + result);
					invokePayCallback(json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
			Log.d("google pay", "Purchase successful.");
			// Consumption runs asynchronously and does not gate the result sent to Lua.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);

			JSONObject json = new JSONObject();
			try {
				String signature = purchase.getSignature();
				String productId = purchase.getSku();
				String purchaseData = purchase.getOriginalJson();
				String orderId = new JSONObject(purchaseData)
						.getString("orderId");
				SkuDetails sku = skuDetails.getSkuDetails(productId);
				String price = sku.getPrice();
				String priceAmountMicros = sku.getPriceAmountMicros();
				String priceCurrencyCode = sku.getPriceCurrencyCode();
				// Signature and purchase JSON are URL-encoded as UTF-8; the cached order stores
				// these encoded forms.
				String enSig = URLEncoder.encode(signature, "utf-8");
				String enPurchaseData = URLEncoder.encode(purchaseData,
						"utf-8");

				json.put("ret", 0);
				json.put("orderId", orderId);
				json.put("signature", enSig);
				json.put("itemId", productId);
				json.put("purchaseData", enPurchaseData);
				json.put("price", price);
				json.put("priceAmountMicros", priceAmountMicros);
				json.put("priceCurrencyCode", priceCurrencyCode);
				json.put("device", getDeviceMode());
				Log.d("google pay", "encoded json is "
						+ json.toString());
				
				//to log locked orders
				orderCache.addOrderIdTolock(orderId);
				
				//add order in cache
				orderCache.addOrderToCache(orderId, enSig, enPurchaseData, price
						, priceAmountMicros, priceCurrencyCode, getDeviceMode());
				invokePayCallback(json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	};

	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d("google pay", "Consumption finished. Purchase: "
					+ purchase + ", result: " + result);

			if (result.isSuccess()) {
				Log.d("google pay", "Consumption successful. Provisioning.");
			} else {
				Log.d("google pay", "Error while consuming: " + result);
				// A failed consume is saved so the next `setItemsId` can retry it.
				saveConsumeFailed(purchase);
			}
			Log.d("google pay", "End consumption flow.");
		}
	};

	private static void saveConsumeFailed(Purchase purchase) {
		int purchasenum = sPreferences.getInt("purchasenum", 0);

		// At most six entries (slots 0–5) are kept; with purchasenum at 6, the new failure is not
		// stored.
		if (purchasenum < 6) {
			String strkey = "purchase" + purchasenum + "signature";
			sEditor.putString(strkey, purchase.getSignature());
			strkey = "purchase" + purchasenum + "jsoninfo";
			sEditor.putString(strkey, purchase.getOriginalJson());
			sEditor.putInt("purchasenum", purchasenum + 1);
			sEditor.commit();
		}
	}

	public static void onDestroy() {
		if (mHelper != null)
			mHelper.dispose();
	}

	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public static void pay(final String payInfo, final int payCallback) {
		// Overwrites the handle, so a second `pay` before the first result arrives replaces the
		// first callback.
		GoogleHelper.payCallback = payCallback;
		Log.d("google pay", "Pay request string : "+payInfo);
		Global.zomwar.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(payInfo);
					
					// Binds the order cache to this role, so orders are stored in that role's
					// preference file.
					orderCache.setCache(json.getString("roleId"));

					String itemId = json.getString("itemId");
					
					Log.d("google pay itemId", "itemId : ["+itemId+"]");
					
					  mHelper.launchPurchaseFlow(Global.zomwar, itemId, RC_REQUEST,
							  mPurchaseFinishedListener); 
				} catch (JSONException e) {
					// A malformed request is only printed; Lua gets no callback.
					e.printStackTrace();
				}
				catch (IllegalStateException e) {
					Log.e("google pay", e.getMessage());
					JSONObject json = new JSONObject();
					try {
						json.put("ret", 1);
						json.put("error", e.getMessage());
						invokePayCallback(json.toString());
						showNotify(R.string.payNotInited);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Calls and then releases `payCallback`, so each pay handle is used exactly once.
	 */
	private static void invokePayCallback(final String arg) {
		Global.zomwar.runOnGLThread(new Runnable() 
		{
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(payCallback, arg);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(payCallback);
			}
		});
	}

	public static void showNotify(final String arg) {
		Global.zomwar.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Global.zomwar, arg, Toast.LENGTH_SHORT).show();
			}
		});

	}

	private static void showNotify(final int rstId) {
		Global.zomwar.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Global.zomwar, rstId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static String getDeviceMode() {
		// Replaces spaces and hyphens with underscores, e.g. "AB C-1" becomes "AB_C_1".
		return Build.MODEL.replace(' ', '_').replace('-', '_');
	}

	//手机唯一ID
	public static String getMac() {
		// Appends to "35" the last digit of the length of each of seven Build fields; e.g. a BOARD
		// of length 12 contributes "2".
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
				+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
				+ (Build.DEVICE.length() % 10)
				+ (Build.MANUFACTURER.length() % 10)
				+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
		String serial = null;
		try {
			// Reads `Build.SERIAL` by reflection; any exception falls back to the literal "serial"
			// below.
			serial = Build.class.getField("SERIAL").get(null)
					.toString();

			// Builds a UUID from the two strings' hash codes and prefixes it with "GOOGLE".
			return "GOOGLE"
					+ new UUID(m_szDevIDShort.hashCode(), serial.hashCode())
							.toString();
		} catch (Exception exception) {
			serial = "serial"; // 随便一个初始化
		}
		return "GOOGLE" + new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	
	}

}
