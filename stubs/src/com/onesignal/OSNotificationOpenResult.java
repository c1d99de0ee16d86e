// Stand-in for OneSignal 3.x: the result handed to a NotificationOpenedHandler.
// Holds only the members the app calls (none).
package com.onesignal;

public class OSNotificationOpenResult {}
