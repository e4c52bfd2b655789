/*
 * Lets the user pick a room id, stored as a string preference, through a dialog with an
 * autocomplete field. The summary shows the id, or "Off" when none is set. RoomAdapter runs
 * simpleSearch on the current DomainCache for the typed text, keeps only the room results, lists
 * their names and hands back their ids as values. onCreateDialogView builds the dialog view and
 * sets mTextView, then onBindDialogView fills the field with mValue. Closing with the positive
 * button turns the field text into the new value, and empty text becomes null.
 */
package com.velnenor.sonymap.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.domain.frozen.Room;

import io.incubation.smartoffice.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FakeMeetingPreference extends DialogPreference{


    private AutoCompleteTextView mTextView;
    /**
     * The last value set through setValue; null means no room is chosen.
     */
    private String mValue;

    public FakeMeetingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.fake_meeting_dialog);
        updateSummary(null);
    }

    private void updateSummary(String value) {
        // Null shows the literal "Off"; any other value is shown as it is.
        setSummary(value == null ? "Off" : value);
    }


    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        DomainCache cache = DomainCacheHandler.getCurrent();
        mTextView = (AutoCompleteTextView) view.findViewById(R.id.room_id);
        // A fresh adapter is made each time the dialog view is built, bound to whichever cache
        // DomainCacheHandler returns at that moment.
        mTextView.setAdapter(new RoomAdapter(view.getContext(), cache));
        return view;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        Window window = getDialog().getWindow();
        // Forces the soft keyboard to show so the user can type into the room field at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Relies on onCreateDialogView having run first so that mTextView is set. Reopening the
        // dialog shows the stored value, not text left over from a cancelled edit.
        mTextView.setText(mValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When nothing has been persisted, the fallback is null, which leaves the preference
        // showing "Off".
        if (restorePersistedValue) {
            setValue(getPersistedString(null));
        } else {
            setValue((String) defaultValue);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            String candidate = getCurrentValue();
            // The change listener may veto the value, and in that case nothing is persisted or
            // shown.
            if (callChangeListener(candidate)) {
                setValue(candidate);
            }
        }
    }

    private void setValue(String value) {
        // Persists, caches and shows the value in one step, so the stored setting, mValue and the
        // summary stay in step.
        persistString(value);
        mValue = value;
        updateSummary(value);
    }

    private String getCurrentValue() {
        Editable text = mTextView.getText();
        // An empty field is stored as null, which means off.
        return TextUtils.isEmpty(text) ? null : text.toString();
    }

    private static class RoomAdapter extends BaseAdapter implements Filterable {

        private List<Room> mRooms = Collections.emptyList();
        private final DomainCache mCache;
        private Context mContext;

        RoomAdapter(Context context, DomainCache cache) {
            mCache = cache;
            mContext = context;
        }


        @Override
        public int getCount() {
            return mRooms.size();
        }

        @Override
        public Object getItem(int position) {
            // The item is the room id, which AutoCompleteTextView turns into the text placed in
            // the field, while getView shows the room name. The user therefore picks by name, but
            // the id is what gets stored.
            return mRooms.get(position).getRoomId();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Inflates only when no view is recycled; the list item layout must be a TextView
                // for the cast below to succeed.
                view = LayoutInflater.from(mContext).inflate(R.layout.fake_meeting_list_item,
                        parent, false);
            }
            ((TextView) view).setText(mRooms.get(position).getName());
            return view;
        }

        Filter mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filtering runs off the UI thread, as Filter does. The search can return any kind
                // of place, so the loop below keeps only rooms.
                List<Place> placeList = mCache.simpleSearch(constraint.toString());

                List<Room> rooms = new ArrayList<Room>();
                for (Place place : placeList) {
                    if (place.getType() == Place.Type.ROOM) {
                        rooms.add(place.getRoom());
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.count = rooms.size();
                filterResults.values = rooms;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Back on the UI thread, the whole list is replaced and the dropdown refreshed.
                // getCount and getView read mRooms, so they see only the latest results.
                mRooms = (List<Room>) results.values;
                notifyDataSetChanged();
            }
        };

        @Override
        public Filter getFilter() {
            return mFilter;
        }
    }
}
