package com.bririlin.appstudio.activities;

import androidx.fragment.app.Fragment;

/**
 * Base of the tablet list fragments of user items (notes).
 */
public class TabletItemBaseFragment extends Fragment {

    /** Told by the list adapter that its data changed, so the host reloads the list. */
    public interface OnRefreshViewListener {
        void notifyRefreshView(Object arg);
    }
}
