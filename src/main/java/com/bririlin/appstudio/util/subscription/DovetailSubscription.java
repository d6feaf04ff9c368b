package com.bririlin.appstudio.util.subscription;

import android.content.Context;

/**
 * Dovetail subscription back-end (Constants.DOVETAIL_ENABLED); off in this flavour, so a
 * stand-in.
 */
public class DovetailSubscription implements SubscriptionInterface {

    public DovetailSubscription(Context context) {
    }
}
