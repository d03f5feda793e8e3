/*
 * Stand-in for the NCMB SDK (v2): the error a datastore request answers with.
 */
package com.nifty.cloud.mb.core;

public class NCMBException extends Exception {

    public NCMBException(String message) {
        super(message);
    }
}
