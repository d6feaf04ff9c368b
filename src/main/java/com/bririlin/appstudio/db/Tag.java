package com.bririlin.appstudio.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/**
 * A publisher tag of contents, linked through ContentTags.
 */
public class Tag extends ActiveRecord {

    @DbColumn
    public String name;
    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }
}
