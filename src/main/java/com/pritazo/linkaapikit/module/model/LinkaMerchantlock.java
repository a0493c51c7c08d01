/*
 * Obtains a lock's merchant access keys. createAccessKey asks the merchant server for the lock,
 * and on status 507 retries through the bonding call; either path accepts stored keys only when
 * they are registered and not revoked. Otherwise generateAndPair fetches fresh master and origin
 * keys and opens a pairing session with the lock. After a short delay, applyAccessKeys writes both
 * master keys to the lock, registering them with the server between the two writes. Every outcome
 * reaches the caller through KeyObtainCallback.onObtain, and two static flags shared by all
 * pairings in the process coordinate the first key write with its 24-second timeout.
 */
package com.pritazo.linkaapikit.module.model;

import android.content.Context;
import android.os.Handler;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.AccessKeyCodec;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.AccessKeyCodec.PrivilegeLevel;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.pritazo.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;
import com.pritazo.linkaapikit.module.widget.LockPairingController;
import com.pritazo.linkaapikit.module.widget.LocksController;
import com.pritazo.linkaapikit.module.widget.KeyOperationCallbacks;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LinkaMerchantlock {
    /**
     * Set true just before the first key write is sent and false when its result arrives. The
     * timeout reports failure only while this is still true.
     */
    static boolean pairingActive = false;
    /**
     * Set only by the timeout. Once it is true, a late result from the first key write is dropped,
     * so the caller is not answered twice.
     */
    static boolean pairingTimedOut = false;

    /**
     * Key strings for one lock. Every field starts as an empty string, so a key the server did not
     * send reads as "" rather than null.
     */
    public static class LinkaMerchantlockAccessKey {
        /**
         * The master and origin fields are filled only by generateAndPair from the gen_master_key
         * response. Keys built from a merchant lock response leave them empty.
         */
        String masterKey = "";
        String masterKey2 = "";
        String originKey = "";
        String originKeyV2 = "";
        String adminKey = "";
        String userKey = "";
        String adminKey2 = "";
        String userKey2 = "";
        String v2AdminKey = "";
        String v2UserKey = "";
        String v2AdminKey2 = "";
        String v2UserKey2 = "";

        /**
         * Copies the eight admin and user keys, skipping null ones so their empty defaults stay.
         * No master or origin key is set here.
         */
        public static LinkaMerchantlockAccessKey makeLinkaMerchantlockAccessKey(LinkaMerchantlockAPIServiceResponse.Data data) {
            LinkaMerchantlockAccessKey key = new LinkaMerchantlockAccessKey();
            if (data.access_key_admin != null)
                key.adminKey = data.access_key_admin;
            if (data.access_key_user != null)
                key.userKey = data.access_key_user;
            if (data.access_key_admin_2 != null)
                key.adminKey2 = data.access_key_admin_2;
            if (data.access_key_user_2 != null)
                key.userKey2 = data.access_key_user_2;
            if (data.v2_access_key_admin != null)
                key.v2AdminKey = data.v2_access_key_admin;
            if (data.v2_access_key_user != null)
                key.v2UserKey = data.v2_access_key_user;
            if (data.v2_access_key_admin_2 != null)
                key.v2AdminKey2 = data.v2_access_key_admin_2;
            if (data.v2_access_key_user_2 != null)
                key.v2UserKey2 = data.v2_access_key_user_2;

            return key;
        }

        /**
         * Only the second admin key and its v2 form have getters; the other fields are reached
         * directly within the package.
         */
        public String getAdminKey_2() { return adminKey2; }
        public String getV2_AdminKey_2() { return v2AdminKey2; }
    }

    public interface KeyObtainCallback {
        /**
         * isNew is passed as true by every call in this code. merchantServerStatus is 0 on success
         * and -1 when a request fails without a response. It is the HTTP code when the server
         * rejects a request, and 600, 601 or 604 to 607 for the pairing failure points below.
         */
        void onObtain(LinkaMerchantlockAccessKey key, boolean registered, boolean isNew, int merchantServerStatus);
    }

    /**
     * Sends both master keys to the server. On success the callback receives a key rebuilt from
     * the response, so it carries the admin and user keys the server returned, not the master
     * keys.
     */
    static void registerLockKeys(Context context, Linka linka, LinkaMerchantlockAccessKey key, KeyObtainCallback callback) {
        LinkaMerchantAPIServiceImpl.register_new_lock_keys(linka, key.masterKey, key.masterKey2, new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                if (LinkaMerchantAPIServiceImpl.check(response, false, context))
                {
                    // This local key shadows the parameter; from here on the caller only sees the
                    // server's admin and user keys.
                    LinkaMerchantlockAccessKey key = LinkaMerchantlockAccessKey.makeLinkaMerchantlockAccessKey(response.body().data);
                    callback.onObtain(key, true, true, 0);
                } else {
                    callback.onObtain(null, false, true, response.code());
                }
            }

            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                callback.onObtain(null, false, true, -1);
            }
        });
    }

    /**
     * Asks the server for new master and origin keys, then pairs with the lock. Key writing starts
     * only once the pairing controller reports ready.
     */
    static void generateAndPair(Context context, Linka linka, KeyObtainCallback callback) {
        LinkaMerchantAPIServiceImpl.gen_master_key(linka, new Callback<LinkaAPIServiceResponse.GenMasterKeyResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.GenMasterKeyResponse> call, Response<LinkaAPIServiceResponse.GenMasterKeyResponse> response) {
                if (LinkaMerchantAPIServiceImpl.check(response, false, context))
                {
                    LinkaMerchantlockAccessKey key = new LinkaMerchantlockAccessKey();
                    LinkaAPIServiceResponse.GenMasterKeyResponse r = response.body();
                    key.masterKey = r.data.access_key_master;
                    key.masterKey2 = r.data.access_key_master_2;
                    key.originKey = r.data.access_key_origin;
                    key.originKeyV2 = r.data.access_key_origin_v2;

                    LockPairingController pairingController = new LockPairingController(context, linka, LocksController.getInstance().lockBLEServiceProxy, new LockPairingController.PairingReadyCallback() {
                        @Override
                        public void onReady(LockPairingController controller) {
                            // Waits 1500 ms after the ready signal before writing keys. The
                            // Handler posts to the looper of the thread that runs onReady.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    applyAccessKeys(context, controller, linka, callback, key);
                                }
                            }, 1500);
                        }
                    });

                    // Starts the pairing session; onReady, and with it the key writes, runs only
                    // after this.
                    pairingController.initialize(true);

                } else {
                    // 600 marks a rejected key generation, as distinct from -1 for a request that
                    // never completed.
                    callback.onObtain(null, false, true, 600);
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.GenMasterKeyResponse> call, Throwable t) {
                callback.onObtain(null, false, true, -1);
            }
        });
    }

    static void applyAccessKeys(Context context, LockPairingController controller, Linka linka, KeyObtainCallback callback, LinkaMerchantlockAccessKey key) {
        // Default order writes masterKey2 first and masterKey second. With a signing privilege
        // level of 0 the order is reversed, so masterKey goes first.
        String encKey = key.masterKey2;
        String encKey2 = key.masterKey;

        if (controller != null) {
            // The origin keys are stored on the bundle while it keeps its current privilege level.
            controller.lockControllerBundle.setOriginKeys(key.originKey, key.originKeyV2, controller.lockControllerBundle.privilegeLevel);

            // with signing privilege level 0 the two master keys swap order
            if (controller.lockControllerBundle.keySettings.getSigningPrivLevel() == 0) {
                encKey = key.masterKey;
                encKey2 = key.masterKey2;
            }
        }
        final String firstKey = encKey;
        // Both flags are reset before the timeout is armed, so a flag left by an earlier pairing
        // cannot affect this one.
        pairingActive = true;
        pairingTimedOut = false;

        // timeout pairing after 24 seconds
        final Handler timeoutHandler = new Handler();
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (pairingActive) {
                    pairingTimedOut = true;

                    // failure
                    controller.deinitialize(null);
                    callback.onObtain(null, false, true, 601); // timed out

                }
            }
        };
        // If no result for the first write arrives within 24000 ms, the session is closed and 601
        // is reported.
        timeoutHandler.postDelayed(timeout, 24000);

        final String secondKey = encKey2;
        // First write: on success the keys are registered with the server, and only then is the
        // second key written.
        controller.doAction_SetEncryptionKey(AccessKeyCodec.parseKey(firstKey), new KeyOperationCallbacks.KeyOperationCallback() {
            @Override
            public void onResult(boolean b) {
                // The timeout has already closed the session and reported 601, so this result is
                // ignored.
                if (pairingTimedOut)
                    return;

                // The first answer removes this pairing's pending timeout.
                timeoutHandler.removeCallbacks(timeout);
                pairingActive = false;

                if (b) {
                    // registering keys

                    registerLockKeys(context, linka, key, new KeyObtainCallback() {
                        @Override
                        public void onObtain(LinkaMerchantlockAccessKey key, boolean registered, boolean isNew, int merchantServerStatus) {
                            if (key != null) {
                                // keep old privilege level for swapping back later
                                int oldPrivLevel = controller.lockControllerBundle.keySettings.getPrivLevel();
                                // The signing level is read before the bundle is changed, because
                                // setEncryptionKey below takes it as an argument.
                                int signingPrivLevel = controller.lockControllerBundle.keySettings.getSigningPrivLevel();

                                // Records the just-written first key in the bundle at the signing
                                // privilege level, with admin rights, before the second write is
                                // sent.
                                controller.lockControllerBundle.setEncryptionKey(AccessKeyCodec.parseKey(firstKey), signingPrivLevel, PrivilegeLevel.PRIV_ADMIN);

                                // The returned flag is false when the second write could not be
                                // sent; that case is reported as 606 below.
                                boolean result = controller.doAction_SetEncryptionKey(AccessKeyCodec.parseKey(secondKey), new KeyOperationCallbacks.KeyOperationCallback() {
                                    @Override
                                    public void onResult(boolean b) {
                                        if (b) {
                                            // swap back privilege after setting up
                                            controller.lockControllerBundle.setEncryptionKey(AccessKeyCodec.parseKey(secondKey), oldPrivLevel, PrivilegeLevel.PRIV_ADMIN);
                                            controller.deinitialize(new LockPairingController.PairingDoneCallback() {
                                                @Override
                                                public void onDone() {
                                                    // The caller gets the server's key only after
                                                    // deinitialize reports done, so the session is
                                                    // closed by the time success is seen.
                                                    callback.onObtain(key, registered, true, 0);
                                                }
                                            });
                                        } else {
                                            // failure
                                            controller.deinitialize(null);
                                            // 605 means the second key write was answered with
                                            // failure.
                                            callback.onObtain(null, false, true, 605);
                                        }
                                    }
                                });

                                if (!result) {
                                    controller.deinitialize(null);
                                    // 606 means the second key write could not be sent at all.
                                    callback.onObtain(null, false, true, 606);
                                }
                            } else {
                                // failure
                                controller.deinitialize(null);
                                // 604 means the server did not register the keys; the first key is
                                // already written to the lock at this point.
                                callback.onObtain(null, false, true, 604);
                            }
                        }
                    });
                } else {
                    // failure
                    controller.deinitialize(null);
                    // 607 means the first key write failed, so nothing was registered.
                    callback.onObtain(null, false, true, 607);
                }
            }
        });


    }

    /**
     * Bonding fallback used by createAccessKey after a 507. It applies the same
     * registered-and-not-revoked test, and any other failure returns the HTTP code without a
     * further retry.
     */
    static void obtainAccessKey(Linka linka, KeyObtainCallback callback) {
        LinkaMerchantAPIServiceImpl.bond_lock(linka, new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                callback.onObtain(null, false, true, -1);
            }

            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                // A null context is passed here, unlike the pairing requests, which pass one.
                if (LinkaMerchantAPIServiceImpl.check(response, false, null))
                {
                    // access key

                    LinkaMerchantlockAPIServiceResponse r = response.body();

                    // A null body, missing data, an unregistered key or a revoked key all lead to
                    // generating and pairing new keys.
                    if ((r != null) && (r.data != null) && (r.data.is_key_registered) && !(r.data.is_key_revoked)) {
                        LinkaMerchantlockAccessKey key = LinkaMerchantlockAccessKey.makeLinkaMerchantlockAccessKey(r.data);
                        callback.onObtain(key, true, true, 0);
                    } else {
                        // generate and pair

                        generateAndPair(LinkaAPIServiceConfig.getApplicationContext(), linka, callback);
                    }
                } else {
                    // failure
                    callback.onObtain(null, false, true, response.code());
                }
            }
        });
    }

    /**
     * Public entry point. It fetches the lock's stored keys and falls back to bonding or to
     * generating new keys as needed.
     */
    public static void createAccessKey(Linka linka, KeyObtainCallback callback) {
        LinkaMerchantAPIServiceImpl.fetch_lock(linka, new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                callback.onObtain(null, false, true, -1);
            }

            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                if (LinkaMerchantAPIServiceImpl.check(response, false, null))
                {
                    // access key

                    LinkaMerchantlockAPIServiceResponse r = response.body();

                    // Stored keys are used only when registered and not revoked; for example, a
                    // revoked key still triggers a new pairing.
                    if ((r != null) && (r.data != null) && (r.data.is_key_registered) && !(r.data.is_key_revoked)) {
                        LinkaMerchantlockAccessKey key = LinkaMerchantlockAccessKey.makeLinkaMerchantlockAccessKey(r.data);
                        callback.onObtain(key, true, true, 0);
                    } else {
                        // generate and pair

                        generateAndPair(LinkaAPIServiceConfig.getApplicationContext(), linka, callback);
                    }
                } else {
                    // status 507 falls back to bonding the lock
                    if (response != null && response.code() == 507) {
                        // The bonding path can itself fall through to generateAndPair, so one call
                        // may run up to three server requests before pairing starts.
                        obtainAccessKey(linka, callback);
                    } else if (response != null) {
                        callback.onObtain(null, false, true, response.code());
                    } else {
                        // -1 is reported when there is no response object, matching the onFailure
                        // case.
                        callback.onObtain(null, false, true, -1);
                    }
                }
            }
        });
    }

}
