/*
 * Pairs a billing response code with a message that already names the code, and counts only code 0
 * as success.
 */
package org.cocos2dx.lib.util;

/**
 * Outcome of a billing call: Google Play's response code (0 to 8) or one of IabHelper's own codes
 * below -1000, with a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Example: new IabResult(-1005, "User canceled.") keeps -1005 and the message "User
        // canceled. (response: -1005:IabHelper code)".
        mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        // Any nonzero code fails, including the helper's own negative codes.
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
