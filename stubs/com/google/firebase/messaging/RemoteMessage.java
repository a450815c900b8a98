// Stand-in for Firebase RemoteMessage: a push's sender and data. There is no FCM here: a test or the runner
// delivers a push by calling the service's onMessageReceived(new RemoteMessage(data)).
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = new HashMap<String, String>(data);
    }

    public RemoteMessage(Map<String, String> data) {
        this(null, data);
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
