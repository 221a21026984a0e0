/*
 * Drives the app's Google Play in-app billing flow end to end under Robolectric with the host
 * Launcher's text commands, the PlayStore and Backend stubs, and the recorded NativeLayer calls.
 * Each test boots a fresh AppActivity, usually signs in as guest, and issues bill_googleiab. pay()
 * answers the purchase screen opened with request 188. The test then checks the sendBill reports,
 * the latest toast and the store's owned list. Every command is followed by settle(), so
 * main-looper and background work finish before anything is asserted.
 */
package com.galvabex.android.sdk;

import static host.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import com.galvabex.android.sdk.iabutil.Purchase;
import com.galvabex.android.sdk.internal.Config;
import com.galvabex.android.sdk.model.Billing;
import com.galvabex.android.sdk.model.User;
import com.galvabex.epicknight.AppActivity;
import host.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
	ActivityController<AppActivity> c;
	FireflyService f;

	/**
	 * boot() resets the backend, the Play Store binding and the recorded native calls, so no test
	 * sees another's orders or purchases.
	 */
	@Before public void up() { c = boot(); f = AppActivity.firefly; }
	@After public void down() { c.pause().stop().destroy(); settle(); }

	void run(String line) throws Exception { step(line); settle(); }
	void signIn() throws Exception { run("auth_authcenter"); run("tap com_galvabex_signin_with_guest"); }
	/**
	 * The four words after the command become the four String arguments of a bill_googleiab method
	 * found by reflection: server s1, role role1, product gem_100 and extra data extra1.
	 */
	void buy() throws Exception { f.resetAllowBilling(); run("bill_googleiab s1 role1 gem_100 extra1"); }
	/**
	 * Request code of the last IntentSender the activity started; this throws NullPointerException
	 * if none was started.
	 */
	int screen() { return shadowOf(c.get()).getLastIntentSenderRequest().requestCode; }
	/**
	 * Builds a developerPayload in the field order the app writes: server, ppid, role, product,
	 * currency, extra. The fields are joined by the same separator character.
	 */
	static String payload(String... p) { return String.join("\u2507", p); }
	/**
	 * Owned in-app purchases from the stub store (version 3, type inapp), as purchase-data JSON
	 * strings.
	 */
	static List<String> owned() { return PlayStore.current.getPurchases(3, null, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST"); }

	/**
	 * Marks the next purchase as paid and takes the store's answer. It delivers that answer as
	 * request 188, the code screen() expects, then settles so the commit, consume and status poll
	 * all complete.
	 */
	ActivityResult pay() {
		PlayStore.setNextPurchasePaid();
		ActivityResult r = PlayStore.answer();
		c.get().onActivityResult(188, r.getResultCode(), r.getResultData());
		settle();
		return r;
	}

	static List<JSONObject> bills() throws Exception {
		List<JSONObject> l = new ArrayList<>();
		// The 16 characters cut off are exactly the "native sendBill " prefix, and list order
		// follows call order.
		for (String s : NativeLayer.calls) if (s.startsWith("native sendBill ")) l.add(new JSONObject(s.substring(16)));
		return l;
	}

	// paid purchase committed with the payload, reported, consumed, polled to status 5
	@Test public void buyOnGooglePlay() throws Exception {
		signIn();
		buy();
		assertEquals(188, screen());
		JSONObject data = new JSONObject(pay().getResultData().getStringExtra("INAPP_PURCHASE_DATA"));
		assertEquals(payload("s1", User.current.getPpid(), "role1", "gem_100", "USD", "extra1"), data.getString("developerPayload"));
		List<JSONObject> b = bills();
		// The first report comes from the commit, with status 1 and Google's order id. The second
		// is the status poll for the same order, which the Backend answers with 5 once it is paid.
		assertEquals(2, b.size());
		JSONObject p = b.get(0), d = b.get(1);
		assertEquals("s1 gem_100 extra1 1 " + data.getString("orderId"), String.join(" ", p.getString("serverId"), p.getString("productId"),
				p.getString("extraData"), p.getString("status"), p.getString("iabOrderId")));
		assertEquals(p.getString("orderId") + " 5", d.getString("orderId") + " " + d.getInt("status"));
		assertEquals("Success: Complete Billing!", getTextOfLatestToast());
		// Consumed: nothing is left owned after a successful purchase.
		assertTrue(owned().isEmpty());
	}

	// a bill before sign-in is kept and runs after it; cancel vs failure; no sendBill
	@Test public void pendingBillCancelAndFailure() throws Exception {
		// Sent before sign-in, so the bill is parked in mPendingBill and no purchase screen opens.
		run("bill_googleiab s1 role1 gem_100 extra1");
		assertNotNull(f.mPendingBill);
		assertNull(shadowOf(c.get()).getLastIntentSenderRequest());
		signIn();
		assertEquals(188, screen());
		// Result code 0 is RESULT_CANCELED, which gives the cancel toast.
		run("result 188 0");
		assertEquals("Cancel Billing!", getTextOfLatestToast());
		buy();
		// RESULT_OK with no data intent counts as a failure, not a cancel.
		c.get().onActivityResult(188, Activity.RESULT_OK, null);
		settle();
		assertEquals("Failure Billing!", getTextOfLatestToast());
		assertTrue(bills().isEmpty());
	}

	// an owned item of the product is committed and consumed, then bought
	@Test public void ownedItemCommittedFirst() throws Exception {
		signIn();
		// An unconsumed gem_100 purchase made earlier, with extra data x0, belongs to this same
		// player.
		PlayStore.own("gem_100", payload("s0", User.current.getPpid(), "role0", "gem_100", "USD", "x0"));
		buy();
		// The old purchase is reported first and consumed before the new purchase screen opens.
		assertEquals("x0", bills().get(0).getString("extraData"));
		assertTrue(owned().isEmpty());
		assertEquals(188, screen());
		pay();
		assertEquals("extra1", bills().get(bills().size() - 1).getString("extraData"));
	}

	// purchases left from before are committed and consumed after sign-in
	@Test public void ownedPurchasesAfterSignIn() throws Exception {
		// The purchase is owned before anyone signs in, so sign-in alone must commit and consume
		// it.
		PlayStore.own("gem_500", payload("s0", "P0", "role0", "gem_500", "USD", "x0"));
		signIn();
		assertEquals("gem_500", bills().get(0).getString("productId"));
		assertTrue(owned().isEmpty() && f.mConsumeErrorList.isEmpty());
	}

	// failed commit stays in mConsumeErrorList; a second commit gets -505 and is consumed; query/consume report
	@Test public void commitFailureDuplicateAndReports() throws Exception {
		signIn();
		PlayStore.own("gem_500", payload("s0", "P0", "role0", "gem_500", "USD", "x0"));
		// With answering off, the Backend replies 503 with no body, so the commit fails and the
		// purchase stays in the store.
		Backend.setAnswering(false);
		f.ConsumeGoogleIABOwnedPurchases();
		settle();
		Backend.setAnswering(true);
		assertEquals(1, f.mConsumeErrorList.size());
		assertEquals(1, owned().size());
		assertEquals("Failure Billing!", getTextOfLatestToast());
		Purchase p = f.mConsumeErrorList.get(0);
		// This runs on its own thread and is joined before settle(), so this commit has finished
		// before the retry below.
		Thread t = new Thread(() -> f.CommitGoogleIAB(FireflyService.mConfig.optString(Config.BILL_BASE_URI), p));
		t.start();
		t.join();
		settle();
		// Clears the recorded calls so bills() sees only the retry's reports.
		NativeLayer.calls.clear();
		f.ConsumeGoogleIABOwnedPurchases();
		settle();
		// The Backend already holds this Google order id, so it answers -505. The purchase is
		// still consumed and dropped from the error list.
		assertEquals("-505", bills().get(0).getString("errorCode"));
		assertTrue(owned().isEmpty() && f.mConsumeErrorList.isEmpty());
		List<String> rs = new ArrayList<>();
		f.setCallback(c.get(), f.new Callback() {
			@Override public void onBillingFinished(Result r, Billing b) { rs.add(r.isSuccess() + " " + b); }
		});
		PlayStore.own("gem_100", "");
		f.QueryGoogleIABOwnedPurchases();
		settle();
		Purchase q = new Purchase("inapp", owned().get(0), "");
		f.ConsumeGoogleIABOwnedPurchase(q);
		settle();
		f.ConsumeGoogleIABOwnedPurchase(q);
		settle();
		// The query reports success, and the first consume of q succeeds. The second consume of
		// the same purchase fails.
		assertEquals("[true null, true null, false null]", rs.toString());
		assertTrue(owned().isEmpty());
	}
}
