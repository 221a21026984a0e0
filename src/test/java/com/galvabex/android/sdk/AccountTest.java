/*
 * Robolectric tests of the account flows: guest sign-in, silent re-sign-in of the saved account, a
 * failed sign-in, the manage-account dialog and sign-out. Each test boots a fresh AppActivity and
 * drives it with scripted commands. It then checks the native call log, views, toasts, dialogs and
 * analytics log lines. Each second auth_authcenter within one activity follows resetAllowRequest.
 */
package com.galvabex.android.sdk;

import static com.galvabex.epicknight.AppActivity.firefly;
import static host.Launcher.*;
import static java.time.Duration.ofMillis;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.ProgressDialog;
import android.widget.TextView;
import com.galvabex.android.sdk.internal.Config;
import com.galvabex.android.sdk.model.User;
import com.galvabex.epicknight.AppActivity;
import host.Backend;
import host.NativeLayer;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	static final String GUEST = "com_galvabex_signin_with_guest";
	ActivityController<AppActivity> c;

	@Before
	public void up() { c = boot(); }

	@After
	public void down() { c.pause().stop().destroy(); }

	/**
	 * Reads User.current at call time, so it must be called after sign-in to carry the new ppid;
	 * every guest sign-in here ends in 2.
	 */
	String authLine() { return "native sendAuth " + FireflyPreferences.single(c.get()).optString(Config.UDID) + " " + User.current.getPpid() + " 2"; }

	/**
	 * Runs step and then settle, so assertions see the command's pending work finished.
	 */
	void run(String line) throws Exception {
		step(line);
		settle();
	}

	String signIn() throws Exception {
		run("auth_authcenter");
		run("tap " + GUEST);
		return authLine();
	}

	static String text(String id) { return ((TextView) find(id)).getText().toString(); }

	// logo + login panel, guest tap signs in, panel gone, new user tracked
	@Test
	public void guestSignIn() throws Exception {
		run("auth_authcenter");
		assertTrue(firefly.fireflyLogo.isShown());
		// The guest, facebook and google sign-in buttons are all present in the panel.
		for (String b : new String[] {"guest", "facebook", "google"}) assertNotNull(find("com_galvabex_signin_with_" + b));
		run("tap " + GUEST);
		assertEquals(List.of(authLine()), NativeLayer.calls);
		assertFalse(firefly.fireflyLogo.isShown());
		// find gives null once the panel is removed.
		assertNull(find(GUEST));
		assertTrue(ShadowLog.getLogsForTag("AnalyticsManager").stream().anyMatch(l -> l.msg.equals("track GALVABEX_AccountCreation")));
	}

	// the saved account signs in again by its type, same ppid, no panel, also after a restart
	@Test
	public void savedAccountSignsInAgain() throws Exception {
		String auth = signIn();
		firefly.resetAllowRequest();
		run("auth_authcenter");
		assertNull(find(GUEST));
		// Rebuilding the activity checks that the account survives a restart; c is reassigned, so
		// down tears down the new one.
		c.pause().stop().destroy();
		c = Robolectric.buildActivity(AppActivity.class).setup();
		settle();
		c.get().auth_authcenter();
		settle();
		assertNull(firefly.loginEntryView);
		// The same sendAuth arrives for the first sign-in, the silent repeat and the restart, so
		// the UDID and ppid never changed.
		assertEquals(List.of(auth, auth, auth), NativeLayer.calls);
	}

	// backend down -> toast, guest button enabled again, nothing sent; the panel can be asked for again
	@Test
	public void failedSignIn() throws Exception {
		// The fake backend stops answering, so the guest tap fails.
		Backend.setAnswering(false);
		signIn();
		assertEquals("Failure Auth!", ShadowToast.getTextOfLatestToast());
		assertTrue(find(GUEST).isEnabled());
		// A failed sign-in sends nothing to native code.
		assertTrue(NativeLayer.calls.isEmpty());
		firefly.resetAllowRequest();
		run("auth_authcenter");
		assertTrue(firefly.fireflyLogo.isShown());
		assertNotNull(find(GUEST));
	}

	// account dialog with guest status and unlinked rows; close image and back key dismiss it
	@Test
	public void manageAccount() throws Exception {
		signIn();
		run("auth_manage_account");
		assertEquals("Currently logged in as guest", text("com_galvabex_title_text"));
		assertEquals("Link", text("com_galvabex_link_facebook"));
		assertEquals("Link", text("com_galvabex_link_google"));
		run("tap com_galvabex_image_close");
		assertNull(showingDialog());
		run("auth_manage_account");
		assertNotNull(showingDialog());
		run("back");
		assertNull(showingDialog());
	}

	// progress, sendLogout after 2 s, then the login panel again
	@Test
	public void signOut() throws Exception {
		String auth = signIn();
		// Uses step without settle, so the 2 s logout delay can be advanced by hand.
		step("auth_deauth");
		assertEquals("Logging out...", shadowOf((ProgressDialog) showingDialog()).getMessage().toString());
		// At 1990 ms sendLogout has not gone out; 10 ms more reaches 2000 ms, it is sent and the
		// progress dialog closes.
		shadowMainLooper().idleFor(ofMillis(1990));
		assertEquals(List.of(auth), NativeLayer.calls);
		shadowMainLooper().idleFor(ofMillis(10));
		assertEquals(List.of(auth, "native sendLogout"), NativeLayer.calls);
		assertNull(showingDialog());
		firefly.resetAllowRequest();
		run("auth_authcenter");
		assertNotNull(find(GUEST));
	}
}
