// Stand-in for the adorsys secure storage library's SecurePreferences: that library is not served
// by any package registry here. Values are kept in a private SharedPreferences file instead of
// being encrypted with a key from the Android keystore.
package de.adorsys.android.securestoragelibrary;

import android.content.Context;
import android.content.SharedPreferences;

public final class SecurePreferences {

    private static final String FILE_NAME = "SecurePreferences";

    private SecurePreferences() {
    }

    private static SharedPreferences preferences(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void setValue(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }
}
