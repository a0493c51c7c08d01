// Stand-in for the bike-lock SDK's merchant lock response body (the SDK is not served by any
// registry): the lock's access keys and its registration state, as fetch_lock, bond_lock and
// register_new_lock_keys answer them.
package com.pritazo.linkaapikit.module.api;

public class LinkaMerchantlockAPIServiceResponse {
    public Data data;

    public static class Data {
        public String access_key_admin;
        public String access_key_user;
        public String access_key_admin_2;
        public String access_key_user_2;
        public String v2_access_key_admin;
        public String v2_access_key_user;
        public String v2_access_key_admin_2;
        public String v2_access_key_user_2;
        public boolean is_key_registered;
        public boolean is_key_revoked;
    }
}
