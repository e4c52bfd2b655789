/*
 * Provides the setup-mode bar with two buttons. One adds a BLE beacon on the current floor through
 * the SetupOverlay; the other asks for confirmation and then shares the exported setup database as
 * plain text through the system chooser. The constructor registers a listener on the overlay so
 * beacon taps reach the map fragment's onBeaconClicked. onStart and onStop do nothing, so this
 * layer neither adds nor removes an overlay itself.
 */
package com.velnenor.sonymap.actionlayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.data.SetupDatabase;
import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.ui.overlays.SetupOverlay;

import io.incubation.smartoffice.R;

/**
 * Action layer for setup mode.
 */
public class SetupActionLayer extends ActionLayer {

    private SetupOverlay mSetupOverlay;

    /**
     * Constructor for SetupActionLayer
     * @param setupOverlay The active SetupOverlay
     */
    public SetupActionLayer(SetupOverlay setupOverlay) {
        mSetupOverlay = setupOverlay;
        // mBeaconListener is an instance field initializer, which Java runs before the constructor
        // body, so the listener already exists when it is handed to the overlay.
        mSetupOverlay.setListener(mBeaconListener);
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.SETUP;
    }

    @Override
    public void onStart() {
        // nothing
    }

    @Override
    public void onStop() {
       // nothing
    }

    /**
     * Forwards each beacon tap to the fragment together with the overlay that reported it.
     */
    SetupOverlay.BeaconListener mBeaconListener = new SetupOverlay.BeaconListener() {

        @Override
        public void onBeaconClicked(SetupOverlay setupOverlay, BleBeacon beacon) {
            getMapViewFragment().onBeaconClicked(setupOverlay, beacon);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.setup_action_layer, parent, false);

        TextView text1Message = (TextView) view.findViewById(R.id.text1);
        text1Message.setText(R.string.sonymap_settings_header_setup_mode);

        Button addButton = (Button)view.findViewById(R.id.add_beacon);
        addButton.setText(R.string.sonymap_click_to_add_beacon);
        addButton.setOnClickListener(mClickListener);

        Button saveButton = (Button)view.findViewById(R.id.save);
        // Unlike the other labels, this text is resolved through the fragment rather than set by
        // resource id on the button.
        CharSequence text = getMapViewFragment().getText(R.string.sonymap_click_to_share_data);
        saveButton.setText(text);
        saveButton.setOnClickListener(mClickListener);
        return view;
    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike in the pick-location layer, clicks here never dismiss the layer, so the setup
            // bar stays up across repeated adds and shares.
            switch (v.getId()) {
            case R.id.add_beacon:
                doAdd();
                break;
            case R.id.save:
                doSave();
                break;
            }
        }
    };

    private void doAdd() {
        MapView mapView = getMapViewFragment().getMapView();
        // Each press adds through the overlay for whichever floor the fragment is showing at that
        // moment.
        mSetupOverlay.addBleBeacon(getMapViewFragment().getCurrentFloor(), mapView);
    }

    private void doSave() {
        final SonyMapActivity act = getMapViewFragment().getSonyMapActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.setup_upload_title);
        builder.setMessage(R.string.setup_upload_body);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The database is exported only after the user confirms. It is sent as the
                // intent's text body with a fixed subject, and the chooser lets the user pick the
                // receiving app.
                String db = SetupDatabase.outputDatabase(act.getAppContext());
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Ble database");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, db);
                act.startActivity(Intent.createChooser(sharingIntent, "Send via"));
            }
        });
        // The cancel handler does no work of its own; the dialog closes on either button.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //nop
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
