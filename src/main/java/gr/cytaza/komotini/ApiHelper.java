/*
 * Serves API settings through static getters: the username, password and payment URL are read from
 * secure storage with the context saved by setupContext, and fall back to an empty string, while
 * the email and initial fee are fixed values.
 */
package gr.cytaza.komotini;

import android.content.Context;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

public class ApiHelper {

    private static Context theContext;

    /**
     * Must run before any getter that reads storage; EditUserActivity calls it first in
     * onCreateView.
     */
    public static void setupContext(Context context) {
        theContext = context;
    }

    public static String getAPI_username() {
        return SecurePreferences.getStringValue(theContext, "api_username_global", "");
    }

    public static String getAPI_password() {
        return SecurePreferences.getStringValue(theContext, "api_password_global", "");
    }

    public static String getAPI_email() {
        return "support@vendor.example";
    }

    public static String getAPI_initial_fee() {
        return "500";
    }

    public static String getAPI_payment_url() {
        return SecurePreferences.getStringValue(theContext, "api_project_payment_url_komotini", "");
    }
}
