package com.bririlin.appstudio.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

import java.util.Date;

/**
 * A store purchase recorded in the market history database; subscriptionStartDate is set for
 * subscriptions only.
 */
public class MarketHistory extends ActiveRecord {

    @DbColumn
    public String productId;

    @DbColumn
    public String orderId;

    @DbColumn
    public String purchaseToken;

    @DbColumn
    public Date purchaseDate;

    @DbColumn
    public Date subscriptionStartDate;
}
