// Stand-in for the Play Store app's billing service on this device (API 3, "inapp"): purchases answer unpaid unless a test says otherwise.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import com.android.vending.billing.IInAppBillingService;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class PlayStore extends IInAppBillingService.Stub {
	public static PlayStore current;
	static int seq;
	final Map<String, String[]> owned = new LinkedHashMap<>(); // sku -> {data, signature, token}
	String pendingSku, pendingPayload;
	boolean nextPaid;

	/** Makes a fresh store and binds it as the device's billing service. */
	public static PlayStore bind() {
		current = new PlayStore();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), current);
		return current;
	}

	/** The next purchase screen answers paid (only tests call this). */
	public static void setNextPurchasePaid() { current.nextPaid = true; }

	/** Leaves an owned, unconsumed item. */
	public static void own(String sku, String payload) { current.buy(sku, payload); }

	/** What the purchase screen answers for the pending purchase. */
	public static Instrumentation.ActivityResult answer() {
		PlayStore s = current;
		// The Play Store's purchase screen waits for the user; this one cancels unless
		// setNextPurchasePaid came first, and that flag covers one purchase only.
		if (!s.nextPaid || s.pendingSku == null) {
			s.pendingSku = null;
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
		}
		s.nextPaid = false;
		String[] p = s.buy(s.pendingSku, s.pendingPayload);
		s.pendingSku = null;
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", p[0]).putExtra("INAPP_DATA_SIGNATURE", p[1]);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	String[] buy(String sku, String payload) {
		try {
			int n = ++seq;
			String data = new JSONObject().put("orderId", "GPA." + n).put("packageName", RuntimeEnvironment.getApplication().getPackageName())
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", payload).put("purchaseToken", "token." + n).toString();
			// The Play Store signs purchase data with the app's RSA key; this is only a Base64
			// SHA-256 digest of the data, which no public-key check accepts.
			String sig = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")));
			String[] p = {data, sig, "token." + n};
			owned.put(sku, p);
			return p;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		if (owned.containsKey(sku)) {
			b.putInt("RESPONSE_CODE", 7);
			return b;
		}
		pendingSku = sku;
		pendingPayload = developerPayload;
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
				new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Type and continuation token are ignored: every owned item comes back in one page.
		ArrayList<String> skus = new ArrayList<>(owned.keySet()), data = new ArrayList<>(), sigs = new ArrayList<>();
		for (String[] p : owned.values()) {
			data.add(p[0]);
			sigs.add(p[1]);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.values().removeIf(p -> p[2].equals(purchaseToken)) ? 0 : 8;
	}
}
