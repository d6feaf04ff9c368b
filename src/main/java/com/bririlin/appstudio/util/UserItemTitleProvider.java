package com.bririlin.appstudio.util;

import com.bririlin.appstudio.db.Page;

/**
 * Gives the title stored and shown for a note or bookmark on a page.
 */
public interface UserItemTitleProvider {
    String getUserItemTitle(Page page);
}
