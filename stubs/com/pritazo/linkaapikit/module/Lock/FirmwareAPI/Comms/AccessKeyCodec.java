// Stand-in for the bike-lock SDK's access key codec (the SDK is not served by any registry). A key
// travels as 32 hex digits (16 bytes); parseKey gives its bytes, or null when it cannot read it.
package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

public class AccessKeyCodec {

    public enum PrivilegeLevel { PRIV_ADMIN, PRIV_USER }

    public static byte[] parseKey(String hex) {
        if (hex == null || !hex.matches("[0-9A-Fa-f]{32}")) return null;
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return key;
    }
}
