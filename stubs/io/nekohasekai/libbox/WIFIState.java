// Stand-in for libbox's WIFIState (io.nekohasekai.libbox): the current Wi-Fi SSID and BSSID.
package io.nekohasekai.libbox;

public final class WIFIState {
    private final String ssid;
    private final String bssid;

    public WIFIState(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}
