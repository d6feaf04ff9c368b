package com.bririlin.appstudio.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/**
 * A section of an issue; pages reference it. colour is a CSS colour name or hex value.
 */
public class Section extends ActiveRecord {

    @DbColumn
    public String title;
    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        title = value;
    }

    @DbColumn
    public String colour;
    public String getColour() {
        return colour;
    }

    public void setColour(String value) {
        colour = value;
    }
}
