/*
 * Persists one subscription offer of a config feed as an ActiveRecord row: its identifier, name,
 * store product id and url, plus the owning ApplicationConfig. Each stored value is a public
 * column field with a plain getter and setter that read and write that same field.
 */
package com.bririlin.appstudio.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/**
 * A subscription offered by a config feed; config is null for subscriptions of the
 * multi-publication feed. Removed with its config.
 */
public class Subscription extends ActiveRecord {

    /**
     * cascadeDelete ties this row to the referenced ApplicationConfig row.
     */
    @DbColumn(cascadeDelete=true)
    public ApplicationConfig config;
    public ApplicationConfig getConfig() {
        return config;
    }

    public void setConfig(ApplicationConfig value) {
        config = value;
    }

    @DbColumn
    public String identifier;
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String value) {
        identifier = value;
    }

    @DbColumn
    public String name;
    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    @DbColumn
    public String productId;
    public String getProductId() {
        return productId;
    }

    public void setProductId(String value) {
        productId = value;
    }

    @DbColumn
    public String url;
    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        url = value;
    }
}
