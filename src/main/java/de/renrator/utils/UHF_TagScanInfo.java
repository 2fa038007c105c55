package de.renrator.utils;

/**
 * one UHF tag found by an inventory
 */
public class UHF_TagScanInfo
{
    private final UHF_TagUII uii;
    private final int rssi;

    /**
     * @param rawUii the tag's raw PC + XPC + UII bytes
     * @param rssi the signal strength the tag was received with, in dBm
     */
    public UHF_TagScanInfo(byte[] rawUii, int rssi) {
        this.uii = new UHF_TagUII(rawUii);
        this.rssi = rssi;
    }

    /** @return the tag's UII with PC and XPC */
    public UHF_TagUII getUII() {
        return uii;
    }

    /** @return the signal strength in dBm */
    public int getRSSI() {
        return rssi;
    }
}
