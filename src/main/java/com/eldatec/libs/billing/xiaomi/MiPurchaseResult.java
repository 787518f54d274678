/*
 * Holds a raw Xiaomi SDK response code and treats only 0 as success, so every other code,
 * including -18006, counts as failure here.
 */
package com.eldatec.libs.billing.xiaomi;

public class MiPurchaseResult {

    int mResponse;

    public MiPurchaseResult(int response) {
        mResponse = response;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {

        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return isSuccess() ?
                "Success"
                           : "Failed";
    }
}
