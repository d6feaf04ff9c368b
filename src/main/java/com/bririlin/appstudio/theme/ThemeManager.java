package com.bririlin.appstudio.theme;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bririlin.appstudio.AppStudioCoreApplication;
import com.bririlin.appstudio.R;

/**
 * The app's colour theme, read from the colour resources in colors_theme.xml.
 */
public class ThemeManager {

    /**
     * Palette colour by index: 4 normal text, 8 highlight foreground / normal row background,
     * 9 highlight background.
     *
     * @return the colour, or 0 when the palette has no colour at that index
     */
    public static int getColorInt(int paletteIndex) {
        switch (paletteIndex) {
            case 4:
                return getColor(R.color.theme_palette_4);
            case 8:
                return getColor(R.color.theme_palette_8);
            case 9:
                return getColor(R.color.theme_palette_9);
            default:
                return 0;
        }
    }

    public static int getPrimaryColor() {
        return getColor(R.color.theme_primary);
    }

    public static int getPrimaryActionColor() {
        return getColor(R.color.theme_primary_action);
    }

    /**
     * Colours the status bar. Does not touch the decor view, so window features can still be
     * requested afterwards.
     */
    public static void setThemeOnStatusBar(Window window) {
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getColor(R.color.theme_primary_dark));
        }
    }

    public static void setThemeOnActionBar(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getPrimaryColor()));
        }
    }

    public static void clearMenuItemColorFilter(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.mutate().clearColorFilter();
            }
        }
    }

    /**
     * Tints every menu icon with the primary action colour.
     */
    public static void themeActionBarIcons(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            tintIcon(menu.getItem(i), getPrimaryActionColor());
        }
    }

    /**
     * For items shown in the overflow menu (phones): tinted like normal text.
     */
    public static void changeMoreMenuIconColor(MenuItem item) {
        tintIcon(item, getColorInt(4));
    }

    /**
     * For items shown in the action bar (tablets).
     */
    public static void changeMenuIconColor(MenuItem item) {
        tintIcon(item, getPrimaryActionColor());
    }

    private static void tintIcon(MenuItem item, int color) {
        Drawable icon = item.getIcon();
        if (icon != null && color != 0) {
            icon = icon.mutate();
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            item.setIcon(icon);
        }
    }

    private static int getColor(int colorResId) {
        return ContextCompat.getColor(AppStudioCoreApplication.sInstance, colorResId);
    }
}
