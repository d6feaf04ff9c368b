package com.bririlin.appstudio.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/**
 * Link row between a Content and a Tag; removed with either of them.
 */
public class ContentTags extends ActiveRecord {

    @DbColumn(cascadeDelete=true)
    public Content content;

    @DbColumn(cascadeDelete=true)
    public Tag tag;
}
