/*
 * Drives Play Store in-app purchases of "inapp" items through the bound billing service.
 * startSetup must run first: it binds the service and stores it in mService only when API 3 is
 * supported. Each async operation then checks mService through begin, which also refuses to start
 * while mAsync is set. Query and consume work on new threads, while a purchase spans
 * launchPurchaseFlow and handleActivityResult, which share mRequestCode, mItemType and
 * mPurchaseListener. end clears mAsync and calls the listener on the main looper, and dispose
 * unbinds every connection and resets the state.
 */
package com.galvabex.android.sdk.iabutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

// Play Store in-app billing (API 3, "inapp" items) over the bound IInAppBillingService.
// Listeners are always called later on the main looper. Negative responses are the helper's own:
// -1001 exception, -1002 bad answer, -1005 user canceled, -1008 not set up, -1009 another async operation running.
public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	static final String TAG = "IabHelper";
	static final int API = 3;

	final Context mContext;
	/**
	 * Every listener is posted through this handler, so callbacks run on the main thread even when
	 * the work ran on a worker thread.
	 */
	final Handler mMain = new Handler(Looper.getMainLooper());
	/**
	 * Every successful bind is kept so dispose can unbind it. Calling startSetup again before the
	 * first bind connects adds another connection.
	 */
	final List<ServiceConnection> mConnections = new ArrayList<ServiceConnection>();
	/**
	 * Volatile because the query thread and consume read it off the main thread while setup and
	 * disconnects change it.
	 */
	volatile IInAppBillingService mService; // set once the service is bound and supports API 3
	boolean mDebug;
	boolean mAsync; // an async operation is running (main thread only)
	/**
	 * Set only once a buy intent has started, and read by handleActivityResult to match the
	 * purchase screen's answer to this flow.
	 */
	int mRequestCode;
	String mItemType;
	OnIabPurchaseFinishedListener mPurchaseListener;

	// No signature verification is made, so the public key is not kept.
	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	void debug(String msg) {
		if (mDebug) {
			Log.d(TAG, msg);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Already set up: success is reported again without rebinding, and it is still posted so
		// the listener runs later, as on every other path.
		if (mService != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
				}
			});
			return;
		}
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					// A null interface is treated like response 3, billing unavailable.
					int code = service == null ? 3 : service.isBillingSupported(API, mContext.getPackageName(), "inapp");
					result = new IabResult(code, code == 0 ? "Setup successful." : "Billing unavailable (API 3, inapp).");
					// mService stays null unless billing is supported, so every later begin
					// returns -1008 in that case.
					if (code == 0) {
						mService = service;
					}
				} catch (Exception e) {
					result = new IabResult(-1001, "Error checking billing support: " + e);
				}
				debug("setup: " + result);
				final IabResult r = result;
				post(new Runnable() {
					@Override
					public void run() {
						listener.onIabSetupFinished(r);
					}
				});
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later operations get -1008 until setup runs again. The connection stays in
				// mConnections for dispose.
				mService = null;
			}
		};
		// The explicit package makes the bind go to the Play Store app's service.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		boolean bound;
		try {
			// bindService can throw SecurityException; that is handled like a failed bind.
			bound = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (bound) {
			mConnections.add(connection);
		} else {
			// Nothing was bound, so nothing is added to mConnections and response 3 is reported.
			post(new Runnable() {
				@Override
				public void run() {
					listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable."));
				}
			});
		}
	}

	// Starts an async operation: null, or why it can't start.
	IabResult begin(String operation) {
		// The setup check comes first, so a helper that is not set up reports -1008 even while
		// busy. Only a null return sets mAsync, which end or flagEndAsync must clear later.
		if (mService == null) {
			return new IabResult(-1008, "IAB helper is not set up: can't " + operation + ".");
		}
		// For example, a second queryInventoryAsync made before the first one's end has run gets
		// -1009.
		if (mAsync) {
			return new IabResult(-1009, "Can't " + operation + ": another async operation is in progress.");
		}
		mAsync = true;
		return null;
	}

	/**
	 * After a purchase flow launches, mAsync stays set until handleActivityResult handles its
	 * answer. If that never happens, only this or dispose lets later operations start.
	 */
	public void flagEndAsync() {
		mAsync = false;
	}

	void post(Runnable callback) {
		mMain.post(callback);
	}

	// Ends the async operation and calls back, on the main looper.
	void end(Runnable callback) {
		post(new Runnable() {
			@Override
			public void run() {
				// mAsync is cleared before the listener runs, so a listener can start the next
				// operation from its callback.
				mAsync = false;
				callback.run();
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// A refused start never set mAsync, so its callback is posted directly and does not go
		// through end.
		IabResult refused = begin("query inventory");
		if (refused != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onQueryInventoryFinished(refused, new Inventory());
				}
			});
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
				} catch (Exception e) {
					result = new IabResult(-1001, "Error querying owned items: " + e);
				}
				final IabResult r = result;
				// On failure, items found on earlier pages are discarded and an empty Inventory is
				// passed instead.
				final Inventory i = result.isSuccess() ? inv : new Inventory();
				end(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(r, i);
					}
				});
			}
		}).start();
	}

	IabResult queryPurchases(Inventory inv) throws Exception {
		String token = null;
		// Results come in pages. The first request uses a null token, and each answer's
		// continuation token asks for the next page until it is empty or missing.
		do {
			Bundle owned = mService.getPurchases(API, mContext.getPackageName(), "inapp", token);
			int code = responseCode(owned);
			// A non-zero Play Store code is returned as is, and the items already added stay in
			// inv.
			if (code != 0) {
				return new IabResult(code, "Error querying owned items.");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (data == null || signatures == null) {
				return new IabResult(-1002, "Bad answer to the owned items query.");
			}
			// If the signature list is shorter than the data list, get throws, and
			// queryInventoryAsync reports that as -1001.
			for (int i = 0; i < data.size(); i++) {
				inv.addPurchase(new Purchase("inapp", data.get(i), signatures.get(i)));
			}
			token = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(token));
		return new IabResult(0, "Inventory refresh successful.");
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		IabResult refused = begin("launch the purchase flow");
		if (refused != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onIabPurchaseFinished(refused, null);
				}
			});
			return;
		}
		IabResult result;
		try {
			Bundle buy = mService.getBuyIntent(API, mContext.getPackageName(), sku, itemType, developerPayload);
			int code = responseCode(buy);
			// On success the listener is stored and mAsync is left set: the flow finishes in
			// handleActivityResult, not here.
			if (code == 0) {
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mItemType = itemType;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(code, "Unable to buy item " + sku + ".");
		} catch (Exception e) {
			// The fields may already be set if startIntentSenderForResult threw, so the listener
			// is cleared to keep a later activity result from being matched to this failed flow.
			mPurchaseListener = null;
			result = new IabResult(-1001, "Failed to start the purchase of " + sku + ": " + e);
		}
		final IabResult r = result;
		// Every failed launch ends here, which clears mAsync before the listener hears of it.
		end(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(r, null);
			}
		});
	}

	// The purchase screen's answer; false when it is not for the pending purchase flow.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false so the caller can route the result elsewhere. With no pending listener,
		// any request code is ignored.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		final OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Clearing the listener first means a second result with the same request code returns
		// false.
		mPurchaseListener = null;
		Purchase purchase = null;
		IabResult result;
		// Cancellation is checked first, so a canceled screen is reported as -1005 even if it
		// returned data.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(-1005, "User canceled.");
		} else if (data == null) {
			result = new IabResult(-1002, "No data in the purchase result.");
		} else if (responseCode(data.getExtras()) != 0) {
			result = new IabResult(responseCode(data.getExtras()), "Problem purchasing item.");
		} else {
			try {
				// The item type is the one stored at launch, since the result intent does not
				// carry it.
				purchase = new Purchase(mItemType, data.getStringExtra("INAPP_PURCHASE_DATA"),
						data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new IabResult(0, "Purchase successful.");
			} catch (Exception e) {
				result = new IabResult(-1002, "Bad purchase data: " + e);
			}
		}
		debug("purchase: " + result);
		final Purchase p = purchase;
		final IabResult r = result;
		// end clears the mAsync that launchPurchaseFlow left set.
		end(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(r, p);
			}
		});
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		IabResult refused = begin("consume");
		if (refused != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onConsumeFinished(purchase, refused);
				}
			});
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The synchronous consume does the work. It neither checks nor sets mAsync itself.
				IabResult result = consume(purchase);
				end(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	// Synchronous consume: call it off the main thread only.
	public IabResult consume(Purchase purchase) {
		// The field is copied once, so a disconnect or dispose that clears it between the check
		// and the call cannot cause a null dereference.
		IInAppBillingService service = mService;
		if (service == null) {
			return new IabResult(-1008, "IAB helper is not set up: can't consume.");
		}
		// An empty token is refused with -1002 before the service is called.
		if (TextUtils.isEmpty(purchase.getToken())) {
			return new IabResult(-1002, "No purchase token for " + purchase.getSku() + ".");
		}
		IabResult result;
		try {
			int code = service.consumePurchase(API, mContext.getPackageName(), purchase.getToken());
			result = new IabResult(code, (code == 0 ? "Consumed " : "Error consuming ") + purchase.getSku() + ".");
		} catch (Exception e) {
			result = new IabResult(-1001, "Error consuming " + purchase.getSku() + ": " + e);
		}
		debug("consume: " + result);
		return result;
	}

	public void dispose() {
		// Each unbind failure is only logged, so the remaining connections are still released.
		for (ServiceConnection connection : mConnections) {
			try {
				mContext.unbindService(connection);
			} catch (Exception e) {
				Log.w(TAG, "unbind failed: " + e);
			}
		}
		mConnections.clear();
		// Resetting these fields makes later operations report -1008 until startSetup runs again.
		mService = null;
		mPurchaseListener = null;
		mAsync = false;
	}

	static int responseCode(Bundle bundle) {
		// A null bundle, a missing key or a non-Number value gives 0, which means success. Any
		// Number type works; for example, a Long 7 gives 7.
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		return code instanceof Number ? ((Number) code).intValue() : 0;
	}
}
