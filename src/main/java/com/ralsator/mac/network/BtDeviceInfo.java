package com.ralsator.mac.network;

/** A Bluetooth accessory the phone reports (BT_DEVICES, BT_DISCOVERY_RESULT). Battery is -1 when unknown. */
public class BtDeviceInfo {
    public final String name;
    public final String type;
    public final int battery;
    /**
     * The device's identity: the history store matches and de-duplicates by this field alone.
     */
    public final String address;

    public BtDeviceInfo(String name, String type, int battery, String address) {
        this.name = name;
        this.type = type;
        this.battery = battery;
        this.address = address;
    }
}
