/*
 * Binds rows of a people cursor into search list items, showing each person's name, email and a
 * favorite star. The adapter starts without a cursor, and a caller fills it later through
 * swapCursor. newView inflates each row once and tints its face icon. bindView fills the row for
 * the current cursor position and needs the columns "user_id", "full_name", "data1" and
 * "favorite", or getColumnIndexOrThrow throws. The star's click listener is built on each bind, so
 * it always reflects the row's current favorite state.
 */
package com.velnenor.sonymap.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.ui.ItemClickActions;
import com.velnenor.sonymap.ui.SearchViewTag;
import com.velnenor.sonymap.ui.UiUtils;
import com.velnenor.sonymap.utils.StringUtils;

import io.incubation.smartoffice.R;

/**
 * Composite adapter, generates views for each item
 */
public class CompositeAdapter extends CursorAdapter {
    /**
     * Owning activity; its layout inflater creates the row views.
     */
    private final SonyMapActivity mAct;

    public CompositeAdapter(final SonyMapActivity act) {
        // No initial cursor and no auto-requery flags; rows appear only after a cursor is swapped
        // in.
        super(act, null, false);
        mAct = act;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final String id = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));

        final String name = cursor.getString(cursor.getColumnIndexOrThrow("full_name"));
        final String email = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
        final int favorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite"));

        // The user id is stored under its own tag key, so it sits beside the SearchViewTag that
        // newView sets as the plain tag.
        view.setTag(R.id.user_id, id);

        final TextView textView1 = (TextView) view.findViewById(com.velnenor.nlp.R.id.text2);
        textView1.setText(email);

        final String formattedName;
        // When the full name is null or empty, a display name is derived from the email instead.
        if (!TextUtils.isEmpty(name)) {
            formattedName = name;
        } else {
            formattedName = StringUtils.niceifyName(email);
        }

        final TextView textView2 = (TextView) view.findViewById(R.id.text1);
        textView2.setText(formattedName);

        final ImageView favView = (ImageView) view.findViewById(R.id.icon2);
        // Only the value 1 counts as favorite; any other value shows the outlined star. Both stars
        // use the same grey tint.
        if (favorite == 1) {
            UiUtils.setColoredIcon(favView, R.drawable.ic_star,
                    0xFFB0B0B0);
        } else {
            UiUtils.setColoredIcon(favView, R.drawable.ic_star_border,
                    0xFFB0B0B0);
        }

        // The listener gets favorite == 0, which is true for a row that is not yet a favorite, so
        // a click targets the opposite state.
        favView.setOnClickListener(ItemClickActions.getFavoriteItemClickListener(context, id, (favorite == 0)));
        favView.setVisibility(View.VISIBLE);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final View v = mAct.getLayoutInflater().inflate(R.layout.search_list_item, parent, false);

        if (v != null) {
            final SearchViewTag tag = new SearchViewTag(0);
            v.setTag(tag);
            UiUtils.setColoredIcon(v.findViewById(com.velnenor.nlp.R.id.icon), R.drawable.ic_face,
                    0xFFB0B0B0);
        }

        return v;
    }

}
