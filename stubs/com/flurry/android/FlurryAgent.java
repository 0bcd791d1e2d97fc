/* Stand-in for the Flurry analytics service, which cannot be had here: sessions go to the log. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
		Log.i("FlurryAgent", "session started: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "session ended: " + context.getClass().getSimpleName());
	}
}
