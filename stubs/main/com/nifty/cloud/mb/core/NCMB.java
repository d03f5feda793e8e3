/*
 * Stand-in for the NCMB SDK (v2) and its backend, which is a game's server and is not rebuilt:
 * initialize keeps the keys that the in-memory datastore asks for.
 */
package com.nifty.cloud.mb.core;

import android.content.Context;

public class NCMB {

    static String sApplicationKey = null;
    static String sClientKey = null;

    public static void initialize(Context context, String applicationKey, String clientKey) {
        sApplicationKey = applicationKey;
        sClientKey = clientKey;
    }
}
