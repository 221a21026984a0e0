/*
 * Robolectric tests of device services the game calls: analytics tracking, local notifications
 * through alarms, clipboard, FAQ and URL intents, the back key, key-hash logging and the stored
 * user id. Each test boots a fresh AppActivity, drives it with scripted commands, and reads back
 * what Robolectric's shadows recorded.
 */
package com.galvabex.android.sdk;

import static com.galvabex.epicknight.AppActivity.firefly;
import static host.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import com.galvabex.android.sdk.internal.Config;
import com.galvabex.epicknight.AppActivity;
import host.NativeLayer;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	ActivityController<AppActivity> c;

	@Before
	public void up() { c = boot(); }

	@After
	public void down() { c.pause().stop().destroy(); }

	/**
	 * Messages logged under one tag, in logging order.
	 */
	static List<String> logs(String tag) { return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList()); }

	List<ScheduledAlarm> alarms() { return shadowOf((AlarmManager) c.get().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms(); }

	/**
	 * Takes the next started intent off the shadow's queue, or null when none is left.
	 */
	Intent started() { return shadowOf(c.get()).getNextStartedActivity(); }

	// each track/ppa call is recorded by AnalyticsManager
	@Test
	public void trackEvents() throws Exception {
		for (String m : "track_create_character track_tutorial_start track_tutorial_complete track_cdn_start track_cdn_complete ppa_tutorial_complete".split(" ")) step(m);
		List<String> l = logs("AnalyticsManager");
		// Only the last six lines are compared, so log entries from booting do not matter.
		assertEquals(List.of("track GALVABEX_CreateCharacter", "track GALVABEX_TutorialStart", "track GALVABEX_TutorialComplete", "track GALVABEX_CDNStart",
				"track GALVABEX_CDNComplete", "ppa GALVABEX_TutorialComplete"), l.subList(l.size() - 6, l.size()));
	}

	// alarm at now+60 s; when it fires, notification 7 with the message
	@Test
	public void localNotification() throws Exception {
		step("showLocalNotification Reward 60 7");
		// The 60 is in seconds: the alarm is set 60 × 1000 = 60 000 ms past the current clock.
		assertEquals(ShadowSystem.currentTimeMillis() + 60_000, alarms().get(0).triggerAtTime);
		// Waiting 61 s passes the trigger, so the alarm fires and notification 7 is posted.
		step("wait 61");
		NotificationManager nm = (NotificationManager) c.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// The message becomes the notification text and the final 7 its id.
		assertEquals("Reward", shadowOf(nm).getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	// the same tag replaces its alarm and message; cancel removes it
	@Test
	public void notificationTagReplacesAndCancels() throws Exception {
		step("showLocalNotification Reward 60 7");
		step("showLocalNotification Bonus 90 7");
		// A second command with tag 7 replaces the first: one alarm remains, carrying the newer
		// message.
		assertEquals(1, alarms().size());
		assertEquals("Bonus", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("message"));
		step("cancelLocalNotification 7");
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void clipboard() throws Exception {
		step("clipboardText hello");
		ClipboardManager cm = (ClipboardManager) c.get().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	// FAQs for the installed domain; an activity that has not installed shows nothing
	@Test
	public void helpshift() throws Exception {
		step("Helpshift_install key1 example.helpshift.com app1");
		step("Helpshift_show");
		// Shows the FAQ page built from the installed domain.
		assertEquals("https://example.helpshift.com/faq", started().getDataString());
		c.pause().stop().destroy();
		c = Robolectric.buildActivity(AppActivity.class).setup();
		settle();
		// The rebuilt activity never ran install, so show starts nothing.
		c.get().Helpshift_show();
		assertNull(started());
	}

	@Test
	public void openUrl() throws Exception {
		step("openURL https://example.org/");
		Intent i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://example.org/", i.getDataString());
	}

	// back -> sendExit; key hash logged; CP_ID stored, empty id refused
	@Test
	public void backKeyHashUserId() throws Exception {
		step("back");
		// Back sends only sendExit to native code.
		assertEquals(List.of("native sendExit"), NativeLayer.calls);
		step("showKey");
		// showKey writes exactly one line under the tag "hash:".
		assertEquals(1, logs("hash:").size());
		firefly.setUserId("u1");
		// An empty id is refused: CP_ID keeps u1 and a failure line is logged.
		firefly.setUserId("");
		assertEquals("u1", FireflyPreferences.single(c.get()).optString(Config.CP_ID));
		assertTrue(logs("FireflyService").contains("Failure set User ID!"));
	}
}
