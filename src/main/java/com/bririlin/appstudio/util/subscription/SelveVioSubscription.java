package com.bririlin.appstudio.util.subscription;

import android.content.Context;

/**
 * Standard SelveVio subscription back-end (Constants.ENABLE_STANDARD_SUBSCRIPTION); off in this
 * flavour, so a stand-in.
 */
public class SelveVioSubscription implements SubscriptionInterface {

    public SelveVioSubscription(Context context) {
    }
}
