/*
 * Holds fixed bounds and identifiers for device setup: the limits for signal strength, transmit
 * power and interval, three UUID values, the byte offsets and lengths of fields inside a broadcast
 * payload, and the UUIDs of a configuration service and its characteristics.
 */
package com.velnenor.sonymap.utils;

import java.util.UUID;

public class SetupConstants {

    /**
     * The bound spans 129 values, from -128 through 0 inclusive.
     */
    public static final int MIN_RSSI_VALUE = -128;
    public static final int MAX_RSSI_VALUE = 0;

    /**
     * Eight levels, from 0 through 7.
     */
    public static final int MIN_TX_POWER = 0;
    public static final int MAX_TX_POWER = 7;

    /**
     * From 100 ms to 10000 ms, that is, 0.1 s to 10 s.
     */
    public static final int MIN_INTERVAL_MS = 100;
    public static final int MAX_INTERVAL_MS = 10000;

    public static final UUID UUID_POSITIONING = UUID.fromString("1673aabf-a422-4c4d-b1f5-a07c44031566");
    public static final UUID UUID_PROXIMITY = UUID.fromString("26ff9e95-46d8-46d9-a3ff-bd87e55b3f58");
    public static final UUID UUID_FLOORPLAN = UUID.fromString("D16621C2-41EA-40DB-B262-390FA18F8A9F");

    /**
     * The offsets chain with the lengths below: the UUID starts at 2 and its 16 bytes end at 18,
     * where the major starts; the major's 2 bytes end at 20, where the minor starts.
     */
    public static final int UUID_OFFSET = 2;
    public static final int MAJOR_OFFSET = 18;
    public static final int MINOR_OFFSET = 20;

    public static final int UUID_BYTES = 16;
    public static final int MAJOR_BYTES = 2;
    public static final int MINOR_BYTES = 2;

    /**
     * The minor's 2 bytes end at offset 22, so a 23-byte payload leaves one byte after the minor.
     */
    public static final int IBEACON_BROADCAST_LENGTH = 23;

    /**
     * All twelve UUIDs share one pattern and differ only in the second 16-bit group, from fff0 for
     * the service up to ffff.
     */
    public static final UUID
            CONFIG_UUID_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
            CONFIG_MAJOR_CHARACTERISTIC_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
            CONFIG_MINOR_CHARACTERISTIC_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"),
            CONFIG_RSSI_CHARACTERISTIC_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"),
            CONFIG_POWER_CHARACTERISTIC_UUID = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb"),
            CONFIG_PASSWORD_CHARACTERISTIC_UUID = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"),
            CONFIG_INTERVAL_CHARACTERISTIC_UUID = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb"),
            CONFIG_SERIAL_ID_CHARACTERISTIC_UUID = UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb"),
            CONFIG_NAME_CHARACTERISTIC_UUID = UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb"),
            CONFIG_MODE_CHARACTERISTIC_UUID = UUID.fromString("0000fffe-0000-1000-8000-00805f9b34fb"),
            CONFIG_REBOOT_CHARACTERISTIC_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb"),
            CONFIG_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

}
