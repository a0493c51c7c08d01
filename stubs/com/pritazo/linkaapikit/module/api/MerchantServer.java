// Replaces the bike-lock SDK's merchant server (not reachable here) with a working one in memory.
// Lock states: unknown -> bonded (bond_lock) -> registered (register_new_lock_keys).
//   fetch_lock: unknown -> 507; known -> its keys (registered) or none (bonded).
//   bond_lock: not a MAC address -> 400; records the lock as bonded; answers as fetch_lock.
//   gen_master_key: unknown -> 404, registered -> 409; bonded -> four random 16-byte hex keys.
//   register_new_lock_keys: unknown -> 404, registered -> 409, empty key -> 400; stores the master
//   keys, derives the admin/user access keys from them (SHA-256 of master key and role) and marks
//   the lock registered. No key is ever revoked here.
package com.pritazo.linkaapikit.module.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

final class MerchantServer {
    private static final class LockRecord {
        boolean registered;
        String masterKey;
        String masterKey2;
    }

    private final Map<String, LockRecord> locks = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    synchronized Response<LinkaMerchantlockAPIServiceResponse> fetchLock(String mac) {
        LockRecord lock = locks.get(mac.toUpperCase(Locale.ROOT));
        return lock == null ? error(507, "lock not found") : Response.success(answer(lock));
    }

    synchronized Response<LinkaMerchantlockAPIServiceResponse> bondLock(String mac) {
        if (!mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) return error(400, "not a MAC address");
        return Response.success(answer(locks.computeIfAbsent(mac.toUpperCase(Locale.ROOT), k -> new LockRecord())));
    }

    synchronized Response<LinkaAPIServiceResponse.GenMasterKeyResponse> genMasterKey(String mac) {
        LockRecord lock = locks.get(mac.toUpperCase(Locale.ROOT));
        if (lock == null) return error(404, "lock not bonded");
        if (lock.registered) return error(409, "lock keys already registered");
        LinkaAPIServiceResponse.GenMasterKeyResponse body = new LinkaAPIServiceResponse.GenMasterKeyResponse();
        body.data = new LinkaAPIServiceResponse.GenMasterKeyResponse.Data();
        body.data.access_key_master = randomKey();
        body.data.access_key_master_2 = randomKey();
        body.data.access_key_origin = randomKey();
        body.data.access_key_origin_v2 = randomKey();
        return Response.success(body);
    }

    synchronized Response<LinkaMerchantlockAPIServiceResponse> registerKeys(String mac, String masterKey, String masterKey2) {
        LockRecord lock = locks.get(mac.toUpperCase(Locale.ROOT));
        if (lock == null) return error(404, "lock not bonded");
        if (lock.registered) return error(409, "lock keys already registered");
        if (masterKey == null || masterKey.isEmpty() || masterKey2 == null || masterKey2.isEmpty())
            return error(400, "master keys missing");
        lock.masterKey = masterKey;
        lock.masterKey2 = masterKey2;
        lock.registered = true;
        return Response.success(answer(lock));
    }

    private static LinkaMerchantlockAPIServiceResponse answer(LockRecord lock) {
        LinkaMerchantlockAPIServiceResponse body = new LinkaMerchantlockAPIServiceResponse();
        LinkaMerchantlockAPIServiceResponse.Data d = body.data = new LinkaMerchantlockAPIServiceResponse.Data();
        d.is_key_registered = lock.registered;
        if (lock.registered) {
            d.access_key_admin = derive(lock.masterKey, "admin");
            d.access_key_user = derive(lock.masterKey, "user");
            d.access_key_admin_2 = derive(lock.masterKey2, "admin");
            d.access_key_user_2 = derive(lock.masterKey2, "user");
            d.v2_access_key_admin = derive(lock.masterKey, "v2_admin");
            d.v2_access_key_user = derive(lock.masterKey, "v2_user");
            d.v2_access_key_admin_2 = derive(lock.masterKey2, "v2_admin");
            d.v2_access_key_user_2 = derive(lock.masterKey2, "v2_user");
        }
        return body;
    }

    private String randomKey() {
        byte[] key = new byte[16];
        random.nextBytes(key);
        return hex(key);
    }

    private static String derive(String masterKey, String role) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((masterKey + ":" + role).getBytes(StandardCharsets.UTF_8));
            return hex(digest).substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    private static <T> Response<T> error(int code, String message) {
        return Response.error(code, ResponseBody.create(MediaType.parse("application/json"),
                "{\"error\":\"" + message + "\"}"));
    }
}
