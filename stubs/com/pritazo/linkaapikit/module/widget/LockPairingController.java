// Stand-in for the bike-lock SDK's pairing controller (the SDK is not served by any registry). It
// talks to the lock through LockBLEServiceProxy and answers on the main looper after a radio-like
// delay: initialize -> onReady, doAction_SetEncryptionKey -> onResult (false when the lock is held by
// another session), deinitialize -> onDone. A key write is not started (returns false) when the key
// is null (AccessKeyCodec.parseKey could not read it) or the session is not connected.
package com.pritazo.linkaapikit.module.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.AccessKeyCodec.PrivilegeLevel;
import com.pritazo.linkaapikit.module.model.Linka;

public class LockPairingController {

    public interface PairingReadyCallback {
        void onReady(LockPairingController controller);
    }

    public interface PairingDoneCallback {
        void onDone();
    }

    /** The session's credentials. The stand-in lock keeps them but does not check them. */
    public static class LockControllerBundle {
        public PrivilegeLevel privilegeLevel = PrivilegeLevel.PRIV_ADMIN;
        public final KeySettings keySettings = new KeySettings();
        String originKey;
        String originKeyV2;
        byte[] encryptionKey;

        public void setOriginKeys(String originKey, String originKeyV2, PrivilegeLevel privilegeLevel) {
            this.originKey = originKey;
            this.originKeyV2 = originKeyV2;
            this.privilegeLevel = privilegeLevel;
        }

        public void setEncryptionKey(byte[] key, int privLevel, PrivilegeLevel privilegeLevel) {
            encryptionKey = key;
            keySettings.privLevel = privLevel;
            this.privilegeLevel = privilegeLevel;
        }
    }

    public static class KeySettings {
        int privLevel = 0;
        int signingPrivLevel = 1;

        public int getPrivLevel() { return privLevel; }
        public int getSigningPrivLevel() { return signingPrivLevel; }
    }

    private static final long CONNECT_MS = 300, WRITE_MS = 100, DISCONNECT_MS = 50;

    public final LockControllerBundle lockControllerBundle = new LockControllerBundle();
    private final String mac;
    private final LocksController.LockBLEServiceProxy radio;
    private final PairingReadyCallback readyCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public LockPairingController(Context context, Linka linka, LocksController.LockBLEServiceProxy radio,
                                 PairingReadyCallback readyCallback) {
        this.mac = linka.getMACAddress();
        this.radio = radio;
        this.readyCallback = readyCallback;
    }

    public void initialize(boolean pairing) {
        handler.postDelayed(() -> {
            radio.connect(mac, this);
            connected = true;
            readyCallback.onReady(this);
        }, CONNECT_MS);
    }

    public boolean doAction_SetEncryptionKey(byte[] key, KeyOperationCallbacks.KeyOperationCallback callback) {
        if (key == null || !connected) return false;
        handler.postDelayed(() -> callback.onResult(connected && radio.writeKey(mac, this, key)), WRITE_MS);
        return true;
    }

    public void deinitialize(PairingDoneCallback done) {
        connected = false;
        radio.disconnect(mac, this);
        if (done != null) handler.postDelayed(done::onDone, DISCONNECT_MS);
    }
}
