package com.galvabex.android.sdk;

import static host.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.*;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import com.galvabex.android.sdk.internal.Config;
import com.galvabex.android.sdk.internal.RequestType;
import com.galvabex.android.sdk.model.User;
import com.galvabex.epicknight.AppActivity;
import host.NativeLayer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	ActivityController<AppActivity> c;
	FireflyService f;
	final List<String> got = new ArrayList<>();

	@Before
	public void setUp() { c = boot(); f = AppActivity.firefly; }

	@After
	public void tearDown() { c.pause().stop().destroy(); }

	void run(String... lines) throws Exception {
		for (String l : lines) { step(l); settle(); }
	}

	String auth() { return "native sendAuth 100001 " + User.current.getPpid() + " 3"; }

	void record() {
		f.setCallback(c.get(), f.new Callback() {
			public void onShareFinished(Result r, String s) { got.add(r.isSuccess() + " " + s); }
			public void onRequestFinished(Result r, RequestType t, String s) { got.add(t + " " + s); }
		});
	}

	// Facebook sign-in; the saved account signs in through Facebook again without the panel
	@Test
	public void signIn() throws Exception {
		run("auth_authcenter", "tap com_galvabex_signin_with_facebook");
		String first = auth();
		assertEquals(List.of(first), NativeLayer.calls);
		NativeLayer.calls.clear();
		f.resetAllowRequest();
		run("auth_authcenter");
		assertNull(find("com_galvabex_signin_with_facebook"));
		assertEquals(List.of(first), NativeLayer.calls);
	}

	// link Facebook from a guest account; one bound to another ppid -> the backend's message as a toast
	@Test
	public void link() throws Exception {
		run("auth_authcenter", "tap com_galvabex_signin_with_guest", "auth_manage_account", "tap com_galvabex_link_facebook");
		Button b = (Button) find("com_galvabex_link_facebook");
		assertEquals("Linked", b.getText().toString());
		assertFalse(b.isEnabled());
		run("tap com_galvabex_deauth");
		f.resetAllowRequest();
		run("auth_authcenter", "tap com_galvabex_signin_with_google", "auth_manage_account", "tap com_galvabex_link_facebook");
		assertEquals("This account is already linked to another player.", getTextOfLatestToast());
		assertTrue(find("com_galvabex_link_facebook").isEnabled());
	}

	// nothing when disabled in config; share falls back to the API way, picture gets the CDN path; "api" way posts to /me/feed
	@Test
	public void share() throws Exception {
		FireflyPreferences p = FireflyPreferences.single(c.get());
		p.put(Config.FACEBOOK_SHARE_ENABLED, false);
		p.commit();
		run("share_to_facebook_timeline dialog hi Name Caption Desc pic.png");
		assertEquals(0, shownToastCount());
		p.put(Config.FACEBOOK_SHARE_ENABLED, true);
		p.commit();
		run("share_to_facebook_timeline dialog hi Name Caption Desc pic.png");
		assertEquals("Share Success!", getTextOfLatestToast());
		assertEquals(p.getAppCDNPath() + "pic.png", f.pendingBundle.getString("picture"));
		record();
		run("share_to_facebook_timeline api hi Name Caption Desc pic.png");
		assertTrue(got.toString(), got.size() == 1 && got.get(0).matches("true \\{\"id\":\"100001_\\d+\"\\}"));
	}

	// rule: a pending action runs after the session change it asked for (new publish permission on a read session)
	@Test
	public void pendingAfterPermission() throws Exception {
		run("auth_authcenter", "tap com_galvabex_signin_with_facebook", "share_to_facebook_timeline api hi Name Caption Desc pic.png");
		assertEquals("Share Success!", getTextOfLatestToast());
	}

	// friends query -> "2 app friends!" dialog with "name:id" items; from the GL thread it runs on the UI thread
	@Test
	public void friends() throws Exception {
		Thread gl = new Thread(c.get()::query_facebook_app_friends);
		gl.start();
		gl.join();
		assertNotEquals(RequestType.FACEBOOK_QUERY_APP_FRIENDS, f.pendingAction);
		settle();
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("2 app friends!", d.getTitle());
		assertEquals(List.of("Bob Stone:100002", "Cleo Park:100003"), Arrays.asList(d.getItems()));
	}

	// before any friends query no recipients -> cancelled, no toast; after it both friends are invited
	@Test
	public void invite() throws Exception {
		run("invite_facebook_game_requests hello data1");
		assertEquals(0, shownToastCount());
		run("query_facebook_app_friends", "invite_facebook_game_requests hello data1");
		assertEquals("Invite Success!", getTextOfLatestToast());
		assertEquals("100002,100003", f.pendingBundle.getString("to"));
	}

	// query and delete game requests answer through onRequestFinished with the JSON
	@Test
	public void gameRequests() throws Exception {
		record();
		f.doRequest(RequestType.FACEBOOK_QUERY_GAME_REQUESTS, null);
		settle();
		assertTrue(got.toString(), got.get(0).startsWith("FACEBOOK_QUERY_GAME_REQUESTS {\"data\":[{\"id\":\"5001_100001\""));
		Bundle ids = new Bundle();
		ids.putString("ids", "5001_100001");
		f.doRequest(RequestType.FACEBOOK_DELETE_GAME_REQUESTS, ids);
		settle();
		assertEquals("FACEBOOK_DELETE_GAME_REQUESTS {\"5001_100001\":true}", got.get(1));
	}

	// rule: no Facebook user on the device -> "Permission not granted!" dialog, never a crash; its Cancel enables the buttons again
	@Test
	public void noUser() throws Exception {
		String accounts = System.getProperty("stubs.accounts");
		File none = File.createTempFile("accounts", ".json");
		Files.writeString(none.toPath(), "{}");
		System.setProperty("stubs.accounts", none.getPath());
		try {
			run("auth_authcenter", "tap com_galvabex_signin_with_facebook");
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Permission not granted!", shadowOf(d).getMessage());
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle();
			assertTrue(find("com_galvabex_signin_with_facebook").isEnabled());
			assertEquals(List.of(), NativeLayer.calls);
		} finally {
			System.setProperty("stubs.accounts", accounts);
		}
	}
}
