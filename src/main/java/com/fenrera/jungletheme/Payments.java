/*
 * Runs in-app billing through an IabHelper held by a singleton that get() creates on first use.
 * The constructor turns the packed pkgInfo table into SKU records, starts billing setup, then
 * fetches store prices and consumes any pending purchase. startPurchase launches the purchase
 * flow, and its listener consumes the item. The consume listener passes the purchase to
 * consumeFinish, which sends a grant callback to the script layer once per purchase token and
 * saves granted tokens to local storage. setActivity must run before get(), since the helper and
 * every UI-thread call use that activity.
 */
package com.fenrera.jungletheme;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.cocos2dx.plugin.util.IabHelper;
import org.cocos2dx.plugin.util.IabResult;
import org.cocos2dx.plugin.util.Inventory;
import org.cocos2dx.plugin.util.Purchase;
import org.cocos2dx.plugin.util.SkuDetails;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * For in-app purchases
 */

public class Payments {
	/**
	 * Every SKU the constructor builds starts with this prefix plus a dot; getLocaleInfo strips
	 * both.
	 */
	private final static String PACKAGE_PREFIX = "com.fenrera.jungletheme";
	/**
	 * Script function that receives the grant JSON holding the SKU name and purchase token.
	 */
	private final static String CALLBACK_FUNCTION = "paymentsObj.grantItem";
	private static final int BUY_REQ_CODE = 10001;
	/**
	 * Created by get(); startPurchase and consumeFinish reach the helper and save() through this
	 * field.
	 */
	private static Payments payments = null;
	/**
	 * Set only after setup succeeds; until then consumeItem returns at once.
	 */
	public static boolean billingSetupOk = false;
	/**
	 * A purchase that finished but is not yet granted has purchaseComplete true and
	 * purchaseGranted false; attemptConsumeItem schedules a retry only in that state, and
	 * consumeFinish sets the flags back.
	 */
	private static boolean purchaseComplete = false;
	private static boolean purchaseGranted = true;
	/**
	 * Tracking context copied from the last startPurchase call and sent with every counter.
	 */
	private static String curPuzzle = "";
    public static String currency = "USD";
    private final static String TOKEN = "token";
	/**
	 * Maps each purchase token already granted to true; consumeFinish checks it to grant a token
	 * only once, and save() persists it.
	 */
	private static JSONObject userPurchases = new JSONObject();
	/**
	 * Purchase JSON strings still awaiting a grant; consumeItem always handles index 0 before
	 * querying the store.
	 */
	private static JSONArray purchasesToGrant = new JSONArray();
	/**
	 * Fixed table keyed by full SKU; getQty, getPkgType and getNumericPrice read prices and
	 * quantities from here, never from the locale copy.
	 */
	public static final HashMap<String, JSONObject> PACKAGES = new HashMap<String, JSONObject>();
	/**
	 * Separate copy of each record whose price string is overwritten with the store's localized
	 * price.
	 */
	public static final HashMap<String, JSONObject> PACKAGES_LOCALE = new HashMap<String, JSONObject>();
	private static String pkgTypeStr = "";
	public static final int Coin = 1;
	public boolean purchaseSuccess = false;
	private static Activity activity;
	public IabHelper mHelper;
	/**
	 * Index in purchasesToGrant of the entry being granted, or -1 when the grant did not come from
	 * that list.
	 */
	private int curPurchaseIndex = -1;

	static final String NAME = "name";
	static final String TYPE = "type";
	static final String QTY = "qty";
	static final String PRICE_NUMERIC = "priceNumeric";
	static final String PRICE = "price";

	/**
	 * For example, "gold:1:1:55:3.99:$" becomes SKU "com.fenrera.jungletheme.gold_55_1" with type
	 * 1, qty 55, priceNumeric 3.99 and price "$ 3.99".
	 */
	static final String[] pkgInfo = {
		// Gold (name:variant:type:qty:price:symbol)
		"gold:0:1:10:0.99:$", "gold:1:1:10:0.79:$", "gold:2:1:10:1.19:$",
		"gold:0:1:55:4.99:$", "gold:1:1:55:3.99:$", "gold:2:1:55:5.99:$",
		"gold:0:1:120:9.99:$", "gold:1:1:120:7.99:$", "gold:2:1:120:11.99:$",
		"gold:0:1:250:19.99:$", "gold:1:1:250:15.99:$", "gold:2:1:250:23.99:$",
		"gold:0:1:550:39.99:$", "gold:1:1:550:31.99:$", "gold:2:1:550:47.99:$",

		// Diamond (name:variant:type:qty:price:symbol)
		"diamond:0:2:200:0.99:$", "diamond:1:2:200:0.79:$", "diamond:2:2:200:1.19:$",
		"diamond:0:2:1000:4.99:$", "diamond:1:2:1000:3.99:$", "diamond:2:2:1000:5.99:$",
		"diamond:0:2:2000:9.99:$", "diamond:1:2:2000:7.99:$", "diamond:2:2:2000:11.99:$",
		"diamond:0:2:3000:14.99:$", "diamond:1:2:3000:11.99:$", "diamond:2:2:3000:17.99:$",
		"diamond:0:2:4000:19.99:$", "diamond:1:2:4000:15.99:$", "diamond:2:2:4000:23.99:$",
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.i("JungleTheme", "Purchase result:" + result + ";" + result.isFailure());
			String item = "";
			if (purchase != null) {
				item = purchase.getSku();
			}
			// On any failure nothing is granted here; only the already-owned case marks the
			// purchase as pending and runs consumeItem to pick up the owned item.
			if (result.isFailure()) {
				// 7: item already owned
				if (result.getResponse() == 7) {
					purchaseComplete = true;
					purchaseGranted = false;
					consumeItem();
				}
				// Handle failure
				Log.i("JungleTheme", "Purchase failed" + purchase);
				Track.trackCounter("store", pkgTypeStr, "purchase", "fail", "" + result.getResponse(), "",  curPuzzle, "1", "");
			} else {
				purchaseComplete = true;
				purchaseGranted = false;
				// getQty returns 0 for a SKU missing from PACKAGES, including the empty name used
				// when purchase is null, so such a result counts as a failure.
				int curQty = getQty(item);
				if (curQty != 0) {
					Track.trackCounter("store", pkgTypeStr, "purchase", "success", "",  "",  curPuzzle, "1", "");
					purchaseSuccess = true;
					Log.i("JungleTheme", "Purchase success callback rcvd.");
					consumeItem();
				} else {
					Log.i("JungleTheme", "Purchase failed");
					Track.trackCounter("store", pkgTypeStr, "purchase", "fail", "",  "",  curPuzzle, "1", "");
				}
			}
		}
	};

	/**
	 * Builds "sku:type:qty:price:priceNumeric;" per entry, e.g. "gold_55_1:1:55:$ 3.99:3.99;".
	 * Entries follow HashMap order, not table order, and an exception stops the loop, returning
	 * what was built so far.
	 */
	public static String getLocaleInfo() {
		String pre = "";
		try {
			for (String sku : PACKAGES_LOCALE.keySet()) {
				JSONObject pkg = PACKAGES_LOCALE.get(sku);
				sku = sku.substring(PACKAGE_PREFIX.length() + 1, sku.length());
				int type = pkg.getInt(TYPE);
				int qty = pkg.getInt(QTY);
				float priceNumeric = (float)pkg.getDouble(PRICE_NUMERIC);
				String price = pkg.getString(PRICE);
				pre += sku + ":" + type + ":" + qty + ":" + price + ":" + priceNumeric + ";";
			}
		}  catch (Exception e) {
			Crashlytics.logException(e);
			Log.i("JungleTheme", "Exception while getting locale info");
		}
		return pre;
	}


	IabHelper.QueryInventoryFinishedListener mReceivedSKUListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.i("JungleTheme", "On query (sku) inventory finished:" + result + ";" + result.isFailure() + ";" + inventory);
			if(inventory != null) {
				Log.i("JungleTheme", "(sku) Inventory purchase is not null");
			}
			// A failed query leaves the default "$"-prefixed prices in PACKAGES_LOCALE.
			if(!result.isFailure()) {
				Log.i("JungleTheme", "(sku)" + inventory.toString());
				for (Iterator<String> iter = PACKAGES_LOCALE.keySet().iterator(); iter.hasNext(); ) {
					String name = iter.next();
					// Each SKU has its own try, so a SKU the store did not return is logged and
					// the rest are still priced.
					try {
						JSONObject pkg = PACKAGES_LOCALE.get(name);
						String sku = name;
						SkuDetails skuDets = inventory.getSkuDetails(sku);
						// Swaps the "Rs." text for the rupee sign and non-breaking spaces for
						// plain spaces, so the price string displays consistently.
						String price = skuDets.getPrice().replace("Rs.", "₹");
						price = price.replace("\u00A0" , " ");
						pkg.put(PRICE, price);
						PACKAGES_LOCALE.put(name, pkg);
					} catch (Exception e) {
						Crashlytics.logException(e);
					}
				}
			} else {
				// Handle failure
				Track.trackCounter("debug", "inventory", "fail", "query", "", "",  curPuzzle, "1", "");
				Log.i("JungleTheme", "Failure in querying (sku) inventory");
			}
		}
	};

	/**
	 * Consumes at most one purchase per query: the loop breaks at the first purchase in state 0.
	 * Later purchases are found when consumeFinish calls consumeItem, which queries again.
	 */
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener =new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.i("JungleTheme", "On query inventory finished:" + result + ";" + result.isFailure() + ";" + inventory);
			if(inventory != null) {
				Log.i("JungleTheme", "Inventory purchase is not null");
			}
			if(!result.isFailure()) {
				for (Iterator<String> iter = PACKAGES.keySet().iterator(); iter.hasNext();) {
					String name = iter.next();
					int qty = getQty(name);
					Purchase purchase = inventory.getPurchase(name);
					// Use first consumable item received from server
					if (purchase != null) {
						Log.i("JungleTheme", "Purchase state:" + purchase.getPurchaseState());
						if (purchase.getPurchaseState() == 0) {
							Track.trackCounter("debug", "inventory", "consume", "" + qty, "", "",  curPuzzle, "1", "");
							Log.i("JungleTheme", "Attempting to consume asynchronously:" + purchase.getSku());
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							break;
						}
					}
				}
			} else {
				// Handle failure
				Track.trackCounter("debug", "inventory", "fail", "query", "", "",  curPuzzle, "1", "");
				Log.i("JungleTheme", "Failure in querying inventory");
				// A retry happens only while a purchase is complete but not granted; otherwise
				// attemptConsumeItem just logs.
				Payments.this.attemptConsumeItem();
			}
		}
	};

	/**
	 * On success the purchase is granted through verifyFromServer before analytics are sent; any
	 * other status schedules a retry through attemptConsumeItem.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			int status = result.getResponse();
			Log.i("JungleTheme", "Purchase consume res:" + status );
			if (status == 0) {
				// Successfully consumed, so grant the item
				verifyFromServer(purchase);
				String productId = "";
				String transactionId = "";
				String receipt = "";
				String signature = "";
				if (purchase != null) {
					productId = purchase.getSku();
					transactionId = purchase.getOrderId();
					receipt = purchase.getOriginalJson();
					signature = purchase.getSignature();
				}
				// Price comes from the fixed table, so the analytics value is 0 for an unknown SKU
				// and never the localized price.
				Analytics.purchase(result.isSuccess(), getNumericPrice(productId), currency, productId, "" + getPkgType(productId), productId, transactionId, receipt, signature);
			} else {
				Payments.this.attemptConsumeItem();
				Track.trackCounter("debug", "inventory", "fail", "consume", "", "",  curPuzzle, "1", "");
				Log.i("JungleTheme", "Failure in consuming product:" + result.getResponse() + "; " + result.getMessage());
			}
		}
	};

	/**
	 * One try wraps the whole parse loop, so a malformed entry stops all entries after it. The
	 * locale copy is rebuilt from the JSON text so that changing its prices leaves PACKAGES
	 * unchanged.
	 */
	private Payments() {
		try {
			for(int i=0;i<pkgInfo.length;i++) {
				String info = pkgInfo[i];
				String[] pkg = info.split(":");
				JSONObject pkgObj = new JSONObject();
				String name = pkg[0];
				String variant = pkg[1];
				String type = pkg[2];
				String qty = pkg[3];
				String price = pkg[4];
				String symbol = pkg[5];
				name = Payments.PACKAGE_PREFIX + "." + name + "_" + qty + "_" + variant;
				pkgObj.put(NAME, name);
				pkgObj.put(TYPE, Integer.parseInt(type));
				pkgObj.put(QTY, Integer.parseInt(qty));
				pkgObj.put(PRICE_NUMERIC, Float.parseFloat(price));
				pkgObj.put(PRICE, symbol + " " + price);
				PACKAGES.put(name, pkgObj);
				PACKAGES_LOCALE.put(name, new JSONObject(pkgObj.toString()));
			}
		} catch (Exception e) {
			Log.i("JungleTheme", "Exception with pkg declaration");
			Crashlytics.logException(e);
		}

		try {
			String base64KeyPublic = "YOUR_BASE64_PUBLIC_KEY";
			mHelper = new IabHelper(activity, base64KeyPublic);
			// Setup finishes asynchronously. billingSetupOk is set before consumeItem runs because
			// consumeItem returns early while it is false.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Log.d("JungleTheme", "In-app Billing setup failed: " + result);
					} else {
						Log.d("JungleTheme", "In-app Billing is set up OK");
						ArrayList<String> skuList = new ArrayList<String>();
						for(Iterator<String> iter = PACKAGES.keySet().iterator(); iter.hasNext();) {
							String sku = iter.next();
							skuList.add(sku);
						}
						billingSetupOk = true;
						// The SKU query only fills localized prices; consuming pending purchases
						// uses the separate inventory listener.
						mHelper.queryInventoryAsync(true, skuList, mReceivedSKUListener);
						// query inventory to consume any pending purchases
						Payments.this.consumeItem();
					}
				}
			});
		} catch (Exception e) {
			// failure, ignore
			Crashlytics.logException(e);
		}
	}

	/**
	 * load runs after construction, so stored purchase state replaces the defaults before any
	 * caller uses the instance; billing setup may still be running.
	 */
	public static Payments get()
	{
		if (payments == null) {
			payments = new Payments();
			payments.load();
		}

		return payments;
	}

	/**
	 * A missing or unparsable stored document leaves the empty defaults and returns false.
	 */
	private boolean load()
	{
		boolean success = false;

		try {
			String conf = Cocos2dxLocalStorage.getItem("jm_native_payments.json");
			JSONObject dataObj = new JSONObject(conf);
			userPurchases = dataObj.getJSONObject("userPurchases");
			purchasesToGrant = dataObj.getJSONArray("purchasesToGrant");
			success = true;
		}
		catch (Exception e) {
	 		Log.i("JungleTheme", "No data for payments yet.");
		}

		return success;
	}


	/**
	 * Writes both collections under the same storage key that load reads.
	 */
	public boolean save()
	{
		boolean success = false;

		try {
			JSONObject dataObj = new JSONObject();
			dataObj.put("userPurchases", userPurchases);
			dataObj.put("purchasesToGrant", purchasesToGrant);
			Cocos2dxLocalStorage.setItem("jm_native_payments.json", dataObj.toString());
			success = true;
		} catch (Exception e) {
			Crashlytics.logException(e);
		}	

		return success;
	}

	public static void setActivity(Activity act) {
		activity = act;
	}

	/**
	 * Returns 0 when the SKU is unknown or its record cannot be read.
	 */
	public static int getPkgType(String name) {
		int type = 0;
		try {
			JSONObject pkg = PACKAGES.get(name);
			if (pkg != null) {
				type = pkg.getInt(TYPE);
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		return type;
	}

	/**
	 * Returns 0 for an unknown SKU.
	 */
	private static float getNumericPrice(String item) {
		float price = 0;

		try {
			JSONObject pkg = PACKAGES.get(item);
			if (pkg != null) {
				price = (float)pkg.getDouble(PRICE_NUMERIC);
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		return price;
	}


	private static int getQty(String item) {
		int qty = 0;

		try {
			JSONObject pkg = PACKAGES.get(item);
			if (pkg != null) {
				qty = pkg.getInt(QTY);
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		return qty;
	} 
	 
	/**
	 * An unknown SKU makes pkg null, and the resulting exception is caught, so no flow starts. The
	 * flow runs on the UI thread, and purchaseBegin is recorded right after posting it, before the
	 * user finishes.
	 */
	public static void startPurchase(final String sku, String pkgTypeStr, final String curPuzzle) {
        Log.i("JungleTheme", "Attempting to purchase:" + sku);
		Payments.pkgTypeStr = pkgTypeStr;
		Payments.curPuzzle = curPuzzle;

		try {
			JSONObject pkg = PACKAGES.get(sku);
			final int quantityVal = pkg.getInt(QTY);
			final int type = pkg.getInt(TYPE);
			Log.i("JungleTheme", "Attempting to purchase:" + quantityVal + "; " + sku);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The token passed to the flow comes from User for this quantity.
						payments.mHelper.launchPurchaseFlow(activity, sku, BUY_REQ_CODE, payments.mPurchaseFinishedListener, User.getPurchaseToken(quantityVal));
					} catch (Exception e) {
						Crashlytics.logException(e);
					}
				}
			});
			float price = getNumericPrice(sku);
			String currency = Payments.currency;
			Analytics.purchaseBegin(price, currency, sku, "" + type, sku);
		} catch (Exception e) {
			Crashlytics.logException(e);
			Log.d("JungleTheme", "Failure in purchase attempt");
		}
	}

	/**
	 * Pending stored purchases go first: index 0 is granted and the method returns without
	 * querying the store. The store is queried only when the list is empty or that entry fails to
	 * parse.
	 */
	public synchronized void consumeItem() {
		if (!billingSetupOk) {
			Log.i("JungleTheme", "Billing setup not ok when attempting to consume item.");
			return;
		} else {
			Log.i("JungleTheme", "Attempting to consume item:" + Util.getCurrentTimestampMs());
		}
		if (purchasesToGrant.length() > 0) {
			Log.i("JungleTheme", "Attempting pending verification from server");
			curPurchaseIndex = 0;
			try {
				Purchase pendingPurchase = Purchase.getObjFromJson(purchasesToGrant.getString(curPurchaseIndex));
				Log.i("JungleTheme", "Purchase data after parsing:" + pendingPurchase);
				verifyFromServer(pendingPurchase);
				return;
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
		try {
			mHelper.queryInventoryAsync(mReceivedInventoryListener);
		} catch (Exception e) {
			Crashlytics.logException(e);
			Log.d("JungleTheme", "Failed to consume item:" + e.getMessage());
		}
		Log.i("JungleTheme", "Consume item method done:" + Util.getCurrentTimestampMs());
    }

    /**
     * Each call creates its own Timer and, after 2000 ms, runs consumeItem on the UI thread.
     */
    private void attemptConsumeItem() {
		if (purchaseComplete && !purchaseGranted) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						Log.i("JungleTheme", "attempt consume item");
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Payments.this.consumeItem();
							} 
						});
					} catch (Exception e) {
						Crashlytics.logException(e);
					}
				}}, 2000);
		} else {
			Log.d("JungleTheme", "Unable to schedule " + purchaseComplete + "," +  purchaseGranted);
		}
    }

	/**
	 * The grant is made locally by consumeFinish; no network request happens here.
	 */
	private void verifyFromServer(Purchase purchase) {
		consumeFinish(purchase.getSku(), purchase);
	}

	/**
	 * Grants and bookkeeping end with consumeItem, which continues with the next pending entry or
	 * a fresh inventory query. A token already in userPurchases is only tracked, with no second
	 * callback.
	 */
	private synchronized void consumeFinish(String item, Purchase purchase)
	{
		Log.i("JungleTheme", "Purchased and consumed sku:" + item);
		try {
			purchaseGranted = true;
			purchaseComplete = false;
            String token = purchase.getToken();
            Log.i("JungleTheme", "Token for purchase:" + token);
			if (!userPurchases.has(token)) {
				try {
					JSONObject obj = new JSONObject();
					obj.put(NAME, item);
                    obj.put(TOKEN, token);
                    Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
					Log.d("JungleTheme", "native callback for cash grant:" + item + ";" + token);
				} catch (Exception e) {
					Crashlytics.logException(e);
					// A failed callback leaves purchaseGranted false, so the token is not saved
					// and can be granted again later.
					purchaseGranted = false;
				}
				consumeFinishTracking(item, purchase, true);
			} else {
				Log.i("JungleTheme", "Grant already made for purchase token");
				Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(), "error", "granted", curPuzzle, "1", "");
			}
			if (curPurchaseIndex == -1) {
				Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(), "error", "", curPuzzle, "1", "");
				Log.i("JungleTheme", "Something went wrong with the purchase index");
				purchasesToGrant = new JSONArray();
			} else {
				JSONArray newArr = new JSONArray();
				int len = purchasesToGrant.length();
				// With len 3 and index 0, entries 1 and 2 remain; with len 1 the loop is skipped
				// and the list becomes empty.
				if (len > 1) {
					for (int i = 0; i < len; i++) {
						if (i != curPurchaseIndex) {
							newArr.put(purchasesToGrant.get(i));
						}
					}
				}
				purchasesToGrant = newArr;
				curPurchaseIndex = -1;
			}
			// The token is saved only after a successful callback, so save() persists only granted
			// purchases.
			if (purchaseGranted) {
                userPurchases.put(token, true);
				payments.save();
			}
			consumeItem();
		} catch (Exception e) {
			Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(), "error_save", e.toString(), curPuzzle, "1", "");
			Log.i("JungleTheme", "Failure in purchase grant:" + e.toString());
		}
	}

	/**
	 * consumeFinish always passes true, so it records a grant counter with the order ID and SKU.
	 */
	private void consumeFinishTracking(String name, Purchase purchase, boolean nativeCallback) {
		if (nativeCallback) {
			Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(), name, "", curPuzzle, "1", "");
		} else {
			Track.trackCounter("debug", "inventory", "fail", "consume", "", "", curPuzzle, "1", "");
		}
	}
}
