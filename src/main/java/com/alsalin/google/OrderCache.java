/*
 * Keeps purchase orders for one user in a preference file named uid + "order", and in memory
 * tracks which order ids are locked and how many times each was unlocked. The "orders" key holds a
 * JSON object whose keys are order ids with empty values, and each order id key holds that order's
 * JSON. All fields are static, so every instance shares one state. `setCache` must run before the
 * other methods, because the preference handles are null until then.
 */
package com.alsalin.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alsalin.common.Global;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderCache {
	/**
	 * Guards `lockedOrders` and `lockedOrderCount`.
	 */
	private static ReentrantLock lockedOrderslock = new ReentrantLock();
	/**
	 * Guards the preference handles and the read-modify-write of the "orders" index.
	 */
	private static ReentrantLock orderPreferencelock = new ReentrantLock();
	private static SharedPreferences orderPreferences = null;
	private static SharedPreferences.Editor orderPreferencesEditor = null;
	private static String uid = "";
	private static Set<String> lockedOrders = new HashSet<String>();
	/**
	 * Number of unlocks per order id; `checkOrderCanbeSend` refuses an id once its count exceeds
	 * 3.
	 */
	private static Map<String, Integer> lockedOrderCount = new HashMap<String, Integer>();
	
	public  void setCache(final String nuid) {
		Log.d("cache", "uid = " + uid + " nuid = " + nuid);
		// Only a different uid reopens the file and resets the locks; calling again with the same
		// uid keeps the current lock state.
		if (!uid.equals(nuid)) {
			uid = nuid;
			
			orderPreferencelock.lock();
			orderPreferences = Global.zomwar.getSharedPreferences(uid+"order",
					Context.MODE_APPEND);
			orderPreferencesEditor = orderPreferences.edit();
			orderPreferencelock.unlock();
			
			lockedOrderslock.lock();
			// Lock state belongs to the previous user, so it is dropped on a switch.
			lockedOrders.clear();
			lockedOrderCount.clear();
			lockedOrderslock.unlock();
		}
	}
	
	public void addOrderIdTolock(final String orderId) {
		
		lockedOrderslock.lock();
		if(!lockedOrders.contains(orderId)) {
			lockedOrders.add(orderId);
		}
		lockedOrderslock.unlock();
	}
	
	/**
	 * Removes the lock and increments the unlock count; the first unlock of an id stores 1.
	 */
	public void deleteOrderFromlock(final String orderId) {
		
		lockedOrderslock.lock();
		Log.d("google play", "order related, unlock order :" + orderId);
		if(lockedOrders.contains(orderId)) {
			lockedOrders.remove(orderId);
		}
		
		//add count
		if(lockedOrderCount.containsKey(orderId)) {
			int count = lockedOrderCount.get(orderId).intValue();
			count++;
			lockedOrderCount.put(orderId, count);
		} else {
			lockedOrderCount.put(orderId, 1);
		}
		
		lockedOrderslock.unlock();
	}
	
	/**
	 * An unknown id returns true; a locked id returns false; a count of 3 returns true, while 4
	 * returns false.
	 */
	public boolean checkOrderCanbeSend(final String orderId) {
		lockedOrderslock.lock();
		if(lockedOrders.contains(orderId)) {
			Log.d("order related", "order related, in dark list :" + orderId);
			lockedOrderslock.unlock();
			return false;
		} else {
			if(lockedOrderCount.containsKey(orderId)) {
				int count = lockedOrderCount.get(orderId).intValue();
				Log.d("order related", "order related, send count :" + count);
				if(count > 3) {
					lockedOrderslock.unlock();
					return false;
				}
			}
		}
			
		lockedOrderslock.unlock();
		return true;
	}
	
	/**
	 * Writes the order JSON under its id and adds the id to the "orders" index, committing both
	 * together under the preference lock.
	 */
	public void addOrderToCache(final String orderId, String enSig,
			String enPurchaseData, String price, String priceAmountMicros,
			String priceCurrencyCode, String deviceMode) {
		orderPreferencelock.lock();
		 
		Log.d("google play", "order related add order to cache :" + orderId);
		JSONObject orderJSON = new JSONObject();
		try {
			orderJSON.put("ret", 0);
			orderJSON.put("orderId", orderId);
			orderJSON.put("signature", enSig);
			orderJSON.put("purchaseData", enPurchaseData);
			orderJSON.put("price", price);
			orderJSON.put("priceAmountMicros", priceAmountMicros);
			orderJSON.put("priceCurrencyCode", priceCurrencyCode);
			orderJSON.put("device", deviceMode);
			orderPreferencesEditor.putString(orderId, orderJSON.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String orders = orderPreferences.getString("orders", "");

		JSONObject json = null;
		// An empty index starts a new JSON object.
		if(orders == "") {
			json = new JSONObject();
		} else {
			try {
				json = new JSONObject(orders);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			// Adding an id that is already present just overwrites its key, so the index never
			// holds duplicates.
			json.put(orderId, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		orderPreferencesEditor.remove("orders");
		orderPreferencesEditor.putString("orders", json.toString());
		orderPreferencesEditor.commit();
		orderPreferencelock.unlock();
	}
	
	public void deleteOrderFromCache(final String orderId) {
		orderPreferencelock.lock();
		Log.d("google play", "order related delete order from cache :" + orderId);
		String orders = orderPreferences.getString("orders", "");
		
		if(orders != "") {
			try {
				JSONObject json = new JSONObject(orders);
				// An id that is not in the index changes nothing, and its unlock count is not
				// raised.
				boolean found = json.has(orderId);
				if(found) {
					json.remove(orderId);
					orderPreferencesEditor.remove(orderId);
					orderPreferencesEditor.remove("orders");
					orderPreferencesEditor.putString("orders", json.toString());
					orderPreferencesEditor.commit();
					// Takes the lock-set lock while still holding the preference lock, so the
					// locks are nested in that order.
					deleteOrderFromlock(orderId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		orderPreferencelock.unlock();
	}
	
	/**
	 * Returns the raw index string, or "" when nothing is cached.
	 */
	public String getOrderJSON() {
		orderPreferencelock.lock();
		String orders = orderPreferences.getString("orders", "");
		orderPreferencelock.unlock();
		return orders;
	}
	
	public String getOrderInfo(final String orderId) {
		orderPreferencelock.lock();
		// Returns "" for an unknown id; the send loop skips empty results.
		String orderInfo = orderPreferences.getString(orderId, "");
		orderPreferencelock.unlock();
		return orderInfo;
	}
}
