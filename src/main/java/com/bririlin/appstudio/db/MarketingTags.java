package com.bririlin.appstudio.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/**
 * A marketing tag listed by the config feed.
 */
public class MarketingTags extends ActiveRecord {

    @DbColumn
    public String tag;
    public String getTag() {
        return tag;
    }

    public void setTag(String value) {
        tag = value;
    }
}
