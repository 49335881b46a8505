/*
 * Applies one tint colour to every menu item that has an icon.
 */
package com.brasalia.fochica;

import android.graphics.drawable.Drawable;
import android.view.Menu;

/**
 * Tints the menu's icons so that they read on the toolbar.
 */
public class MenuIconTinter {
    public static void tintMenuIcons(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            // mutate gives the drawable its own state, so the tint does not spread to other uses
            // of the same resource.
            if (icon != null)
                icon.mutate().setTint(color);
        }
    }
}
