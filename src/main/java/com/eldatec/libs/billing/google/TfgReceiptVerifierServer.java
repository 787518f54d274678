/*
 * Posts a JSON verification request to the given URL and maps the HTTP reply to a Result. Status
 * 200 gives SUCCESS with the server's timestamp, signature and optional subscription expiry; 5xx
 * or 403 gives KEEP_TRYING; any other status gives FAILURE. Each call builds its own HTTP client
 * with 10-second timeouts and shuts it down afterwards.
 */
package com.eldatec.libs.billing.google;

import com.eldatec.libs.core.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class TfgReceiptVerifierServer implements ReceiptVerifierServer {
    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout.
     */
    private static final int TIMEOUT = 10000;

    @Override
    public Result verify(String url, JSONObject request) throws Exception {
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        HttpClient client = new DefaultHttpClient(params);
        HttpPost postRequest = new HttpPost(url);
        // Anything thrown before the try block propagates to the caller instead of becoming a
        // KEEP_TRYING result.
        StringEntity input = new StringEntity(request.toString());
        postRequest.setEntity(input);
        postRequest.setHeader("Accept", "application/json");
        postRequest.setHeader("Content-type", "application/json");

        Result result = new Result();
        try {
            HttpResponse response = client.execute(postRequest);
            int code = response.getStatusLine().getStatusCode();
            String text = EntityUtils.toString(response.getEntity());

            if (code == 200) {
                result.code = ResultCode.SUCCESS;
                // getString throws if the body is not JSON or lacks timestamp or signature; the
                // outer catch then turns the already set SUCCESS into KEEP_TRYING.
                JSONObject json = new JSONObject(text);
                result.timestamp = json.getString("timestamp");
                result.signature = json.getString("signature");

                // A missing or non-numeric expiry both end as 0, e.g. "12345" gives 12345 but
                // "abc" gives 0.
                String text_sub_exp_ts = json.optString("sub_expiration_ts", null);
                if (text_sub_exp_ts != null) {
                    try {
                        result.subscriptionExpireTimestampSec = Long.parseLong(text_sub_exp_ts);
                    } catch (Exception e) {
                        // Let's not crash because of this
                        result.subscriptionExpireTimestampSec = 0;
                    }
                } else {
                    result.subscriptionExpireTimestampSec = 0;
                }
            } else if (code >= 500 || code == 403) {
                result.code = ResultCode.KEEP_TRYING;
            } else {
                result.code = ResultCode.FAILURE;
            }

            Logger.log(this, "Validation result: code=%d, response=%s", code, text);
        } catch (Exception e) {
            // Network errors and timeouts land here too, so transport failures are reported as
            // retryable.
            result.code = ResultCode.KEEP_TRYING;
            Logger.log(this, "Exception: %s", e.getMessage());
        } finally {
            // Runs on every path after the request is built, closing the connections of this
            // call's client.
            client.getConnectionManager().shutdown();
        }

        return result;
    }

}
