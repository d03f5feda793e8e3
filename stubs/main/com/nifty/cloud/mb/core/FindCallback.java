/*
 * Stand-in for the NCMB SDK (v2): the answer to NCMBQuery.findInBackground.
 */
package com.nifty.cloud.mb.core;

import java.util.List;

public interface FindCallback<T> {

    void done(List<T> results, NCMBException e);
}
