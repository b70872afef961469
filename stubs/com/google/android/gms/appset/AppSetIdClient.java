package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Google Play services' app set id client: the id is made once per install and kept
 * in this app's preferences, with the app scope.
 */
public class AppSetIdClient {

    private final Context context;

    AppSetIdClient(Context context) {
        this.context = context;
    }

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        SharedPreferences kept = context.getSharedPreferences("stub_app_set_id", Context.MODE_PRIVATE);
        if (!kept.contains("id")) {
            kept.edit().putString("id", UUID.randomUUID().toString()).apply();
        }
        return Tasks.forResult(new AppSetIdInfo(kept.getString("id", ""), AppSetIdInfo.SCOPE_APP));
    }
}
