// Stand-in for Google Play Games services: the screens are intents; achievement progress is kept in memory per achievement id.
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import java.util.HashMap;
import java.util.Map;

public class Games {
	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope("games");

	public static void signOut(GoogleApiClient client) { client.disconnect(); }

	public static class Achievements {
		private static final Map<String, Integer> STEPS = new HashMap<>();

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}

		public static void unlock(GoogleApiClient client, String id) { STEPS.put(id, -1); }

		public static void increment(GoogleApiClient client, String id, int numberOfSteps) {
			int s = steps(id);
			if (s >= 0) STEPS.put(id, s + numberOfSteps);
		}

		/** For tests: steps reported so far, -1 once unlocked, 0 when untouched. */
		public static int steps(String id) { return STEPS.getOrDefault(id, 0); }
	}

	public static class Leaderboards {
		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}
	}
}
