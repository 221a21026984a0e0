/*
 * Robolectric tests of ordering through FireflyService, each after a guest sign-in done in up.
 * They cover a BillCenter order reported when opened and again when paid, billType chosen from
 * JSON, an unknown product, and the operator override from a debug file. The callback set in up
 * records each onBillingFinished in rs as the success flag plus the Billing JSON.
 */
package com.galvabex.android.sdk;

import static host.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.galvabex.android.sdk.android.AndroidHelper;
import com.galvabex.android.sdk.internal.BillType;
import com.galvabex.android.sdk.model.Billing;
import com.galvabex.epicknight.AppActivity;
import host.Backend;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillCenterTest {
	ActivityController<AppActivity> c;
	FireflyService f;
	final List<String> rs = new ArrayList<>();

	@Before public void up() throws Exception {
		c = boot();
		f = AppActivity.firefly;
		step("auth_authcenter");
		settle();
		step("tap com_galvabex_signin_with_guest");
		settle();
		f.setCallback(c.get(), f.new Callback() {
			@Override public void onBillingFinished(Result r, Billing b) { rs.add(r.isSuccess() + " " + b); }
		});
	}

	@After public void down() { c.pause().stop().destroy(); settle(); }

	/**
	 * Appends the caller's suffix to fixed fields, e.g. ",billType:SMS" adds a billType key. It
	 * resets the billing flag first, as every further order here does.
	 */
	void bill(String json) throws Exception {
		f.resetAllowBilling();
		f.doBilling(new JSONObject("{serverId:s1,gameRoleId:role1,productId:gem_100,extraData:extra1" + json + "}"));
		settle();
	}

	// order opened and reported, tracked, then polled to status 5 once paid
	@Test public void billCenter() throws Exception {
		f.doBilling("s1", "role1", "gem_100", "extra1", BillType.BillCenter);
		// The order reaches the backend asynchronously; this waits up to 500 × 10 ms = 5 s for its
		// id.
		for (int i = 0; i < 500 && Backend.lastOrderId() == null; i++) Thread.sleep(10);
		String id = Backend.lastOrderId();
		Backend.markPaid(id);
		settle();
		// Shared prefix of both expected callbacks; they differ only in status, 0 when opened and
		// 5 after markPaid.
		String b = "{\"serverId\":\"s1\",\"gameRoleId\":\"role1\",\"productId\":\"gem_100\",\"extraData\":\"extra1\",\"billType\":\"BillCenter\",\"payMoney\":\"0.99\",\"orderId\":\"" + id + "\",\"status\":";
		assertEquals(Arrays.asList("true " + b + "0}", "true " + b + "5}"), rs);
		String log = ShadowLog.getLogsForTag("AnalyticsManager").toString();
		assertTrue(log.contains("track GALVABEX_PlaceOrder") && log.contains("track GALVABEX_Purchase 0.99"));
	}

	// billType absent -> BillCenter (unpaid: the poll sends nothing more), GoogleIAB -> Play Store, SMS -> nothing; unknown product fails
	@Test public void billTypesPollAndUnknownProduct() throws Exception {
		bill("");
		assertEquals(1, rs.size());
		assertTrue(rs.get(0).contains("\"billType\":\"BillCenter\"") && rs.get(0).endsWith("\"status\":0}"));
		String id = Backend.lastOrderId();
		// SMS gives neither a callback nor a backend order: rs keeps one entry and the last order
		// id is unchanged.
		bill(",billType:SMS");
		assertEquals(1, rs.size());
		assertEquals(id, Backend.lastOrderId());
		bill(",billType:GoogleIAB");
		// GoogleIAB starts the Play Store flow, seen as an intent-sender request with request code
		// 188.
		assertEquals(188, shadowOf(c.get()).getLastIntentSenderRequest().requestCode);
		f.resetAllowBilling();
		f.doBilling("s1", "role1", "gem_999", "extra1", BillType.BillCenter);
		settle();
		// An unknown product fails with a null Billing, recorded as "false null".
		assertEquals("false null", rs.get(1));
	}

	// the debug file's SimOperator overrides the operator sent as plmn; "-1" when there is none
	@Test public void debugSimOperator() throws Exception {
		assertEquals("-1", f.getMyOperator());
		File d = new File(AndroidHelper.getExtraSDRoot() + "/galvabex/debug");
		d.getParentFile().mkdirs();
		Files.write(d.toPath(), "{\"SimOperator\":\"46001\"}".getBytes());
		assertEquals("46001", f.getMyOperator());
		// Deleted so no later test finds the debug file.
		d.delete();
	}
}
