// Stand-in for the bike-lock SDK's locks controller (the SDK is not served by any registry): only its
// BLE service proxy. No lock hardware exists here, so the proxy holds the locks in range itself, one
// per MAC address: the keys written to each, and the pairing session the lock is connected to (a lock
// takes key writes from one session at a time).
package com.pritazo.linkaapikit.module.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocksController {
    private static final LocksController instance = new LocksController();

    public final LockBLEServiceProxy lockBLEServiceProxy = new LockBLEServiceProxy();

    public static LocksController getInstance() {
        return instance;
    }

    public static class LockBLEServiceProxy {
        private static final class LockDevice {
            final List<String> keys = new ArrayList<>();
            Object session;
        }

        private final Map<String, LockDevice> locks = new HashMap<>();

        private LockDevice lock(String mac) {
            return locks.computeIfAbsent(mac.toUpperCase(Locale.ROOT), k -> new LockDevice());
        }

        /** The encryption keys written to the lock, in the order written (hex). */
        public synchronized List<String> getKeys(String mac) {
            return new ArrayList<>(lock(mac).keys);
        }

        synchronized void connect(String mac, Object session) {
            LockDevice lock = lock(mac);
            if (lock.session == null) lock.session = session;
        }

        synchronized boolean writeKey(String mac, Object session, byte[] key) {
            LockDevice lock = lock(mac);
            if (lock.session != session) return false;
            StringBuilder hex = new StringBuilder();
            for (byte b : key) hex.append(String.format("%02x", b));
            lock.keys.add(hex.toString());
            return true;
        }

        synchronized void disconnect(String mac, Object session) {
            LockDevice lock = lock(mac);
            if (lock.session == session) lock.session = null;
        }
    }
}
