/*
 * Stand-in for Flurry's analytics SDK, which is an outside service and is not served in the
 * version FlurryHelper calls. init starts a session under the API key; events are written to the
 * log once a session is started.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static String sApiKey = null;

    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
        Log.i(TAG, "session started for " + context.getPackageName() + " with key " + apiKey);
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (sApiKey == null) {
            Log.e(TAG, "no session: call init before logging " + eventId);
            return;
        }
        Log.i(TAG, "event " + eventId + (parameters == null ? "" : " " + parameters));
    }
}
