/*
 * Shows every known field of one room's live status in a simple dialog. newInstance copies the
 * RoomStatus fields and, when the current domain cache knows the room, its name, type, size and
 * accessibility into the argument Bundle. onCreateDialog reads that Bundle and adds one label and
 * value row per field to the inflated container.
 */
package com.velnenor.sonymap.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.RoomStatus;
import com.velnenor.sonymap.domain.frozen.Room;

import io.incubation.smartoffice.R;

public class RoomStatusDetailsDialogFragment extends DialogFragment {

    public static RoomStatusDetailsDialogFragment newInstance(RoomStatus status) {
        Bundle args = new Bundle();

        args.putString("id", status.id);
        // Availability is stored only when present, so the dialog then shows an empty value for
        // it.
        if (status.availability != null) {
            args.putString("availability", status.availability.toString());
        }
        args.putBoolean("occupied", status.occupied);
        args.putBoolean("bookable", status.bookable);
        args.putBoolean("booked", status.booked);
        args.putString("bookedChangesAt", status.bookedChangesAt);

        // If the cache has no room with this id, the name, type and accessibility rows stay empty
        // and size falls back to getInt's default of 0, shown as "0".
        Room room = DomainCacheHandler.getCurrent().roomById(status.id);
        if (room != null) {
            args.putString("name", room.getName());
            args.putString("type", room.getType());
            args.putInt("size", room.getSize());
            args.putString("accessibility", room.getAccessibility().toString());
        }

        RoomStatusDetailsDialogFragment fragment = new RoomStatusDetailsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Room status");

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The view is inflated without a parent because AlertDialog attaches it later through
        // setView.
        View content = inflater.inflate(R.layout.room_status_details, null, false);
        ViewGroup container = (ViewGroup) content.findViewById(R.id.container);

        Bundle args = getArguments();
        addItem(inflater, container, "id", args.getString("id"));
        addItem(inflater, container, "name", args.getString("name"));
        addItem(inflater, container, "type", args.getString("type"));
        addItem(inflater, container, "size", Integer.toString(args.getInt("size")));
        addItem(inflater, container, "accessibility", args.getString("accessibility"));
        addItem(inflater, container, "availability", args.getString("availability"));
        addItem(inflater, container, "occupied", Boolean.toString(args.getBoolean("occupied")));
        addItem(inflater, container, "bookable", Boolean.toString(args.getBoolean("bookable")));
        addItem(inflater, container, "booked", Boolean.toString(args.getBoolean("booked")));
        addItem(inflater, container, "changesAt", args.getString("bookedChangesAt"));

        builder.setView(content);
        builder.setPositiveButton(R.string.sonymap_ok, null);

        return builder.create();
    }

    private void addItem(LayoutInflater inflater, ViewGroup container, String label, String text) {
        // The container is passed only for layout parameters; attachToRoot is false, so the row is
        // added once, by addView below.
        View view = inflater.inflate(R.layout.room_status_details_item, container, false);
        ((TextView) view.findViewById(R.id.label)).setText(label);
        ((TextView) view.findViewById(R.id.text)).setText(text);
        container.addView(view);
    }
}
