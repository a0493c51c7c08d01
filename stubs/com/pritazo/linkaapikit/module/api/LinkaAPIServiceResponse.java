// Stand-in for the bike-lock SDK's API response bodies (the SDK is not served by any registry): only
// the answer to gen_master_key.
package com.pritazo.linkaapikit.module.api;

public class LinkaAPIServiceResponse {

    public static class GenMasterKeyResponse {
        public Data data;

        public static class Data {
            public String access_key_master;
            public String access_key_master_2;
            public String access_key_origin;
            public String access_key_origin_v2;
        }
    }
}
