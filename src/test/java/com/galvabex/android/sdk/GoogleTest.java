package com.galvabex.android.sdk;

import static host.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.*;

import android.content.Intent;
import android.widget.Button;
import com.galvabex.android.sdk.model.User;
import com.galvabex.epicknight.AppActivity;
import com.google.android.gms.games.Games;
import host.NativeLayer;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
	ActivityController<AppActivity> c;
	String accounts;

	@Before
	public void setUp() { c = boot(); accounts = System.getProperty("stubs.accounts"); }

	@After
	public void tearDown() {
		c.pause().stop().destroy();
		System.setProperty("stubs.accounts", accounts);
	}

	void run(String... lines) throws Exception {
		for (String l : lines) { step(l); settle(); }
	}

	// points stubs.accounts at a copy of the accounts file without the Google account
	void noGoogle() throws Exception {
		JSONObject o = new JSONObject(Files.readString(new File(accounts).toPath()));
		o.remove("google");
		File t = File.createTempFile("accounts", ".json");
		t.deleteOnExit();
		Files.writeString(t.toPath(), o.toString());
		System.setProperty("stubs.accounts", t.getPath());
	}

	void started(String action, int code) {
		IntentForResult r = shadowOf(c.get()).getNextStartedActivityForResult();
		assertEquals(action, r.intent.getAction());
		assertEquals(code, r.requestCode);
	}

	// Google sign-in; the saved account signs in through Google again without the panel
	@Test
	public void signIn() throws Exception {
		run("auth_authcenter", "tap com_galvabex_signin_with_google");
		String auth = "native sendAuth 200001 " + User.current.getPpid() + " 4";
		assertEquals(List.of(auth), NativeLayer.calls);
		NativeLayer.calls.clear();
		AppActivity.firefly.resetAllowRequest();
		run("auth_authcenter");
		assertNull(find("com_galvabex_signin_with_google"));
		assertEquals(List.of(auth), NativeLayer.calls);
	}

	// no Google account -> sign-in screen (request 0); cancelled -> "Cancel Auth!"
	@Test
	public void noAccount() throws Exception {
		noGoogle();
		run("auth_authcenter", "tap com_galvabex_signin_with_google");
		started("com.google.android.gms.SIGN_IN", 0);
		run("result 0 0");
		assertEquals("Cancel Auth!", getTextOfLatestToast());
		assertTrue(NativeLayer.calls.isEmpty());
	}

	// link Google from a guest account -> row "Linked" and disabled
	@Test
	public void link() throws Exception {
		run("auth_authcenter", "tap com_galvabex_signin_with_guest", "auth_manage_account", "tap com_galvabex_link_google");
		Button b = (Button) find("com_galvabex_link_google");
		assertEquals("Linked", b.getText().toString());
		assertFalse(b.isEnabled());
	}

	// games screens start when connected; unlock and increment (by numberOfSteps) reach the games client
	@Test
	public void games() throws Exception {
		FireflyService f = AppActivity.firefly;
		f.doShowAchievements();
		started("com.google.android.gms.games.VIEW_ACHIEVEMENTS", 5001);
		f.doShowLeaderboards();
		started("com.google.android.gms.games.VIEW_LEADERBOARDS", 5001);
		String id = "a" + System.nanoTime();
		f.achievementIncrement(id, 3, "x");
		f.achievementIncrement(id, 2, "x");
		assertEquals(5, Games.Achievements.steps(id));
		f.achievementUnlock(id, "x");
		assertEquals(-1, Games.Achievements.steps(id));
		assertEquals(0, shownToastCount());
	}

	// failed games connection at start -> resolution (9001), cancelled -> Play Games off;
	// signed out -> fallback toast; show when not connected -> connect first, then the pending screen;
	// reconnect required on the games screen -> Play Games off, no screen started
	@Test
	public void gamesNotConnected() throws Exception {
		noGoogle();
		c.pause().stop().destroy();
		c = boot();
		started("com.google.android.gms.SIGN_IN", 9001);
		run("result 9001 0");
		assertFalse(FireflyPreferences.single(c.get()).isGooglePlayGameEnabled());
		String id = "u" + System.nanoTime();
		AppActivity.firefly.achievementUnlock(id, "Unlocked offline");
		AppActivity.firefly.achievementIncrement(id, 1, "Stepped offline");
		assertEquals("Stepped offline", getTextOfLatestToast());
		assertEquals(2, shownToastCount());
		assertEquals(0, Games.Achievements.steps(id));
		System.setProperty("stubs.accounts", accounts);
		AppActivity.firefly.doShowAchievements();
		settle();
		started("com.google.android.gms.games.VIEW_ACHIEVEMENTS", 5001);
		assertTrue(FireflyPreferences.single(c.get()).isGooglePlayGameEnabled());
		run("result 5001 10001");
		AppActivity.firefly.doShowAchievements();
		AppActivity.firefly.doShowLeaderboards();
		settle();
		assertFalse(FireflyPreferences.single(c.get()).isGooglePlayGameEnabled());
		assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
	}
}
