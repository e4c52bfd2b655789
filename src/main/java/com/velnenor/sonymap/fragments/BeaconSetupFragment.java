/*
 * Edits the setup of one stored BLE beacon: its proximity type, its mount height and the
 * identifiers it advertises. newInstance supplies the beacon and the floor data, and fields copied
 * from the beacon hold the working values that updateDb writes back to SetupDatabase in place of
 * the old record. Configure scans for a nearby beacon and, in onDetected, programs it through
 * BeaconProgrammer. It uses a UUID picked by type, a major built from the building and floor ids,
 * and the smallest free minor on the floor; onCompleted or onFailed then report the result. Read
 * also scans, but after a dialog confirms it, it adopts the found beacon's address and identifiers
 * without programming it.
 */
package com.velnenor.sonymap.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.sonymap.data.FloorPlanData;
import com.velnenor.sonymap.data.SetupDatabase;
import com.velnenor.sonymap.floorplan.FloorPlan;
import com.velnenor.sonymap.floorplan.Way;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.utils.BeaconDetector;
import com.velnenor.sonymap.utils.BeaconProgrammer;
import com.velnenor.sonymap.utils.SetupConstants;

import io.incubation.smartoffice.R;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Lint is silenced for the whole class because it uses API 21 scanning types; at runtime the SDK
 * check in onResume leaves both buttons disabled on older releases, so no scan can start there.
 */
@SuppressLint("NewApi")
public class BeaconSetupFragment extends BaseFragment implements BeaconProgrammer.StatusListener,
        AdapterView.OnItemSelectedListener,
        BeaconDetector.DetectionListener {

    /**
     * Put into the input when the stored height is 0.0, which onResume treats as never set.
     */
    private static final double DEFAULT_MOUNT_HEIGHT = 3.0;

    /**
     * Working copies of the beacon's identity, taken from the beacon in setBeacon and overwritten
     * by a programming run or a read; updateDb takes address, UUID, major, minor, height and type
     * from these fields, and only the location ids and coordinates from mBeacon.
     */
    private String mAddress;
    private int mMajor, mMinor;
    private double mHeight;
    private FloorPlanData mData;
    /**
     * The current stored record; updateDb deletes it and then points it at the replacement, so
     * each later save removes the newest record.
     */
    private BleBeacon mBeacon;
    /**
     * Created in onCreate, which runs on the main thread, so work posted here from programmer
     * callbacks runs on that thread.
     */
    private Handler mHandler;
    private Context mContext;
    private UUID mUuid;
    private TextView mInfoText;
    private Button mBtnConfigure;
    private Button mBtnRead;
    private EditText mHeightInput;
    private RelativeLayout mInputLayout;
    /**
     * Single byte sent through setMode on every programming run.
     */
    private static final byte MODE = 1;

    /**
     * Tx power byte: positioning beacons get 5, every other type gets 1.
     */
    private static final byte POWER_LEVEL_POSITIONING = 5;
    private static final byte POWER_LEVEL_TRIGGER = 1;

    /**
     * Both literals are outside the byte range, and the (byte) casts in onDetected keep only the
     * low 8 bits, so the beacon receives -79 for trigger types and -63 for positioning.
     */
    private static final int RSSI_TRIGGER = 0xb1;
    private static final int RSSI_POSITIONING = 0xc1;

    private static final int ADVERTISING_INTERVAL_MS = 500;

    private Spinner mTypeSpinner;
    private String mProximityType;

    /**
     * No fragment arguments are used; the beacon and data go straight into fields, and onResume
     * and updateDb use both, so a fragment built any other way needs setBeacon and setData before
     * it resumes.
     */
    public static BeaconSetupFragment newInstance(BleBeacon beacon, FloorPlanData data) {
        BeaconSetupFragment beaconFragment = new BeaconSetupFragment();
        beaconFragment.setBeacon(beacon);
        beaconFragment.setData(data);
        return beaconFragment;
    }

    @Override
    public void refreshTitle() {
    }

    @Override
    public LayoutMode getLayoutMode() {
        return LayoutMode.NORMAL;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.beacon_setup;
    }

    @Override
    public int getBackgroundColor() {
        return getActivity().getResources().getColor(R.color.sony_map_fragment_background_color);
    }

    /**
     * Keeps the application context, not the activity, for the database, the scanners, the
     * programmer and the spinner adapter.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        mContext = getSonyMapActivity().getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both buttons start disabled and are turned on again only on API 21 and later, so older
        // devices just see the explanatory text.
        mBtnConfigure.setEnabled(false);
        mBtnRead.setEnabled(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mInputLayout.setVisibility(View.INVISIBLE);
            mInfoText.setText(R.string.setup_non_lolipop_dialog);
        } else {
            mBtnConfigure.setEnabled(true);
            mBtnRead.setEnabled(true);

            // A beacon with no stored type is treated as positioning, and that also decides its
            // UUID, power and RSSI if it is programmed before the spinner is touched.
            if (mBeacon.getProximityType() == null)
                mProximityType = "positioning";
            else
                mProximityType = mBeacon.getProximityType();

            // The spinner labels are also the stored type values: onItemSelected saves the chosen
            // label, so "No Type" is stored literally, and onDetected gives every type except
            // positioning and map the proximity UUID.
            List<String> list = new ArrayList<String>();
            list.add("positioning");
            list.add("room");
            list.add("map");
            list.add("queue");
            list.add("No Type");

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_spinner_dropdown_item, list) {
                // Only the closed spinner view is restyled to size 16 black text; drop-down rows
                // keep the default resource's style.
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTextSize(16);
                    ((TextView) v).setTextColor(getResources().getColorStateList(android.R.color.black));
                    return v;
                }
            };
            dataAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mTypeSpinner.setAdapter(dataAdapter);
            mTypeSpinner.setOnItemSelectedListener(this);
            // Preselects each entry whose label contains the stored type, without animation; the
            // loop does not stop, so the last match wins, and a type not in the list leaves the
            // spinner on its first entry.
            for (int i = 0; i < mTypeSpinner.getAdapter().getCount(); i++) {
                Object spinnerItem = mTypeSpinner.getAdapter().getItem(i);
                if (spinnerItem != null && spinnerItem.toString().contains(mProximityType))
                    mTypeSpinner.setSelection(i, false);
            }
            if (mHeight == 0.0) { // beacon does not have previously set value
                mHeight = DEFAULT_MOUNT_HEIGHT;
            }
            mHeightInput.setText(Double.toString(mHeight));
            // Only the IME DONE action commits the typed height here; configure also reads the
            // field again on its own.
            mHeightInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Returning false leaves the DONE action unconsumed, so the default editor
                        // handling still runs.
                        try {
                            mHeight = Double.parseDouble(mHeightInput.getText().toString());
                            updateDb();
                        } catch (NumberFormatException e) {
                            // Empty or non-numeric text: nothing is saved.
                        }
                    }
                    return false;
                }
            });
            // Shows the identifiers now in the fields, which are the stored ones until a read or a
            // configure replaces them.
            mInfoText.setText("UUID: " + mUuid + "\nMajor: " + mMajor + "\nMinor: " + mMinor);
        }
    }

    @Override
    public void onViewCreated(View inflated) {
        // onResume uses these views without null checks, so they must be bound before it runs.
        Button btnDelete = (Button) inflated.findViewById(R.id.btn_delete);
        mBtnConfigure = (Button) inflated.findViewById(R.id.btn_configure);
        mBtnRead = (Button) inflated.findViewById(R.id.btn_read);
        mHeightInput = (EditText) inflated.findViewById(R.id.height_input);
        mInfoText = (TextView) inflated.findViewById(R.id.beacon_info);
        mTypeSpinner = (Spinner) inflated.findViewById(R.id.proximity_spinner);
        mInputLayout = (RelativeLayout) inflated.findViewById(R.id.input_layout);

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClicked();
            }
        });

        mBtnConfigure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfigureClicked();
            }
        });

        mBtnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReadClicked();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Confirming deletes the stored record, broadcasts BEACONS_CHANGED with no payload so
     * subscribers learn that the beacon set changed, and leaves the screen; cancelling only
     * dismisses the dialog.
     */
    private void onDeleteClicked() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.setup_delete_title);
        dialogBuilder.setMessage(R.string.setup_delete_body);

        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                SetupDatabase db = SetupDatabase.getInstance(mContext);
                db.deleteBeacon(mBeacon);
                PubSubMessenger.getInstance().offerMessage(
                        new PubSubMessage(PubSubMessage.MessageType.BEACONS_CHANGED, (String) null));
                getSonyMapActivity().onBackPressed();
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * The fragment is its own detection listener, so a hit lands in onDetected, which programs the
     * beacon, and a miss lands in onDetectionFailed; the button stays disabled until that miss or
     * the programmer's onCompleted or onFailed turns it back on.
     */
    private void onConfigureClicked() {
        mBtnConfigure.setEnabled(false);
        BeaconDetector detector = new BeaconDetector(mContext, this);
        detector.detect();
        mInfoText.setText(R.string.setup_scanning_info);
    }

    /**
     * Has its own listener, so a found beacon is only shown and optionally adopted, never
     * programmed; the read button comes back on a miss or a No answer but not on Yes, since the
     * screen then closes.
     */
    private void onReadClicked() {
        mBtnRead.setEnabled(false);
        BeaconDetector detector = new BeaconDetector(mContext, new BeaconDetector.DetectionListener() {
            @Override
            public void onDetected(final ScanResult beacon, byte[] advertisement) {
                Resources res = mContext.getResources();
                String name = beacon.getDevice().getName();
                // parseUUID returns the canonical UUID string, which UUID.fromString in the Yes
                // handler turns back into the same UUID.
                final String uuid = parseUUID(advertisement);
                final int minor = parseMinor(advertisement);
                final int major = parseMajor(advertisement);
                final String address = beacon.getDevice().getAddress();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(R.string.setup_read_title);
                dialogBuilder.setMessage(res.getString(R.string.setup_found_info) + "\n" +
                        res.getString(R.string.setup_name_info) + name + "\n" +
                        res.getString(R.string.setup_uuid_info) + uuid + "\n" +
                        res.getString(R.string.setup_major_info) + major + "\n" +
                        res.getString(R.string.setup_minor_info) + minor + "\n\nUse this beacon?");

                dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Adopts the scanned beacon's address and identifiers, while the proximity
                        // type and height stay as already set on this screen.
                        mAddress = address;
                        mUuid = UUID.fromString(uuid);
                        mMajor = major;
                        mMinor = minor;
                        // check set beacon proximity type and correct its proximity id
                        updateDb();
                        PubSubMessenger.getInstance().offerMessage(
                                new PubSubMessage(PubSubMessage.MessageType.BEACONS_CHANGED, (String) null));
                        getSonyMapActivity().onBackPressed();
                    }
                });

                dialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mBtnRead.setEnabled(true);
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }

            @Override
            public void onDetectionFailed() {
                // This listener belongs to the read path, so a miss restores the read button, not
                // configure.
                if (mInfoText != null) {
                    mInfoText.setText(R.string.setup_no_beacon_dialog);
                }
                if (mBtnRead != null) {
                    mBtnRead.setEnabled(true);
                }
            }
        });
        detector.detect();
        mInfoText.setText(R.string.setup_scanning_info);
    }

    /**
     * A scan miss on the configure path turns the configure button back on.
     */
    @Override
    public void onDetectionFailed() {
        if (mInfoText != null) {
            mInfoText.setText(R.string.setup_no_beacon_dialog);
        }
        if (mBtnConfigure != null) {
            mBtnConfigure.setEnabled(true);
        }
    }

    @Override
    public void onDetected(ScanResult beacon, byte[] advertisement) {
        Resources res = mContext.getResources();
        mInfoText.setText(res.getString(R.string.setup_found_info) + "\n" +
                res.getString(R.string.setup_name_info) + beacon.getDevice().getName() + "\n" +
                res.getString(R.string.setup_major_info) + parseMajor(advertisement) + "\n" +
                res.getString(R.string.setup_minor_info) + parseMinor(advertisement) + "\n" +
                res.getString(R.string.setup_setting_up_info));

        // Set before getSmallestMinor so that the beacon's own stored record is left out of the
        // used minors.
        mAddress = beacon.getDevice().getAddress();
        BeaconProgrammer programmer = new BeaconProgrammer(mContext, beacon.getDevice().getAddress(), this);

        // The 16-byte buffer is big-endian, the most significant UUID half first, which matches
        // how parseUUID reads bytes 2 to 17 back. positioning and map each get their own UUID, and
        // room, queue, No Type or any other value gets UUID_PROXIMITY; mUuid is set too, because
        // getSmallestMinor counts only beacons sharing it.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        if (mProximityType.equals("positioning")) {
            bb.putLong(SetupConstants.UUID_POSITIONING.getMostSignificantBits());
            bb.putLong(SetupConstants.UUID_POSITIONING.getLeastSignificantBits());
            mUuid = SetupConstants.UUID_POSITIONING;
        } else if (mProximityType.equals("map")) {
            bb.putLong(SetupConstants.UUID_FLOORPLAN.getMostSignificantBits());
            bb.putLong(SetupConstants.UUID_FLOORPLAN.getLeastSignificantBits());
            mUuid = SetupConstants.UUID_FLOORPLAN;
        } else {
            bb.putLong(SetupConstants.UUID_PROXIMITY.getMostSignificantBits());
            bb.putLong(SetupConstants.UUID_PROXIMITY.getLeastSignificantBits());
            mUuid = SetupConstants.UUID_PROXIMITY;
        }
        try {
            // Takes whatever height is in the field now, even if DONE was never pressed.
            mHeight = Double.parseDouble(mHeightInput.getText().toString());
        } catch (NumberFormatException e) {
            // Empty or non-numeric text: the beacon keeps the height it had.
        }
        programmer.setUuid(bb.array());
        programmer.setInterval(ADVERTISING_INTERVAL_MS);
        // The major is one byte of building id followed by one byte of floor id; each id must
        // parse as a decimal integer and keeps only its low 8 bits, so building 3 and floor 300
        // give {3, 44}.
        byte[] major = { (byte) (Integer.parseInt(mBeacon.getBuildingId()) & 0xFF), (byte) (Integer
                .parseInt(mBeacon.getFloorId()) & 0xFF) };
        // Rebuilds the same value as an int for the database: 3 << 8 plus 44 is 812. The 0xFFFF
        // mask drops the sign extension that a byte above 127 gets when shifted, so 200 gives
        // 51200 and not a negative number.
        mMajor = (major[0] << 8 & 0xFFFF) + (major[1] & 0xFF);
        programmer.setMajor(major);
        // Every programming run picks a minor again: if other beacons with this UUID on the floor
        // use 1, 2 and 4, this gives 3.
        mMinor = getSmallestMinor(mAddress, mUuid);
        // Written big-endian, high byte first, so minor 300 becomes {0x01, 0x2C}.
        byte[] minor = new byte[2];
        minor[1] = (byte) (mMinor & 0xFF);
        minor[0] = (byte) ((mMinor >> 8) & 0xFF);
        programmer.setMinor(minor);
        byte[] mode = { MODE };
        programmer.setMode(mode);

        // Power and RSSI are chosen as a pair: positioning gets its own values, and every other
        // type gets the trigger ones.
        if (mProximityType.equals("positioning")) {
            byte[] power = { POWER_LEVEL_POSITIONING };
            programmer.setTxPower(power);
            byte[] rssi = { (byte) RSSI_POSITIONING };
            programmer.setRssi(rssi);
        } else {
            byte[] power = { POWER_LEVEL_TRIGGER };
            programmer.setTxPower(power);
            byte[] rssi = { (byte) RSSI_TRIGGER };
            programmer.setRssi(rssi);
        }
        // The result arrives through onCompleted or onFailed, which update the screen, and only
        // onCompleted saves to the database.
        programmer.program();
    }

    /**
     * Reads bytes 18 and 19 as a big-endian value: parseAdvertisement reverses them, and this line
     * puts the reversed second byte high, so bytes 0x01, 0x02 give 258.
     */
    private int parseMajor(byte[] advertisement) {
        byte[] majorByteArray = parseAdvertisement(advertisement, 2, 18);
        return ((majorByteArray[1] & 0xFF) << 8) + (majorByteArray[0] & 0xFF);
    }

    /**
     * Same big-endian reading as parseMajor, applied to bytes 20 and 21.
     */
    private int parseMinor(byte[] advertisement) {
        byte[] minorByteArray = parseAdvertisement(advertisement, 2, 20);
        return ((minorByteArray[1] & 0xFF) << 8) + (minorByteArray[0] & 0xFF);
    }

    /**
     * Bytes 2 to 17 form the UUID; each 8-byte half goes through BigInteger, which reads it as
     * big-endian two's complement, so longValue gives exactly those 64 bits, sign included.
     */
    private String parseUUID(byte[] advertisement) {
        byte[] uuidByteArray = Arrays.copyOfRange(advertisement, 2, 18);
        long uuidHigh = new BigInteger(Arrays.copyOfRange(uuidByteArray, 0 * Long.SIZE / Byte.SIZE,
                1 * Long.SIZE / Byte.SIZE)).longValue();
        long uuidLow = new BigInteger(Arrays.copyOfRange(uuidByteArray, 1 * Long.SIZE / Byte.SIZE,
                2 * Long.SIZE / Byte.SIZE)).longValue();
        return new UUID(uuidHigh, uuidLow).toString();
    }

    /**
     * Copies length bytes starting at from, in reverse order: with length 2 and from 18, slot 0
     * gets byte 19 and slot 1 gets byte 18. The advertisement must hold at least from + length
     * bytes.
     */
    private byte[] parseAdvertisement(byte[] advertisement, int length, int from) {
        byte[] parsedAdvertisement = new byte[length];
        for (int i = length - 1; i >= 0; i--)
            parsedAdvertisement[i] = advertisement[length + from - i - 1];
        return parsedAdvertisement;
    }

    /**
     * Returns the smallest minor of at least 1 that no other beacon on this floor with the same
     * UUID uses. Sorting lets one pass stop at the first gap, and duplicates do no harm: used {1,
     * 1, 2} gives 3, because the repeated 1 no longer equals the counter.
     */
    private int getSmallestMinor(String address, UUID uuid) {
        final int firstValidMinor = 1;
        int smallestMinor = firstValidMinor;
        SetupDatabase db = SetupDatabase.getInstance(mContext);
        // The floor comes from mData, not from the beacon's stored building and floor ids.
        List<BleBeacon> beaconsOnFloor = db.getBeacons(mData.getFloor().getBuilding().getBuildingId(), mData.getFloor()
                .getFloorId());
        List<Integer> usedMinors = new ArrayList<Integer>(beaconsOnFloor.size());
        for (BleBeacon b : beaconsOnFloor)
            if (!b.getId().equals(address) && b.getUuid().equals(uuid)) // Do not loop through itself
                usedMinors.add(b.getMinor());
        Collections.sort(usedMinors);
        for (int m : usedMinors) {
            if (smallestMinor < m) { // There was a gap between two used minors on the floor, use smaller one
                break;
            } else if (smallestMinor == m) {
                // Current minor was already in use, increment and check next
                smallestMinor++;
            }
        }
        return smallestMinor;
    }

    /**
     * Copies every identity field from the stored beacon so the screen starts from its saved
     * values.
     */
    public void setBeacon(BleBeacon beacon) {
        mBeacon = beacon;
        mUuid = beacon.getUuid();
        mHeight = beacon.getMountHeight();
        mProximityType = beacon.getProximityType();
        mAddress = beacon.getId();
        mMajor = beacon.getMajor();
        mMinor = beacon.getMinor();
    }

    public BleBeacon getBeacon() {
        return mBeacon;
    }

    public void setData(FloorPlanData data) {
        mData = data;
    }

    /**
     * Programmer callback: the screen update is posted through mHandler, while the database save
     * and the BEACONS_CHANGED broadcast run on the calling thread.
     */
    @Override
    public void onCompleted() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mInfoText.setText(R.string.setup_completed_info);
                mBtnConfigure.setEnabled(true);
            }
        });
        updateDb();
        PubSubMessenger.getInstance().offerMessage(
                new PubSubMessage(PubSubMessage.MessageType.BEACONS_CHANGED, (String) null));
    }

    /**
     * Projects the beacon's latitude and longitude onto the floor plan through its reference
     * points, then takes the room id there; a point that cannot be projected, or one outside every
     * room, gives an empty string, never null.
     */
    public static String getProximityId(FloorPlan floorPlan, BleBeacon beacon) {
        GeoPoint apGeoPoint = new GeoPoint(beacon.getLatitude(),
                beacon.getLongitude());
        PointF p = apGeoPoint.getMapCoords(floorPlan.getRefPoints());

        String proximityId = "";
        if (p != null)
            proximityId = getRoomIdAtLocation(floorPlan, p);

        return proximityId;
    }

    public static String getRoomIdAtLocation(FloorPlan floorPlan, PointF p) {
        String id = findByUuid(floorPlan.getRooms(), p);
        return id != null ? id : "";
    }

    /**
     * Returns the first room in list order whose polygon holds the point and that has a UUID; a
     * containing room without a UUID is skipped and the search goes on.
     */
    private static String findByUuid(List<Way> list, PointF p) {
        for (Way w : list) {
            if (w.withinPolygon(p)) {
                if (w.getUuid() != null)
                    return w.getUuid();
            }
        }
        return null;
    }

    /**
     * Replaces the record rather than editing it: the old one is deleted and a new one keyed by
     * mAddress is added, so after a read with a different address the record under the old address
     * is gone. The location fields come from the previous mBeacon.
     */
    private void updateDb() {
        SetupDatabase db = SetupDatabase.getInstance(mContext);

        db.deleteBeacon(mBeacon);

        BleBeacon beaconToAdd = new BleBeacon(mAddress);
        beaconToAdd.setUuid(mUuid);
        beaconToAdd.setMajor(mMajor);
        beaconToAdd.setMinor(mMinor);
        beaconToAdd.setBuildingId(mBeacon.getBuildingId());
        beaconToAdd.setFloorId(mBeacon.getFloorId());
        beaconToAdd.setLatitude(mBeacon.getLatitude());
        beaconToAdd.setLongitude(mBeacon.getLongitude());
        beaconToAdd.setProximityType(mProximityType);
        // Has to follow the latitude and longitude setters, because getProximityId reads them from
        // beaconToAdd.
        beaconToAdd.setProximityId(getProximityId(mData.getFloorPlan(), beaconToAdd));
        beaconToAdd.setMountHeight(mHeight);
        // Reassigned before the add, so the next updateDb deletes this record and not an older
        // one.
        mBeacon = beaconToAdd;
        db.addBeacon(beaconToAdd);
    }

    /**
     * Posts like onCompleted but saves nothing, so the stored record keeps its earlier values.
     */
    @Override
    public void onFailed() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mInfoText.setText(R.string.setup_failed_info);
                mBtnConfigure.setEnabled(true);
            }
        });
    }

    /**
     * Each selection is saved at once through updateDb without programming the beacon; the new
     * type reaches the hardware only on the next configure.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        mProximityType = (String) parent.getItemAtPosition(pos);

        for (int i = 0; i < mTypeSpinner.getAdapter().getCount(); i++) {
            Object spinnerItem = mTypeSpinner.getAdapter().getItem(i);
            if (spinnerItem != null && mProximityType != null && spinnerItem.toString().contains(mProximityType))
                mTypeSpinner.setSelection(i, false);
        }

        updateDb();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        return;
    }
}
