// Stand-in for OneSignal 3.x push notifications: no push service is contacted.
// Holds only the members the app calls.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public enum OSInFocusDisplayOption { Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private OneSignal() {}

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        Builder() {}

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        /**
         * Empty: nothing registers with OneSignal and the opened handler is never called, unlike
         * the real init.
         */
        public void init() {}
    }
}
