// Stand-in for the bike-lock SDK's merchant API client (the SDK is not served by any registry). Each
// call goes to the in-memory MerchantServer and is answered through retrofit2's real Call, Response
// and Callback, delivered on the main looper as retrofit does on Android. A lock without a MAC
// address cannot be addressed: the call fails (Callback.onFailure), as retrofit fails a request whose
// path parameter is null.
package com.pritazo.linkaapikit.module.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pritazo.linkaapikit.module.model.Linka;

import java.io.IOException;
import java.util.function.Function;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LinkaMerchantAPIServiceImpl {
    private static final MerchantServer server = new MerchantServer();

    public static void fetch_lock(Linka linka, Callback<LinkaMerchantlockAPIServiceResponse> callback) {
        new ServerCall<>(linka, "fetch_lock", server::fetchLock).enqueue(callback);
    }

    public static void bond_lock(Linka linka, Callback<LinkaMerchantlockAPIServiceResponse> callback) {
        new ServerCall<>(linka, "bond_lock", server::bondLock).enqueue(callback);
    }

    public static void gen_master_key(Linka linka, Callback<LinkaAPIServiceResponse.GenMasterKeyResponse> callback) {
        new ServerCall<>(linka, "gen_master_key", server::genMasterKey).enqueue(callback);
    }

    public static void register_new_lock_keys(Linka linka, String masterKey, String masterKey2,
                                              Callback<LinkaMerchantlockAPIServiceResponse> callback) {
        new ServerCall<LinkaMerchantlockAPIServiceResponse>(linka, "register_new_lock_keys",
                mac -> server.registerKeys(mac, masterKey, masterKey2)).enqueue(callback);
    }

    /** A usable answer: a response, a 2xx code and a body. showError and context are not used here. */
    public static boolean check(Response<?> response, boolean showError, Context context) {
        return response != null && response.isSuccessful() && response.body() != null;
    }

    private static final class ServerCall<T> implements Call<T> {
        private final Linka linka;
        private final String path;
        private final Function<String, Response<T>> handler;
        private boolean executed;
        private volatile boolean canceled;

        ServerCall(Linka linka, String path, Function<String, Response<T>> handler) {
            this.linka = linka;
            this.path = path;
            this.handler = handler;
        }

        private String mac() {
            if (linka == null || linka.getMACAddress() == null)
                throw new IllegalArgumentException("Path parameter \"mac\" value must not be null.");
            return linka.getMACAddress();
        }

        @Override public synchronized Response<T> execute() {
            if (executed) throw new IllegalStateException("Already executed.");
            executed = true;
            return handler.apply(mac());
        }

        @Override public void enqueue(Callback<T> callback) {
            Handler main = new Handler(Looper.getMainLooper());
            Response<T> response;
            // The server call runs on the calling thread and changes server state even when
            // already canceled, unlike retrofit, which sends requests on a background thread and
            // never sends a canceled one.
            try {
                response = execute();
            } catch (IllegalArgumentException e) {
                main.post(() -> callback.onFailure(this, e));
                return;
            }
            main.post(() -> {
                if (canceled) callback.onFailure(this, new IOException("Canceled"));
                else callback.onResponse(this, response);
            });
        }

        @Override public synchronized boolean isExecuted() { return executed; }
        @Override public void cancel() { canceled = true; }
        @Override public boolean isCanceled() { return canceled; }
        @Override public Call<T> clone() { return new ServerCall<>(linka, path, handler); }
        @Override public Request request() {
            return new Request.Builder().url("http://merchant.invalid/" + path + "/" + mac()).build();
        }
        @Override public Timeout timeout() { return Timeout.NONE; }
    }
}
