package com.velnenor.nlp.shared.beacon;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.UUID;

/**
 * BLE beacon.
 */
public class BleBeacon extends AbstractBeacon {

    /**
     * Defaults like this one are applied only by the id constructor. The copy constructor takes
     * the source's values.
     */
    private static final double LOSS_PER_METER = 0.0;

    // The default mount height of BLE beacons in meters.
    public static final double MOUNT_HEIGHT = 3.0;

    // The default RSSI threshold for ignoring BLE beacons.
    public static final int RSSI_THRESHOLD = -99;

    private static final double NOISE = 50;

    /**
     * Static, so every BleBeacon instance shares this one lock for scan record access.
     */
    private static final Object SCAN_RECORD_LOCK = new Object();

    private UUID mUuid;
    private int mMajor;
    private int mMinor;
    private byte[] mScanRecord;

    /**
     * Copy constructor
     *
     * @param beacon the beacon to copy.
     */
    public BleBeacon(BleBeacon beacon) {
        super(beacon);
        mUuid = beacon.getUuid();
        mMajor = beacon.getMajor();
        mMinor = beacon.getMinor();
        // getScanRecord returns a clone, so the two beacons never share the array. The record is
        // not parsed again here.
        mScanRecord = beacon.getScanRecord();
    }

    /**
     * Constructor
     *
     * @param id the bluetooth address of the beacon.
     */
    public BleBeacon(String id) {
        super(id);
        mRssiThreshold = RSSI_THRESHOLD;
        mLossPerMeter = LOSS_PER_METER;
        mNoise = NOISE;
        mMajor = 0;
        mMinor = 0;
    }

    /**
     * Set the uuid of the beacon.
     *
     * @param uuid the uuid of the beacon.
     */
    public void setUuid(UUID uuid) {
        mUuid = uuid;
    }

    /**
     * Get the uuid of the beacon.
     *
     * @return the uuid of the beacon.
     */
    public UUID getUuid() {
        return mUuid;
    }

    /**
     * Set the major of the beacon.
     *
     * @param major the major of the beacon.
     */
    public void setMajor(int major) {
        mMajor = major;
    }

    /**
     * Get the major of the beacon.
     *
     * @return the major of the beacon.
     */
    public int getMajor() {
        return mMajor;
    }

    /**
     * Set the minor of the beacon.
     *
     * @param minor the minor of the beacon.
     */
    public void setMinor(int minor) {
        mMinor = minor;
    }

    /**
     * Get the minor of the beacon.
     *
     * @return the minor of the beacon.
     */
    public int getMinor() {
        return mMinor;
    }

    /**
     * Set the scan record of the beacon.
     *
     * @param scanRecord the scan record of the beacon.
     */
    public void setScanRecord(byte[] scanRecord) {
        synchronized (SCAN_RECORD_LOCK) {
            // Store a clone so later changes to the caller's array do not affect this beacon.
            mScanRecord = scanRecord != null ? scanRecord.clone() : null;
        }
        // Fields change only if a matching advertisement structure is found. Otherwise the
        // previous UUID, major, minor and TX power are kept.
        parseScanRecord();
    }

    /**
     * Get the scan record of the beacon.
     *
     * @return the scan record of the beacon.
     */
    public byte[] getScanRecord() {
        synchronized (SCAN_RECORD_LOCK) {
            byte[] scanRecordClone = null;
            if (mScanRecord != null) {
                scanRecordClone = mScanRecord.clone();
            }
            return scanRecordClone;
        }
    }

    /**
     * Parse the advertisement scan record for the UUID, Major, Minor and power information.
     */
    private void parseScanRecord() {
        byte[] scanRecord;
        synchronized (SCAN_RECORD_LOCK) {
            if (mScanRecord == null) {
                return;
            }
            // Parse a private copy so the shared lock is not held during parsing.
            scanRecord = mScanRecord.clone();
        }
        int mStartByte = 0;
        boolean patternFound = false;
        while (mStartByte < scanRecord.length) {
            try {
                // The length byte counts the type byte plus the value, so the value has parLength
                // - 1 bytes. The byte is signed, and a length of 0 or less makes copyOfRange throw
                // IllegalArgumentException, which ends the loop. A length running past the end is
                // zero-padded by copyOfRange.
                int parLength = scanRecord[mStartByte++];
                byte parType = scanRecord[mStartByte++];
                byte[] parValue = Arrays.copyOfRange(scanRecord, mStartByte,
                    mStartByte + parLength - 1);
                mStartByte += parLength - 1;
                // 26 = 1 type byte + 25 value bytes: 2 company id, 2 type, 16 UUID, 2 major, 2
                // minor and 1 TX power.
                if (parType == (byte)0xFF && parLength == 26) { // Apple iBeacon
                    // Company identifier
                    byte[] companyId = Arrays.copyOfRange(parValue, 0, 2);
                    patternFound = Arrays.equals(companyId, new byte[]{(byte)0x4C, (byte)0x00});
                    if (patternFound) {
                        // Beacon type indicator
                        byte[] beaconType = Arrays.copyOfRange(parValue, 2, 4);
                        patternFound = Arrays.equals(beaconType, new byte[]{(byte)0x02, (byte)0x15});
                        if (patternFound) {
                            byte[] uuid = Arrays.copyOfRange(parValue, 4, 20);
                            // BigInteger reads big-endian two's complement, and longValue keeps
                            // the low 64 bits, so 8 bytes map exactly onto each half.
                            long mostSigBits = new BigInteger(Arrays.copyOfRange(uuid, 0, 8))
                                .longValue();
                            long leastSigBits = new BigInteger(Arrays.copyOfRange(uuid, 8, 16))
                                .longValue();
                            mUuid = new UUID(mostSigBits, leastSigBits);
                            byte[] major = Arrays.copyOfRange(parValue, 20, 22);
                            // Unsigned big-endian 16 bits, range 0..65535. For example, bytes 0x01
                            // 0x02 give 258.
                            mMajor = (major[0] & 0xff) << 8 | (major[1] & 0xff);
                            byte[] minor = Arrays.copyOfRange(parValue, 22, 24);
                            mMinor = (minor[0] & 0xff) << 8 | (minor[1] & 0xff);
                            byte[] txPower = Arrays.copyOfRange(parValue, 24, 25);
                            // A single signed byte, range -128..127. For example, 0xC5 gives -59
                            // dBm.
                            mTxPower = new BigInteger(txPower).intValue();
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) { // that's the end of the packet data
                // Reading a length or type byte past the array end lands here and stops parsing.
                break;
            } catch (IllegalArgumentException e) { // invalid scan record
                break;
            }
        }
    }

    /**
     * Get the reference TX power. Get it from the advertisement scan record.
     *
     * @return the reference TX power in dBm.
     */
    @Override
    public int getTxPower() {
        return mTxPower;
    }

}
