// Stand-in for the bike-lock SDK's lock model (the SDK is not served by any registry). Only what the
// replacement needs is kept: the lock's MAC address, which identifies it to the merchant server and
// over the radio.
package com.pritazo.linkaapikit.module.model;

public class Linka {
    private final String macAddress;

    public Linka(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMACAddress() {
        return macAddress;
    }
}
