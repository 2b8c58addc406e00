package com.evdadex.common.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import java.util.Collections;

/*
 * Class for launcher shortcuts
 */
public class desktop {

    /**
     * Asks the launcher to pin a shortcut with this title and icon that starts the app. The title
     * is the shortcut's id, so shortcutDel finds it by title.
     */
    public static void shortcutAdd(Activity activity, String title, Bitmap icon) {
        ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
        if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported())
            return;
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        ShortcutInfo shortcut = new ShortcutInfo.Builder(activity, title)
                .setShortLabel(title)
                .setIcon(Icon.createWithBitmap(icon))
                .setIntent(launchIntent)
                .build();
        // A shortcut disabled by shortcutDel can only be pinned again once enabled.
        shortcutManager.enableShortcuts(Collections.singletonList(title));
        shortcutManager.requestPinShortcut(shortcut, null);
    }

    /**
     * A pinned shortcut stays on the launcher until the user removes it, so the one with this
     * title is disabled.
     */
    public static void shortcutDel(Activity activity, String title) {
        ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
        if (shortcutManager == null)
            return;
        shortcutManager.disableShortcuts(Collections.singletonList(title));
    }
}
