package com.bririlin.appstudio.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.MarketHistory;
import com.bririlin.appstudio.util.Log;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

import java.util.Date;

/**
 * Stand-in for Google Play Billing, which is not available in this build. Handles
 * ISSUE_PURCHASE_REQUEST by asking the store (queryStorePurchase) whether the issue's product is
 * purchased. This store answers "not purchased", so nothing is unlocked. When a store answers
 * "purchased", the purchase is recorded in the market history, the issue is marked bought
 * (purchase method PAID, which a feed re-parse keeps) and ISSUE_PURCHASED is sent.
 */
public class BillingManager {

    private static final String TAG = "BillingManager";

    protected final Context mContext;

    private final EventListener mPurchaseRequestListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            handlePurchaseRequest(event.getStringProperty("ISSUE_ID"), event.getStringProperty("ISSUE_PURCHASE_ID"));
        }
    };

    protected BillingManager(Context context) {
        mContext = context;
    }

    public static BillingManager createInstance(Context context) {
        return new BillingManager(context);
    }

    public void initialize() {
        AppStudioCore.getEventCentre().registerEventListener(mPurchaseRequestListener, "ISSUE_PURCHASE_REQUEST");
        // There are no product details to load from this store.
        AppStudioCore.getInstance().handleSkuDetailsReceived();
    }

    public void cleanup() {
        AppStudioCore.getEventCentre().unregisterEventListener(mPurchaseRequestListener);
    }

    protected void handlePurchaseRequest(String issueIdentifier, String purchaseId) {
        if (!queryStorePurchase(purchaseId)) {
            Log.i(TAG, "Store: " + purchaseId + " not purchased; issue " + issueIdentifier + " stays locked");
            return;
        }
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
            Issue issue = Issue.issueForIdentifier(db, issueIdentifier, true);
            if (issue == null) {
                Log.w(TAG, "Purchased issue " + issueIdentifier + " is not stored");
                return;
            }
            MarketHistory purchase = new MarketHistory();
            purchase.productId = purchaseId;
            purchase.purchaseDate = new Date();
            purchase.save(AppStudioCore.getInstance().getWritableMarketDatabase());
            issue.setPurchaseMethod(PurchaseMethods.PAID);
            issue.save(db);
        } catch (Exception e) {
            Log.e(TAG, "Failed to record the purchase of issue " + issueIdentifier, e);
            return;
        }
        Bundle data = new Bundle();
        data.putString("ISSUE_ID", issueIdentifier);
        AppStudioCore.getEventCentre().send("ISSUE_PURCHASED", data);
    }

    /**
     * Asks the store whether the product is purchased. No store is connected here, so the answer
     * is always no.
     */
    protected boolean queryStorePurchase(String sku) {
        Log.i(TAG, "Asking the store about " + sku + ": no store connected, not purchased");
        return false;
    }
}
