// Stand-in for Firebase's Unity MessageForwardingService (not served): receives forwarded intents.
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;

public class MessageForwardingService extends IntentService {
    public MessageForwardingService() {
        super("MessageForwardingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
