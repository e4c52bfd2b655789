package com.velnenor.sonymap.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.incubation.smartoffice.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a dialog with options to take or select an image to display in the profile page.
 */
public class ImageChooserDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{

    private static final Class<?> TAG = ImageChooserDialogFragment.class;

    private static final String FRAGMENT_TAG = "image-chooser-dialog";
    private static final String KEY_CAPTURE_INTENT = "capture-intent";
    private static final String KEY_PICK_INTENT = "pick-intent";
    private static final String KEY_SHOW_REMOVE = "show-remove";

    private Adapter mAdapter;

    /**
     * Shows the dialog in the context of a Fragment.
     * @param context The context in which the dialog is to be created.
     * @param fm The FragmentManager handling the context in which the dialog will live.
     * @param outFile A file used for saving a captured image.
     * @param <T> Must be both a Fragment and implement Listener.
     */
    public static <T extends Fragment & Listener> void forFragment(Context context, FragmentManager fm, File outFile, boolean showRemove, T listener) {
        // The listener becomes the target fragment, and getListener prefers it over the activity.
        // Request code 0 is not read anywhere in this class.
        ImageChooserDialogFragment frag = create(context, outFile, showRemove);
        frag.setTargetFragment(listener, 0);
        frag.show(fm, FRAGMENT_TAG);
    }

    /**
     * Shows the dialog in the context of an AppCompatActivity.
     * @param context The context in which the dialog is to be created.
     * @param fm The FragmentManager handling the context in which the dialog will live.
     * @param outFile A file used for saving a captured image.
     * @param <T> Must be both an AppCompatActivity and implement Listener.
     */
    public static <T extends AppCompatActivity & Listener> void forActivity(Context context, FragmentManager fm, File outFile, boolean showRemove) {
        // There is no target fragment, so results go to the host activity. If that activity does
        // not implement Listener, choices are dropped. T only documents this requirement and is
        // not checked against any argument.
        ImageChooserDialogFragment frag = create(context, outFile, showRemove);
        frag.setTargetFragment(null, 0);
        frag.show(fm, FRAGMENT_TAG);
    }

    private static ImageChooserDialogFragment create(Context context, File outFile, boolean showRemove) {
        // Both intents are built now and kept in the arguments bundle, which is restored with the
        // fragment, so they survive recreation.
        Intent captureIntent = ImagePicker.getCaptureIntent(context, outFile);
        Intent pickIntent = ImagePicker.getPickIntent(context);

        ImageChooserDialogFragment frag = new ImageChooserDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_CAPTURE_INTENT, captureIntent);
        args.putParcelable(KEY_PICK_INTENT, pickIntent);
        args.putBoolean(KEY_SHOW_REMOVE, showRemove);

        frag.setArguments(args);

        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        // mAdapter is set only here, and onClick depends on it.
        mAdapter = new Adapter(createItems());
        builder.setAdapter(mAdapter, this);

        return builder.create();
    }

    private List<DisplayItem> createItems() {
        List<DisplayItem> items = new ArrayList<>();

        // Item order decides the position reported to onClick: capture is 0, pick is 1, and remove
        // is 2 when shown.
        Intent captureIntent = getArguments().getParcelable(KEY_CAPTURE_INTENT);
        items.add(new DisplayItem(captureIntent, R.drawable.ic_photo_camera_white_24dp, R.string.profile_image_capture));

        Intent pickIntent = getArguments().getParcelable(KEY_PICK_INTENT);
        items.add(new DisplayItem(pickIntent, R.drawable.ic_photo_library_white_24dp, R.string.profile_image_pick));

        if (getArguments().getBoolean(KEY_SHOW_REMOVE)) {
            items.add(DisplayItem.REMOVE_IMAGE);
        }
        return items;
    }

    @Override
    public void onClick(DialogInterface dialog, int position) {
        DisplayItem item = (DisplayItem)mAdapter.getItem(position);
        dispatchResult(item);
    }

    private void dispatchResult(DisplayItem item) {
        Listener listener = getListener();
        if (listener!=null) {
            // REMOVE_IMAGE is matched by reference. It is the only item that has no intent.
            if (item == DisplayItem.REMOVE_IMAGE) {
                listener.onRemoveImageChosen();
            } else {
                listener.onIntentChosen(item.mIntent);
            }
        }
    }

    private Listener getListener() {
        Listener listener;
        // Checks the target fragment first, then the activity. Returns null if neither implements
        // Listener, in which case dispatchResult does nothing.
        Fragment target = getTargetFragment();
        if (target instanceof Listener) {
            listener = (Listener)target;
        } else {
            Activity a = getActivity();
            listener = a instanceof Listener ? (Listener)a : null;
        }
        return listener;
    }

    /**
     * Listener of this dialog. If not using the fragment based variant, the activity must
     * implement Listener. In that case this listener will be the activity from which the
     * dialog was started.
     */
    public interface Listener {
        /**
         * Communicates the result of the dialog. Starts the request for an image from the chosen intent.
         * @param intent The intent that was chosen for the dialog.
         */
        void onIntentChosen(Intent intent);

        void onRemoveImageChosen();
    }

    private static class DisplayItem {
        /**
         * A shared instance that dispatchResult compares by identity, so no other remove item
         * should be created.
         */
        static final DisplayItem REMOVE_IMAGE = new DisplayItem(null, R.drawable.ic_clear_white_24dp, R.string.profile_image_remove);

        final Intent mIntent;
        final int mIconId;
        final int mTextId;

        DisplayItem(Intent intent, int iconId, int textId) {
            mIntent = intent;
            mIconId = iconId;
            mTextId = textId;
        }
    }

    private static class Adapter extends BaseAdapter {
        private final List<DisplayItem> mItems;

        Adapter(List<DisplayItem> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply the positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view;
            // Recycled rows are reused. Icon and text are rebound every time, so no stale content
            // remains.
            if (convertView!=null) {
                view = convertView;
            } else {
                view = inflater.inflate(R.layout.image_chooser_item, parent, false);
            }

            ImageView image = (ImageView) view.findViewById(com.velnenor.nlp.R.id.image);
            TextView text = (TextView) view.findViewById(com.velnenor.nlp.R.id.text);

            DisplayItem item = mItems.get(position);

            image.setImageResource(item.mIconId);
            text.setText(item.mTextId);

            return view;
        }
    }
}
