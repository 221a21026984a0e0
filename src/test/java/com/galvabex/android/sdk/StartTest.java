/*
 * Checks app start under Robolectric. FireflyPreferences holds both the local asset config and the
 * remote config the Backend stub returns. The static VideoView.activity points at the activity.
 * The analytics and monetization managers log the lifecycle calls forwarded to them.
 */
package com.galvabex.android.sdk;

import static host.Launcher.boot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.galvabex.android.sdk.internal.Config;
import com.galvabex.epicknight.AppActivity;
import com.galvabex.epicknight.VideoView;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	ActivityController<AppActivity> c;

	@Before
	public void up() { c = boot(); }

	@After
	public void down() { if (!c.get().isDestroyed()) c.pause().stop().destroy(); }

	/**
	 * All messages logged under the tag, in order, joined with commas.
	 */
	static String log(String tag) { return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining(",")); }

	// local config from the asset, remote config synced, managers and VideoView set, lifecycle forwarded
	@Test
	public void start() {
		FireflyPreferences p = FireflyPreferences.single(c.get());
		assertEquals("http://localhost:18731/api", p.optString(Config.BASE_URI));
		// "remote" is the CONFIG_SOURCE the Backend stub returns for GetGameConfigBySName, so this
		// proves the remote sync ran.
		assertEquals("remote", p.optString(Config.CONFIG_SOURCE));
		assertSame(c.get(), ReflectionHelpers.getStaticField(VideoView.class, "activity"));
		c.pause().stop().destroy();
		assertEquals("onStart,onResume,onPause,onStop,onDestroy", log("AnalyticsManager"));
		// The monetization manager is forwarded only resume and pause.
		assertEquals("onResume,onPause", log("MonetizationManager"));
	}
}
