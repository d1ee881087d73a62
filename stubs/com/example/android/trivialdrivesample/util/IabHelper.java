// Stand-in for the in-app billing helper and the Play Store behind it (neither is rebuilt here).
// The store is one per process. It answers unpaid unless a test's own call to setPays(true) sets
// it to pay, and it sells only the products that a test's own call listed with listProduct. A paid
// purchase is owned until it is consumed. Listeners are answered later on the main thread.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static boolean pays = false;
	private static final Map<String, SkuDetails> products = new HashMap<String, SkuDetails>();
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean setupDone = false;
	private boolean disposed = false;
	private int purchaseRequestCode;
	private String purchasingSku;
	private OnIabPurchaseFinishedListener purchaseListener = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Ignores both arguments, whereas the sample's IabHelper keeps the public key to verify
	 * purchase signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** Test switch: whether the store's purchase flow ends paid. */
	public static void setPays(boolean storePays) {
		pays = storePays;
	}

	/** Test switch: puts a product and its details in the store. */
	public static void listProduct(String sku, SkuDetails details) {
		products.put(sku, details);
	}

	/**
	 * Does nothing here; the sample's helper turns its debug log on or off.
	 */
	public void enableDebugLogging(boolean enable) {
	}

	/**
	 * Answers success on the main looper without binding to a billing service, unlike the sample's
	 * helper.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				setupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void dispose() {
		setupDone = false;
		disposed = true;
		purchaseListener = null;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		checkSetupDone("queryInventory");
		return inventory(querySkuDetails, moreSkus);
	}

	private static Inventory inventory(boolean querySkuDetails, List<String> moreSkus) {
		Inventory inv = new Inventory();
		inv.purchases.addAll(owned.values());
		for (String sku : moreSkus) {
			if (querySkuDetails && products.containsKey(sku)) {
				inv.skuMap.put(sku, products.get(sku));
			}
		}
		return inv;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
						"Inventory refresh successful."), inventory(querySkuDetails, moreSkus));
			}
		});
	}

	/**
	 * Removes the purchase on the main looper, whereas the sample's helper consumes on a worker
	 * thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean consumed = owned.remove(purchase.orderId) != null;
				listener.onConsumeFinished(purchase, consumed
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
						: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
			}
		});
	}

	/**
	 * A paid store opens its purchase screen for a result, which comes back through
	 * handleActivityResult; an unpaid one answers a failure.
	 */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		checkSetupDone("launchPurchaseFlow");
		if (!pays || !products.containsKey(sku)) {
			answerPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
					"Unable to buy item " + sku + (pays ? ": not in the store" : ": not paid")), null);
			return;
		}
		purchaseRequestCode = requestCode;
		purchasingSku = sku;
		purchaseListener = listener;
		act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
	}

	/** Claims only the result of the purchase screen that this helper opened. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (resultCode != Activity.RESULT_OK) {
			answerPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		try {
			String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
					.put("productId", purchasingSku).put("purchaseTime", System.currentTimeMillis())
					.put("purchaseToken", UUID.randomUUID().toString()).toString();
			// A SHA-256 digest of the JSON, not a signature made with the store's key as real
			// purchases carry.
			String signature = Base64.getEncoder().encodeToString(
					MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8)));
			Purchase purchase = new Purchase(json, signature);
			owned.put(purchase.orderId, purchase);
			answerPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (JSONException | NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private void answerPurchase(final OnIabPurchaseFinishedListener listener, final IabResult result,
			final Purchase purchase) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void checkSetupDone(String operation) {
		checkNotDisposed();
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}
}
