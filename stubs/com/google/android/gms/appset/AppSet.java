package com.google.android.gms.appset;

import android.content.Context;

/**
 * Stand-in for Google Play services' app set id entry point (not served here).
 */
public final class AppSet {

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient(context.getApplicationContext());
    }
}
