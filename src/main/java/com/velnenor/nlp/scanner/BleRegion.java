/*
 * Describes a beacon region by proximity UUID plus optional major and minor numbers and tests
 * beacons against it. matches and getScanFilter treat -1 as a wildcard: matches skips that field,
 * and the filter masks its bytes out so scanning can be narrowed before beacons reach the software
 * check. equals and hashCode use the same three fields, so regions work as map keys.
 */
package com.velnenor.nlp.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;

import com.velnenor.nlp.shared.beacon.BleBeacon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class BleRegion {

    public BleRegion(UUID proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    public UUID proximityUUID;
    /**
     * -1 marks the value as unset; no other value acts as a wildcard.
     */
    public int major = -1;
    public int minor = -1;

    public boolean matches(BleBeacon beacon) {
        // UUID must always match; major and minor are compared only when set.
        return beacon.getUuid().equals(proximityUUID) &&
                (major == -1 || beacon.getMajor() == major) &&
                (minor == -1 || beacon.getMinor() == minor);

    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BleRegion)) {
            return false;
        }
        final BleRegion other = (BleRegion) o;
        return proximityUUID.equals(other.proximityUUID) &&
                major == other.major && minor == other.minor;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields compared in equals, keeping equal regions in the same hash
        // bucket.
        return Arrays.hashCode(new Object[]{proximityUUID,major,minor});
    }

    /**
     * Builds an iBeacon manufacturer data filter: type, length, 128-bit UUID,
     * lower 16 bits of major and lower 16 bits of minor. Major and minor are
     * masked out when they are unset (-1).
     */

    private static final int MANUFACTURER_ID = 0x004C;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScanFilter getScanFilter() {
        ScanFilter filter = null;
        if (proximityUUID != null) {
            final long uuidMSB = proximityUUID.getMostSignificantBits();
            final long uuidLSB = proximityUUID.getLeastSignificantBits();
            // Big-endian layout: the 8 most significant bits-long first, then the least, giving 16
            // bytes.
            byte[] _uuid = ByteBuffer.allocate(16).putLong(uuidMSB).putLong(uuidLSB).array();
            // Only the last two bytes are used later, e.g. major 5 becomes 00 00 00 05 and
            // contributes 00 05; an unset -1 contributes FF FF, which the mask then ignores.
            byte[] _major = ByteBuffer.allocate(4).putInt(major).array();
            byte[] _minor = ByteBuffer.allocate(4).putInt(minor).array();

            ByteArrayOutputStream dbo = new ByteArrayOutputStream();
            dbo.write(0x02);
            dbo.write(0x15); //iBeacon data length
            try {
                dbo.write(_uuid);
                dbo.write(Arrays.copyOfRange(_major, 2, 4));
                dbo.write(Arrays.copyOfRange(_minor, 2, 4));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Trailing byte, paired with a 0x00 mask byte, so it never affects matching; data and
            // mask are both 23 bytes long (2 + 16 + 2 + 2 + 1).
            dbo.write(0x00);

            byte[] manufacturerData = dbo.toByteArray();

            ByteArrayOutputStream mask = new ByteArrayOutputStream();
            mask.write(0x01);
            mask.write(0x01);
            // One mask byte per UUID byte, keeping the mask aligned with the data.
            for(int i = 0; i < _uuid.length; i++) {
                mask.write(0x01);
            }

            if (major != -1) {
                mask.write(0x01);
                mask.write(0x01);
            } else {
                mask.write(0x00);
                mask.write(0x00);
            }
            if (minor != -1) {
                mask.write(0x01);
                mask.write(0x01);
            } else {
                mask.write(0x00);
                mask.write(0x00);
            }

            mask.write(0x00);

            byte[] manufacturerDataMask = mask.toByteArray();

            // A null UUID skips this and the method returns null.
            filter = new ScanFilter.Builder().setManufacturerData(MANUFACTURER_ID, manufacturerData, manufacturerDataMask).build();
        }
        return filter;
    }
}
