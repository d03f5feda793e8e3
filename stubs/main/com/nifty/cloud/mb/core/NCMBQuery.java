/*
 * Stand-in for the NCMB SDK (v2) and its backend: finds every record of a class in the
 * in-memory datastore and answers later on the main thread, as the SDK's callbacks do.
 */
package com.nifty.cloud.mb.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class NCMBQuery<T extends NCMBObject> {

    private final String mClassName;

    public NCMBQuery(String className) {
        mClassName = className;
    }

    @SuppressWarnings("unchecked")
    public void findInBackground(final FindCallback<T> callback) {
        final List<T> results = new ArrayList<T>();
        NCMBException error = null;
        if (NCMB.sApplicationKey == null || NCMB.sClientKey == null) {
            error = new NCMBException("NCMB.initialize has not been called");
        } else if (NCMBObject.sDatastore.containsKey(mClassName)) {
            results.addAll((List<T>) NCMBObject.sDatastore.get(mClassName));
        }
        final NCMBException e = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(e == null ? results : null, e);
            }
        });
    }
}
