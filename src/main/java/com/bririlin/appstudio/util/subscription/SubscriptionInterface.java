package com.bririlin.appstudio.util.subscription;

/**
 * A subscription back-end (AppStudioCore.getSubscriptionImplementation).
 */
public interface SubscriptionInterface {
}
