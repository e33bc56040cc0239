package com.ixlerel.dev17179.app820909;

import android.content.Context;

/**
 * The app's display name, as the screens put it in their share texts.
 */
public final class AppInfo {

    /**
     * The id of the app-name string: the application label's resource, 0 when the label is plain
     * text.
     */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the id, or the application label when the id is 0 or -1.
     */
    public static String getName(Context context, int id) {
        return id > 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
