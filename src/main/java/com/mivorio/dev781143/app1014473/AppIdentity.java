/*
 * Turns the app's label into text: getId gives the label's resource id from the application info,
 * and getName resolves such an id, asking the package manager for the label when the id is zero.
 */
package com.mivorio.dev781143.app1014473;

import android.content.Context;

/**
 * Who the app is: its id (the resource of its label) and its name.
 */
public final class AppIdentity {

    private AppIdentity() {
    }

    /**
     * The resource id of the app's label, 0 when it has none.
     */
    public static int getId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The name behind an id from getId; the package manager's label when the id is no resource.
     */
    public static String getName(Context context, int id) {
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
