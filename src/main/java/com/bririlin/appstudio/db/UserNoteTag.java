package com.bririlin.appstudio.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/**
 * Link row between a UserNote and a UserTag; removed with either of them.
 */
public class UserNoteTag extends ActiveRecord {

    @DbColumn(cascadeDelete=true)
    public UserNote note;

    @DbColumn(cascadeDelete=true)
    public UserTag tag;
}
