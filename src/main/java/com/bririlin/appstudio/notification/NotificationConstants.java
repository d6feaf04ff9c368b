package com.bririlin.appstudio.notification;

/**
 * Push notification providers; Constants.PUSH_PROVIDER holds one of them or "".
 */
public class NotificationConstants {
    public static final String NOTIFICATION_PROVIDER_LOCALYTICS = "localytics";
    public static final String NOTIFICATION_PROVIDER_APPBOY = "appboy";
    public static final String NOTIFICATION_PROVIDER_URBAN_AIRSHIP = "urbanairship";
}
