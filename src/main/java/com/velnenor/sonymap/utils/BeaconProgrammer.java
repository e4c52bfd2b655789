/*
 * Collects configuration writes for one BLE device, each keyed by a characteristic UUID, and
 * applies them in a single GATT session. program() arms a ten-second overall deadline and
 * connects. Each attempt copies the pending writes, appends the reboot write last, and gives them
 * to a fresh GattCallback. That callback discovers the config service, then writes the
 * characteristics one at a time, each write waiting for the previous write's result. A successful
 * reboot write leads to onCompleted. Any GATT failure disconnects and leads to onFailed, which
 * reconnects until the retry limit or the deadline ends the run. The listener then receives
 * exactly one result.
 */
package com.velnenor.sonymap.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.velnenor.debug.Debug;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@SuppressLint("NewApi")
public class BeaconProgrammer {

    /**
     * Delay between a GATT result and the posted success or failure handling, giving the
     * disconnect time to take effect.
     */
    private static final long NEW_CONNECTION_TIMEOUT_MS = 1000;
    /**
     * Deadline for the whole run, counted from program(), across all retries.
     */
    private static final long FAIL_TIMEOUT_MS = 10000;
    /**
     * Failed attempts allowed before the listener is told the run failed.
     */
    private static final int RETRIES_THRESHOLD = 5;

    private static final int ID_BYTES = 4;
    private static final int NAME_BYTES = 12;

    /**
     * Interval bytes are in units of 100 ms.
     */
    private static final int INTERVAL_SCALE = 100;

    private Context mContext;
    private BluetoothAdapter mAdapter;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    /**
     * Pending writes, at most one per characteristic UUID, kept in the order they were last set.
     */
    private List<Pair<UUID, byte[]>> mRequests;
    private Handler mHandler;
    /**
     * Count of failed attempts in the current run; program() resets it.
     */
    private int mRetries;
    private StatusListener mListener;

    // Beacon configuration password, written to the reboot characteristic
    private static final byte[] PASSWORD = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * getRemoteDevice rejects a malformed address with IllegalArgumentException; the Handler binds
     * to the calling thread's Looper.
     */
    public BeaconProgrammer(Context context, String address, StatusListener listener) {

        mContext = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager.getAdapter();
        mDevice = mAdapter.getRemoteDevice(address);
        mRequests = new ArrayList<>();
        mHandler = new Handler();
        mListener = listener;
    }

    public void program() {

        mRetries = 0;
        // With nothing queued no connection is made and success is reported at once, without a
        // reboot write.
        if(mRequests.size() > 0) {
            mHandler.postDelayed(mTimeoutRunnable, FAIL_TIMEOUT_MS);
            connect(mRequests);
        } else {
            onCompleted();
        }
    }

    private void disconnect() {

        if(mGatt != null) {
            mGatt.disconnect();
        }
    }

    private boolean connect(List<Pair<UUID, byte[]>> messages) {

        boolean status = false;

        if(mAdapter != null && mDevice != null) {
            GattCallback callback = new GattCallback();
            // The copy keeps the reboot entry out of mRequests, so a retry does not append it a
            // second time.
            List<Pair<UUID, byte[]>> sequence = new ArrayList<>(messages);
            sequence.add(Pair.create(SetupConstants.CONFIG_REBOOT_CHARACTERISTIC_UUID, PASSWORD));
            callback.setMessages(sequence);
            // autoConnect is false, so this is a direct, one-off connection attempt.
            mGatt = mDevice.connectGatt(mContext, false, callback);
            refreshDeviceCache();
            status = true;
        }

        return status;
    }

    private Runnable mTimeoutRunnable = new Runnable() {

        @Override
        public void run() {

            // Setting the count to the limit makes the increment in onFailed pass it, ending the
            // run without another reconnect.
            mRetries = RETRIES_THRESHOLD;
            disconnect();
            onFailed();
        }
    };

    protected void onFailed() {

        mRetries++;
        // Example: with a limit of 5, the first four failures reconnect and the fifth stops the
        // run.
        if(mRetries >= RETRIES_THRESHOLD) {
            mHandler.removeCallbacks(mTimeoutRunnable);
            disconnect();
            mListener.onFailed();
        } else {
            connect(mRequests);
        }
    }

    protected void onCompleted() {

        // Removing the deadline stops a late onFailed from reaching the listener after success.
        mHandler.removeCallbacks(mTimeoutRunnable);
        disconnect();
        mListener.onCompleted();
    }

    public void setUuid(byte[] uuid) {

        if(uuid.length != 16) {
            throw new IllegalArgumentException("A UUID is a 16 byte value");
        }

        // A new value for a characteristic replaces any earlier one and moves to the end of the
        // write order.
        addNewRequest(Pair.create(SetupConstants.CONFIG_UUID_CHARACTERISTIC_UUID, uuid));
    }

    public boolean removeUuid() {

        return removeRequest(SetupConstants.CONFIG_UUID_CHARACTERISTIC_UUID);
    }

    public void setMajor(byte[] major) {

        if(major.length != 2) {
            throw new IllegalArgumentException("A Major is a 2 byte value");
        }

        addNewRequest(Pair.create(SetupConstants.CONFIG_MAJOR_CHARACTERISTIC_UUID, major));
    }

    public boolean removeMajor() {

        return removeRequest(SetupConstants.CONFIG_MAJOR_CHARACTERISTIC_UUID);
    }

    public void setMinor(byte[] minor) {

        if(minor.length != 2) {
            throw new IllegalArgumentException("A Minor is a 2 byte value");
        }

        addNewRequest(Pair.create(SetupConstants.CONFIG_MINOR_CHARACTERISTIC_UUID, minor));
    }

    public boolean removeMinor() {

        return removeRequest(SetupConstants.CONFIG_MINOR_CHARACTERISTIC_UUID);
    }

    public void setRssi(byte[] rssi) {

        // A Java byte is at least -128, so only the upper bound needs checking.
        if(rssi.length != 1 || rssi[0] > 0){
            throw new IllegalArgumentException("Rssi is a one byte value in the range [-128,0]");
        }

        addNewRequest(Pair.create(SetupConstants.CONFIG_RSSI_CHARACTERISTIC_UUID, rssi));
    }

    public boolean removeRssi() {

        return removeRequest(SetupConstants.CONFIG_RSSI_CHARACTERISTIC_UUID);
    }

    public void setInterval(int intervalMs) {

        if(intervalMs < 100 || intervalMs > 10000) {
            throw new IllegalArgumentException("Interval is in the range [100,10000] ms");
        }
        // Integer division drops the remainder: 250 ms becomes 2 (200 ms), and 10000 ms becomes
        // 100, which still fits in a signed byte.
        byte[] intervallBytes = new byte[]{(byte)(intervalMs / INTERVAL_SCALE)};
        setInterval(intervallBytes);
    }

    public void setInterval(byte[] interval) {

        if(interval.length != 1 || interval[0] < 1 || interval[0] > 100) {
            throw new IllegalArgumentException("Interval is a one byte value in the range [1,100]");
        }

        addNewRequest(Pair.create(SetupConstants.CONFIG_INTERVAL_CHARACTERISTIC_UUID, interval));
    }

    public boolean removeInterval() {

        return removeRequest(SetupConstants.CONFIG_INTERVAL_CHARACTERISTIC_UUID);
    }

    public void setTxPower(byte[] txPower){

        // Only values 1 through 6 pass this check.
        if(txPower.length != 1 || txPower[0] <= 0 || txPower[0] >= 7) {
            throw new IllegalArgumentException("Interval is a one byte value in the range [0,7]");
        }

        addNewRequest(Pair.create(SetupConstants.CONFIG_POWER_CHARACTERISTIC_UUID, txPower));
    }

    public boolean removeTxPower() {

        return removeRequest(SetupConstants.CONFIG_POWER_CHARACTERISTIC_UUID);
    }

    public void setMode(byte[] mode) {

        if(mode.length != 1 || (mode[0] != 0 && mode[0] != 1)) {
            throw new IllegalArgumentException("Mode is a one bit value");
        }

        addNewRequest(Pair.create(SetupConstants.CONFIG_MODE_CHARACTERISTIC_UUID, mode));
    }

    public boolean removeMode() {

        return removeRequest(SetupConstants.CONFIG_MODE_CHARACTERISTIC_UUID);
    }

    public void setName(byte[] name) {

        // Any length up to NAME_BYTES is accepted, including an empty array.
        if(name.length > NAME_BYTES) {
            throw new IllegalArgumentException("Name is a " + NAME_BYTES + " bytes value");
        }
        addNewRequest(Pair.create(SetupConstants.CONFIG_NAME_CHARACTERISTIC_UUID, name));
    }

    public void setId(byte[] id) {

        if(id.length != ID_BYTES) {
            throw new IllegalArgumentException("Serial id is a " + ID_BYTES + " bytes value");
        }
        addNewRequest(Pair.create(SetupConstants.CONFIG_SERIAL_ID_CHARACTERISTIC_UUID, id));
    }

    public boolean removeName() {

        return removeRequest(SetupConstants.CONFIG_NAME_CHARACTERISTIC_UUID);
    }

    private void addNewRequest(Pair<UUID, byte[]> request) {

        // Removing first keeps mRequests at one entry per UUID, which is why removeRequest can
        // stop at the first match.
        removeRequest(request.first);
        mRequests.add(request);
    }

    private boolean removeRequest(UUID uuid) {

        Iterator<Pair<UUID, byte[]>> itr = mRequests.iterator();
        while (itr.hasNext()) {
            Pair<UUID, byte[]> pair = itr.next();
            if(pair.first.equals(uuid)) {
                itr.remove();
                return true;
            }
        }

        return false;
    }

    /**
     * Calls the GATT client's non-public refresh method through reflection, so a missing or
     * failing method only logs in debug mode and returns false.
     */
    private boolean refreshDeviceCache(){

        try {
            BluetoothGatt gatt = mGatt;
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        }
        catch (RuntimeException e) {
            // Unchecked exceptions propagate; only the checked reflection exceptions are caught
            // and logged.
            throw e;
        } catch (Exception e) {
            if(Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), "Device cache could not be refreshed");
            }
        }
        return false;
    }

    /**
     * One instance is made per connection attempt, so its message list and write queue never carry
     * over between attempts.
     */
    private class GattCallback extends BluetoothGattCallback {

        private List<Pair<UUID, byte[]>> mMessages;
        /**
         * Characteristics already holding their values; each successful write takes the next one
         * from the head.
         */
        private Queue<BluetoothGattCharacteristic> mCharacteristicsQueue;

        public void setMessages(List<Pair<UUID, byte[]>> messages) {

            mMessages = messages;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // A failed connection status disconnects and closes this client. No retry is scheduled
            // here, so the overall timeout ends that attempt.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                gatt.close();
            } else if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Writes cannot start until discovery completes and onServicesDiscovered runs.
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // Closing after disconnection releases this attempt's client, including after the
                // disconnect done by onCompleted or onFailed.
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if(status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                // The failure is handled after a short delay, so onFailed runs after the
                // disconnect begins.
                mHandler.postDelayed(mFailRunnable, NEW_CONNECTION_TIMEOUT_MS);
            } else {
                BluetoothGattService configService = gatt.getService(SetupConstants.CONFIG_SERVICE_UUID);
                if(configService == null) {
                    gatt.disconnect();
                    mHandler.postDelayed(mFailRunnable, NEW_CONNECTION_TIMEOUT_MS);
                } else {
                    // Queue order follows the message list, so the reboot characteristic, added
                    // last in connect, is written last.
                    mCharacteristicsQueue = new ArrayDeque<>();
                    for (Pair<UUID, byte[]> message : mMessages) {
                        BluetoothGattCharacteristic characteristic = configService.getCharacteristic(message.first);
                        // The value is stored on the characteristic object now;
                        // writeCharacteristic later sends whatever it holds.
                        characteristic.setValue(message.second);
                        mCharacteristicsQueue.add(characteristic);
                    }

                    if(mCharacteristicsQueue.peek() != null) {
                        // Only the first write starts here; the rest are chained from
                        // onCharacteristicWrite.
                        gatt.writeCharacteristic(mCharacteristicsQueue.poll());
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if(status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                mHandler.postDelayed(mFailRunnable, NEW_CONNECTION_TIMEOUT_MS);
            } else {
                // The reboot write is the last step of an attempt, so success is reported after
                // the delay and no further write is sent.
                if(characteristic.getUuid().equals(SetupConstants.CONFIG_REBOOT_CHARACTERISTIC_UUID)) {
                    mHandler.postDelayed(mSuccessRunnable, NEW_CONNECTION_TIMEOUT_MS);
                } else if(mCharacteristicsQueue.peek() != null) {
                    gatt.writeCharacteristic(mCharacteristicsQueue.poll());
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // A failed read is handled like a failed write.
            if(status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                mHandler.postDelayed(mFailRunnable, NEW_CONNECTION_TIMEOUT_MS);
            }
        }

        /**
         * Runs on the outer Handler's thread, so onFailed and its reconnect run on that thread.
         */
        private Runnable mFailRunnable = new Runnable() {

            @Override
            public void run() {

                onFailed();
            }
        };

        private Runnable mSuccessRunnable = new Runnable() {

            @Override
            public void run() {

                onCompleted();
            }
        };
    }

    /**
     * Exactly one of these methods is called per program() run.
     */
    public interface StatusListener {

        void onCompleted();
        void onFailed();
    }
}
