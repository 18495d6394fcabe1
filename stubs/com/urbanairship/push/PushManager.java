/*
 * Stand-in for the Urban Airship SDK's PushManager, which no registry serves: a plain push
 * service that keeps the alias, the enabled flags and the notification factory it is given.
 */
package com.urbanairship.push;

import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.NotificationFactory;

public class PushManager {

    private NotificationFactory notificationFactory;
    private String alias;
    // Defaults of the real SDK: push on, user-visible notifications off.
    private boolean pushEnabled = true;
    private boolean userNotificationsEnabled = false;

    public PushManager() {
    }

    /**
     * The legacy static accessor; the same PushManager as UAirship.shared().getPushManager().
     */
    public static PushManager shared() {
        return UAirship.shared().getPushManager();
    }

    public synchronized void setNotificationFactory(NotificationFactory factory) {
        this.notificationFactory = factory;
    }

    public synchronized NotificationFactory getNotificationFactory() {
        return notificationFactory;
    }

    public synchronized void setAlias(String alias) {
        this.alias = alias;
    }

    public synchronized String getAlias() {
        return alias;
    }

    public synchronized void setPushEnabled(boolean enabled) {
        this.pushEnabled = enabled;
    }

    public synchronized boolean isPushEnabled() {
        return pushEnabled;
    }

    public synchronized void setUserNotificationsEnabled(boolean enabled) {
        this.userNotificationsEnabled = enabled;
    }

    public synchronized boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }
}
