// Stand-in for the bike-lock SDK's key operation callbacks (the SDK is not served by any registry).
package com.pritazo.linkaapikit.module.widget;

public class KeyOperationCallbacks {

    public interface KeyOperationCallback {
        /** true when the lock accepted the key operation. */
        void onResult(boolean success);
    }
}
