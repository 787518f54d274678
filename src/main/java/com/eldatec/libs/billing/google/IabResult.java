/*
 * Pairs a billing response code with a message. Success means only code 0, so every negative
 * helper code and every non-zero service code counts as failure.
 */
package com.eldatec.libs.billing.google;

/**
 * The response code and message of an in-app billing operation.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    @Override
    public String toString() {
        return "IabResult: " + mResponse + " " + mMessage;
    }
}
