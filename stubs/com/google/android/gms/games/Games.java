// Stand-in for the Play games services: there is no game server here, so what would be sent
// to it is written to the log, tag "Games".
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games {
	public static final String API = "Games.API";

	public static class Leaderboards {
		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			Log.i("Games", "submitScore " + leaderboardId + " " + score);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}
	}

	public static class Achievements {
		public static void unlock(GoogleApiClient client, String achievementId) {
			Log.i("Games", "unlock " + achievementId);
		}
	}
}
