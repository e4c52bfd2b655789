package backend;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import com.velnenor.nlp.scanner.BleRangingManagerCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

import org.robolectric.util.ReflectionHelpers;

/**
 * Beacons heard over Bluetooth, through Robolectric's Bluetooth shadows (the host's part):
 * <pre>
 *     BluetoothAdapter adapter = TestBeacons.switchOn(app);
 *     TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:02:07", 102, 7, -62);
 * </pre>
 */
public final class TestBeacons {

    /** The beacon type of the sample domain's positioning beacons. */
    public static final UUID POSITIONING = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    private TestBeacons() {
    }

    /**
     * Grants the location and Bluetooth permissions and switches Bluetooth on. The ranging manager
     * is process-wide and keeps the scanner of the first test's adapter, so it is made anew.
     */
    public static BluetoothAdapter switchOn(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter =
                ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        ReflectionHelpers.setStaticField(BleRangingManagerCompat.class, "sInstance", null);
        return adapter;
    }

    /** Every running scan hears the iBeacon advertisement once. */
    public static void hear(BluetoothAdapter adapter, UUID type, String address, int major,
            int minor, int rssi) {
        ScanResult result = scanResult(adapter, type, address, major, minor, rssi);
        for (ScanCallback callback : new ArrayList<>(
                shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The scan result of an iBeacon advertisement heard at the signal strength. */
    public static ScanResult scanResult(BluetoothAdapter adapter, UUID type, String address,
            int major, int minor, int rssi) {
        ByteBuffer record = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xFF,
                0x4C, 0, 2, 0x15});
        record.putLong(type.getMostSignificantBits()).putLong(type.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class,
                "parseFromBytes", ReflectionHelpers.ClassParameter.from(byte[].class,
                        record.array()));
        return new ScanResult(adapter.getRemoteDevice(address), scanRecord, rssi,
                SystemClock.elapsedRealtimeNanos());
    }
}
