/*
 * RecyclerView row for one Event. It looks up its child views once, lets the event fill them, and
 * sends taps on the whole row or on its action view to the listener along with the adapter
 * position. At most one Updater is held at a time, and the previous one is stopped before a new
 * event is bound.
 */
package com.velnenor.sonymap.events;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.nlp.R;
import com.velnenor.sonymap.ui.widgets.RelativeTimeTextView;

public class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    final View view;
    final ImageView image;
    final RelativeTimeTextView time;
    final TextView title;
    final TextView subTitle;
    final View action;

    private final Event.EventClickListener mListener;
    private final Context mContext;
    private Event.Updater mUpdater;

    public EventViewHolder(View v, Event.EventClickListener listener) {
        super(v);
        mContext = v.getContext();
        mListener = listener;
        view = v;
        image = (ImageView) v.findViewById(R.id.image);
        time = (RelativeTimeTextView) v.findViewById(R.id.time);
        title = (TextView) v.findViewById(R.id.title);
        subTitle = (TextView) v.findViewById(io.incubation.smartoffice.R.id.subtitle);
        action = v.findViewById(io.incubation.smartoffice.R.id.action);
    }

    /**
     * Unbinding first stops the Updater left over from the row's previous event, so a recycled row
     * never runs two updaters at once.
     */
    public void bindEvent(Event event) {
        unbindEvent();
        mUpdater = event.bindView(mContext, this);
        if (mUpdater != null) {
            mUpdater.start();
        }
        view.setOnClickListener(this);
        action.setOnClickListener(this);
    }

    public void unbindEvent() {
        if (mUpdater != null) {
            mUpdater.stop();
            mUpdater = null;
        }
    }

    @Override
    public void onClick(View v) {
        // The position is read at click time rather than bind time, so it follows moves in the
        // adapter. It can be RecyclerView.NO_POSITION while the row is being removed.
        int pos = getAdapterPosition();
        if (v == view) {
            mListener.onClick(pos);
        } else if (v == action) {
            mListener.onAction(pos);
        }
    }
}
