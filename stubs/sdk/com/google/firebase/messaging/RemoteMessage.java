// Stand-in for Firebase Cloud Messaging's RemoteMessage: firebase-messaging is not served in a support-library build.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message with its data entries; a run builds one with RemoteMessage.Builder and hands it
 * to a FirebaseMessagingService's onMessageReceived.
 */
public final class RemoteMessage {
    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<>(data));
        }
    }
}
