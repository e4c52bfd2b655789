/*
 * Shows a browsable history of recorded locations from the location service in an action-level
 * panel over the map. Each load connects a fresh NlpManager, reads the history into the
 * DebugHistoryOverlay, disconnects, and refreshes the panel. Loads run when the view is created,
 * when a HISTORY_CHANGED message arrives, on reload, and after a purge. The overlay owns the
 * selected entry: the previous and next buttons and taps on the overlay move it, and updateView
 * reads it back to show floor, time and which arrows are enabled. The overlay is drawn on the map
 * only between onStart and onStop, and only when a current floor is known.
 */
package com.velnenor.sonymap.actionlayer;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.nlp.api.NlpManager;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.floorplan.MapItem;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.ui.overlays.DebugHistoryOverlay;
import com.velnenor.sonymap.utils.FeedbackDialog;

import io.incubation.smartoffice.R;

import java.util.List;

import org.joda.time.format.DateTimeFormat;

public class DebugHistoryActionLayer extends ActionLayer
        implements View.OnClickListener, DebugHistoryOverlay.ClickListener {

    /**
     * Message types the history listener subscribes to; the same array is used to register in
     * onCreateView and to unregister in onDestroyView, so the two calls match.
     */
    private static final PubSubMessage.MessageType[] PUBSUB_MESSAGES = new PubSubMessage.MessageType[] {
            PubSubMessage.MessageType.HISTORY_CHANGED
    };

    private final DebugHistoryOverlay mOverlay;
    private View mPrevious;
    private View mNext;
    private TextView mText1;
    private TextView mText2;
    /**
     * Reloads the history whenever a history change is published; it is registered only while the
     * view exists.
     */
    private PubSubMessenger.PubSubMessageListener mHistoryListener = new PubSubMessenger.PubSubMessageListener() {
        @Override
        public void onPubSubMessage(PubSubMessage message) {
            loadDebugHistory();
        }
    };

    public DebugHistoryActionLayer(Context context) {
        // The overlay gets this layer as its click listener, so taps on history points come back
        // through onClicked.
        mOverlay = new DebugHistoryOverlay(context, this);
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.ACTION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.debug_history_action_layer,
                container, false);
        mText1 = (TextView) view.findViewById(R.id.text1);
        mText2 = (TextView) view.findViewById(com.velnenor.nlp.R.id.text2);
        mPrevious = view.findViewById(R.id.previous);
        mNext = view.findViewById(R.id.next);
        mPrevious.setOnClickListener(this);
        mNext.setOnClickListener(this);
        view.findViewById(R.id.clear).setOnClickListener(this);
        view.findViewById(R.id.reload).setOnClickListener(this);
        // Clicks on the panel body fall to the default branch of onClick, which opens the map at
        // the selected point.
        view.setOnClickListener(this);

        // Registration here is undone in onDestroyView; the initial load fills the overlay later,
        // once the service reports ready.
        PubSubMessenger.getInstance().registerListeners(mHistoryListener, PUBSUB_MESSAGES);
        loadDebugHistory();
        return view;
    }

    @Override
    public void onDestroyView(View view) {
        PubSubMessenger.getInstance().unregisterListeners(mHistoryListener, PUBSUB_MESSAGES);
    }

    @Override
    public void onClick(View v) {
        // Every branch ends in updateView, so the panel reflects the overlay's selection after any
        // click; for clear and reload the real refresh comes later from the asynchronous load.
        switch (v.getId()) {
            case R.id.previous:
                mOverlay.previous();
                break;
            case R.id.next:
                mOverlay.next();
                break;
            case R.id.clear:
                confirmClearHistory(getContext());
                break;
            case R.id.reload:
                loadDebugHistory();
                break;
            default:
                // View was clicked, load the map at the selected location
                final GeoPoint geoPoint = mOverlay.getSelectedGeoPoint();
                // With no selection, for example while the history is empty, there is nowhere to
                // navigate, so the click only refreshes the panel.
                if (geoPoint != null) {
                    getMapViewFragment().loadMapFromGeoPoint(geoPoint);
                }
                break;
        }
        updateView();
    }

    private void confirmClearHistory(final Context context) {
        // The purge runs only if the layer is still attached when the user confirms, because the
        // dialog can outlive the layer.
        Runnable runPositive = new Runnable() {
            @Override
            public void run() {
                if (isAttached()) {
                    clearHistory();
                }
            }
        };
        FeedbackDialog.show(context,
                context.getString(R.string.debug_history_clear_title),
                context.getString(R.string.debug_history_clear_message),
                context.getString(R.string.sonymap_ok), null,
                context.getString(R.string.sonymap_cancel),
                runPositive, null, null, null, null,
                false);
    }

    /**
     * Uses its own NlpManager: it purges and disconnects inside the ready callback, then starts a
     * new load so the overlay shows the emptied history.
     */
    private void clearHistory() {
        final NlpManager nlpManager = new NlpManager(getContext());
        nlpManager.connect(new NlpManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                nlpManager.purgeHistory();
                nlpManager.disconnect();
                loadDebugHistory();
            }
        });
    }

    @Override
    public void onClicked(int index) {
        // Moves the overlay's selection to the tapped entry and refreshes the panel to match.
        mOverlay.setSelected(index);
        updateView();
    }

    /**
     * Writes into the views found in onCreateView, so it must not run before the view is created.
     */
    private void updateView() {
        mText1.setText(getFloorName());
        mText2.setText(getTimeString());
        mPrevious.setEnabled(mOverlay.hasPrevious());
        mNext.setEnabled(mOverlay.hasNext());
    }

    /**
     * Returns a placeholder when nothing is selected, null when the selected point's floor id is
     * not in the current domain cache, and otherwise the formatted building and floor names.
     */
    private String getFloorName() {
        GeoPoint geoPoint = mOverlay.getSelectedGeoPoint();
        if (geoPoint == null) {
            return "<no location>";
        }
        Floor floor = DomainCacheHandler.getCurrent().floorById(geoPoint.getFloorId());
        return floor == null ? null :
                getContext().getString(R.string.building_floor_location_text,
                        floor.getBuilding().getName(), floor.getName());
    }

    private String getTimeString() {
        long timestamp = mOverlay.getSelectedTimestamp();
        // -1 is the overlay's no-selection value and yields null; any other value is printed as
        // epoch milliseconds in Joda's short date-time style for the default locale.
        return timestamp == -1 ? null : DateTimeFormat.shortDateTime().print(timestamp);
    }

    @Override
    public void onStart() {
        // Without a current floor the overlay is neither given a floor nor attached, so nothing is
        // drawn.
        final Floor floor = getMapViewFragment().getCurrentFloor();
        if (floor != null) {
            mOverlay.setCurrentFloor(floor);
            getMapView().setExtraOverlay(mOverlay, MapView.OverlayLevel.SHOW_DEBUG_HISTORY_OVERLAY);
        }
    }

    @Override
    public void onStop() {
        // Clears the debug-history overlay slot unconditionally, even if onStart never filled it.
        getMapView().setExtraOverlay(null, MapView.OverlayLevel.SHOW_DEBUG_HISTORY_OVERLAY);
    }

    @Override
    public boolean onMapItemSelected(MapItem mapItem) {
        // Consume the selection without acting on it
        return true;
    }

    /**
     * Each call creates and connects its own NlpManager; the history arrives in the ready
     * callback, and the overlay is updated only if the layer is still attached then.
     */
    private void loadDebugHistory() {
        final NlpManager nlpManager = new NlpManager(getContext());
        nlpManager.connect(new NlpManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                if (isAttached()) {
                    List<Location> history = nlpManager.getHistory(true);
                    mOverlay.setHistory(history);
                    updateView();
                }
                // Disconnects whether or not the layer was attached, so each connection opened
                // here is closed.
                nlpManager.disconnect();
            }
        });
    }
}
