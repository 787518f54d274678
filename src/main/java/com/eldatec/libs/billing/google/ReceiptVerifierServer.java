/*
 * ReceiptVerifier calls verify on a worker thread, once per server address: SUCCESS triggers its
 * signature check, KEEP_TRYING counts as a failure, FAILURE rejects.
 */
package com.eldatec.libs.billing.google;

import androidx.annotation.WorkerThread;

import org.json.JSONObject;

public interface ReceiptVerifierServer {
    enum ResultCode {
        SUCCESS,
        KEEP_TRYING,
        FAILURE
    }

    class Result {
        public ResultCode code;
        public String signature;
        public String timestamp;
        public long subscriptionExpireTimestampSec;
    }

    @WorkerThread
    Result verify(String serverAddress, JSONObject payload) throws Exception;
}
