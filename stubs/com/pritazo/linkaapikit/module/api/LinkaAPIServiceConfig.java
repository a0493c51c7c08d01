// Stand-in for the bike-lock SDK's service configuration (the SDK is not served by any registry):
// only the application context the app hands to the SDK.
package com.pritazo.linkaapikit.module.api;

import android.content.Context;

public class LinkaAPIServiceConfig {
    private static Context applicationContext;

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
