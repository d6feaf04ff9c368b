package com.bririlin.appstudio.util;

import com.bririlin.appstudio.db.UserNote;

/**
 * Told when the note popup closes.
 */
public interface OnNoteSwitchViewListener {
    /**
     * @param saved   true when the note was saved, false when cancelled
     * @param note    the saved note, null when cancelled
     * @param wasEdit true when an existing note was edited
     */
    void notifySwitchView(boolean saved, UserNote note, boolean wasEdit);
}
