/*
 * Shows a dialog that shares the current map location with one recipient, together with an
 * optional short message. The constructor looks up the floor name for the point's building and
 * floor in the map cache and shows it with the recipient's email. A TextWatcher caps the message
 * at MAX_MESSAGE_LENGTH characters. The share button passes the point, the recipient id and the
 * text to LocationShareUtils. The share, cancel and (on API 17 and up) dismiss outcomes are each
 * logged as analytics events.
 */
package com.velnenor.sonymap.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ericsson.indoormaps.model.GeoPoint;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.data.MapCacheHandler;
import com.velnenor.sonymap.data.SearchData;
import com.velnenor.sonymap.utils.GATracker;
import com.velnenor.sonymap.utils.LocationShareUtils;

import io.incubation.smartoffice.R;

public class SendLocationMessageDialogHelper {

    /**
     * Character limit enforced in afterTextChanged and shown in the too-long toast.
     */
    private static final int MAX_MESSAGE_LENGTH = 70;
    private final GeoPoint mGeoPoint;
    private Activity mAct;
    private String mRecipientId;
    private EditText mEditText;
    private ApplicationContext mAppCtx;

    public SendLocationMessageDialogHelper(final Activity act, final MapCacheHandler m,
            final GeoPoint currentPoint, String recipientId, String email) {
        mAct = act;
        mAppCtx = new ApplicationContext(act);
        mGeoPoint = currentPoint;
        mRecipientId = recipientId;

        GATracker.trackScreen(act, "/SonyMap/SendLocationMessageDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        View v = act.getLayoutInflater().inflate(R.layout.send_location_dialog, null);
        mEditText = (EditText) v.findViewById(R.id.location_message);

        // Stays empty when the cache has no search data for this building and floor.
        String floorName = "";
        final SearchData sd = m.getSearchDataFromBuildingAndFloor(currentPoint.getBuildingId(), currentPoint.getFloorId());
        if (sd != null) {
            floorName = sd.getFloorName();
        }

        TextView textView = (TextView) v.findViewById(R.id.location_location);
        textView.setText(floorName);

        textView = (TextView) v.findViewById(R.id.location_recipient);
        textView.setText(email);

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                    final int count) {

            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                    final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Example: pasting 80 characters shows the toast and keeps the first 70. The
                // deletion re-enters the watcher, but the length is then 70, so no second toast
                // appears.
                if (s.length() > MAX_MESSAGE_LENGTH) {
                    Toast.makeText(mAct, mAct.getString(R.string.sonymap_share_location_message_too_long,
                            Integer.toString(MAX_MESSAGE_LENGTH)), Toast.LENGTH_SHORT).show();

                    s.delete(MAX_MESSAGE_LENGTH, s.length());
                }
            }
        });

        builder.setView(v).setTitle(R.string.sonymap_share_location_dialog_title);

        builder = builder.setPositiveButton(R.string.sonymap_share_location_dialog_share,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        String text = mEditText.getText().toString();
                        // The text can be empty and is never longer than 70 characters because of
                        // the watcher.
                        LocationShareUtils.shareGeoLocation(mAppCtx, mGeoPoint, mRecipientId,
                                text);
                        GATracker.trackEvent(mAct, GATracker.GACategory.APP, GATracker.GAAction.CLICKED,
                                "share_position");
                    }
                }

        );

        builder = builder.setNegativeButton(R.string.sonymap_share_location_dialog_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        GATracker.trackEvent(mAct, GATracker.GACategory.APP, GATracker.GAAction.CLICKED,
                                "share_position_canceled");

                    }
                }
        );
        // Pressing either button also closes the dialog, so on API 17 and up this dismiss event is
        // logged in addition to the share or cancel event.
        DialogUtil.setOnDismissListenerV17Api(builder, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                GATracker.trackEvent(mAct, GATracker.GACategory.APP, GATracker.GAAction.CLICKED,
                        "share_position_dismissed");
            }
        });

        final AlertDialog dialog = builder.create();
        // A touch outside the dialog does not cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Selecting all text lets typing replace any text the layout put in the field.
        mEditText.selectAll();
        // The listener is attached before requestFocus, so the focus gained there already forces
        // the soft keyboard open.
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    dialog.getWindow().setSoftInputMode(WindowManager
                            .LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        mEditText.requestFocus();

    }

    /**
     * The instance stays reachable through its dialog listeners, so nothing needs to hold it.
     */
    public static void create(Activity act, MapCacheHandler cacheHandler, GeoPoint currentPoint, String recipientId, String email) {
        new SendLocationMessageDialogHelper(act, cacheHandler, currentPoint, recipientId, email);
    }
}
