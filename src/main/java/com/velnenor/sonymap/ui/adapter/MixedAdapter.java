/*
 * Turns four lists of search results (recent, favorites, places, users) into one flat RecyclerView
 * list and binds each row. swapResults rebuilds a sparse map from each section's header position
 * to that section. itemAt then resolves any adapter position through this map to a section and an
 * offset, where -1 means the header itself. The view type comes from the section, and for recent
 * results from the result's type. Small tiles share a grid row and other rows take the full width.
 * Holders bind users with cached or asynchronously loaded avatars, bind places with a building
 * image, and forward clicks to a single OnItemClickListener.
 */
package com.velnenor.sonymap.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.auto.value.AutoValue;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.frozen.Building;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.domain.frozen.Room;
import com.velnenor.sonymap.domain.frozen.SearchResult;
import com.velnenor.sonymap.domain.frozen.User;
import com.velnenor.sonymap.profile.ProfileUtils;
import com.velnenor.sonymap.provider.MixedResults;
import com.velnenor.sonymap.ui.widgets.BuildingImageDrawable;
import com.velnenor.sonymap.ui.widgets.UserBubbleDrawable;

import io.incubation.smartoffice.R;

import java.util.List;

/**
 * Displays mixed search results.
 */
public class MixedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
implements AutoGridLayoutManager.SpanSizeHelper {
    /**
     * Class used as the logging tag for Debug output.
     */
    private static final Class<?> TAG = MixedAdapter.class;

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * getSpanSize; each must stay distinct.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SMALL_USER = 1;
    private static final int TYPE_SMALL_PLACE = 2;
    private static final int TYPE_USER = 3;
    private static final int TYPE_PLACE = 4;

    private final Context mContext;
    /**
     * Avatar bitmaps keyed by avatar URL; with the default sizeOf the limit of 10 counts entries,
     * not bytes, so the least recently used avatar is dropped once an eleventh is added.
     */
    private LruCache<String, Bitmap> mImageCache = new LruCache<String, Bitmap>(10);
    private OnItemClickListener mItemClickListener;
    /**
     * Starts as the empty result set so getItemCount and itemAt work before the first swap.
     */
    private MixedResults mResults = MixedResults.EMPTY;
    /**
     * Keys are header positions in the flat list and values are the sections that start there,
     * rebuilt on every swap so it always matches mResults.
     */
    private SparseArray<Section> mHeaders = new SparseArray<Section>();

    /**
     * Create an adapter.
     */
    public MixedAdapter(Context context) {
        mContext = context;
    }

    /**
     * Set the listener for results clicks.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void destroy() {

    }

    /**
     * Swap the results for a query.
     * @param results The results
     */
    public void swapResults(MixedResults results) {
        // results must not be null: it is dereferenced here in debug mode and by setupHeaders in
        // every mode.
        if (Debug.DEBUGMODE) { Debug.D.logD(TAG, "swap results=" + results.toShortString()); }
        // Only a different object triggers a rebuild; passing the same instance again after
        // changing its contents would not refresh the list.
        if (results != mResults) {
            mResults = results;
            mHeaders = setupHeaders(results);
            notifyDataSetChanged();
        }
    }

    /**
     * Set up headers to keep track of sections and the items.
     * The sparse array maps from position to section.
     */
    private SparseArray<Section> setupHeaders(MixedResults results) {
        // Sections are added in a fixed order, so recent always precedes favorites, places and
        // users in the list.
        SparseArray<Section> headers = new SparseArray<Section>();

        int position = 0;
        position = addSection(headers, R.string.search_recent, position, results.recent());
        position = addSection(headers, R.string.search_favorites, position, results.favorites());
        position = addSection(headers, R.string.search_places, position, results.places());
        position = addSection(headers, R.string.search_users, position, results.users());

        return headers;
    }

    /**
     * Add a section to the list of headers.
     * @param headers The list of headers
     * @param resId The header resource
     * @param position The current position
     * @param items The items in this section
     * @return the position following this section (unchanged if the section is empty)
     */
    private int addSection(SparseArray<Section> headers, int resId, int position,
                           List<SearchResult> items) {
        // Empty sections get no header and take no positions. For example, recent with 2 items, no
        // favorites and places with 3 items give headers at 0 and 3, and the place items at 4, 5
        // and 6.
        int numItems = items.size();
        if (numItems > 0) {
            Section section = Section.create(resId, items);
            headers.put(position, section);
            position += 1; // the header
            position += numItems;
        }
        return position;
    }

    /**
     * Return the item at the given position.
     */
    private Item itemAt(int position) {
        // SparseArray iterates keys in ascending order, so sections are tested first to last; a
        // position is claimed by the first section whose header-plus-items range has not yet
        // ended.
        for (int i = 0; i < mHeaders.size(); i++) {
            int headerPos = mHeaders.keyAt(i);
            Section section = mHeaders.valueAt(i);
            // A position on a header yields -1, which is below any size, so headers resolve to
            // offset -1. With headers {0: two recents, 3: places}, position 3 fails the first
            // section (2 < 2 is false) and gives offset -1 in the second; position 5 gives offset
            // 1.
            if (position - headerPos - 1 < section.items().size()) {
                int offset = position - headerPos - 1;
                return Item.create(section, offset);
            }
        }

        // Reached when the position lies past the last section, for example when the item count
        // and the header map disagree.
        throw new IllegalArgumentException(
                "no such position=" + position + ", results="
                        + mResults.toShortString() + ", headers=" + mHeaders);
    }

    @Override
    public int getItemViewType(int position) {
        Item item = itemAt(position);
        int index = item.offset();
        // An offset of -1 marks the header row of its section.
        if (index == -1) {
            return TYPE_HEADER;
        } else {
            Section section = item.section();
            switch (section.resId()) {
                // Recent results mix users and places, so only this section looks at each result's
                // own type; favorites are always shown as small user tiles.
                case R.string.search_recent:
                    SearchResult result = item.result();
                    switch (result.type()) {
                        case USER:
                            return TYPE_SMALL_USER;
                        case PLACE:
                            return TYPE_SMALL_PLACE;
                        default:
                            throw new IllegalStateException("invalid result type=" + result);
                    }
                case R.string.search_places:
                    return TYPE_PLACE;
                case R.string.search_users:
                    return TYPE_USER;
                case R.string.search_favorites:
                    return TYPE_SMALL_USER;
                default:
                    throw new IllegalStateException("invalid section=" + section);
            }
        }
    }

    @Override
    public int getSpanSize(int position) {
        // Small tiles occupy one span each so several share a row. Headers and full rows return
        // GridLayoutManager.DEFAULT_SPAN_COUNT instead of a fixed count.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_SMALL_USER:
            case TYPE_SMALL_PLACE:
                return 1;
            case TYPE_HEADER:
            case TYPE_USER:
            case TYPE_PLACE:
            default:
                return GridLayoutManager.DEFAULT_SPAN_COUNT;
        }
    }

    @Override
    public int getMinSpanPx(Context context) {
        // Inflated without a parent and measured with UNSPECIFIED specs, so the result is the
        // small tile's natural width, unconstrained by any container.
        View recyclerItem = LayoutInflater.from(context).inflate(
                R.layout.search_list_item_small, null);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        recyclerItem.measure(unspecified, unspecified);
        return recyclerItem.getMeasuredWidth();
    }

    @Override
    public int getItemCount() {
        // One row per non-empty section header plus one per result; this matches the positions
        // assigned in setupHeaders only if MixedResults.size() counts the items of the four lists.
        return mHeaders.size() + mResults.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                // The small layout is shared by small places and small users, and the full layout
                // by places and users; only the holder class differs.
                return new HeaderHolder(inflate(parent, R.layout.search_list_item_header));
            case TYPE_SMALL_PLACE:
                return new SmallPlaceHolder(inflate(parent, R.layout.search_list_item_small));
            case TYPE_SMALL_USER:
                return new SmallUserHolder(inflate(parent, R.layout.search_list_item_small));
            case TYPE_PLACE:
                return new PlaceHolder(inflate(parent, R.layout.search_list_item));
            case TYPE_USER:
                return new UserHolder(inflate(parent, R.layout.search_list_item));
            default:
                throw new IllegalArgumentException("unknown type: " + viewType);
        }
    }

    private static View inflate(ViewGroup parent, int resId) {
        // Passing the parent with attachToRoot false applies the parent's layout params without
        // adding the view, which RecyclerView does itself.
        return LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
    }

    /**
     * Each holder class is created for exactly one view type, so the cast to BaseHolder and the
     * item's kind match what the holder expects.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseHolder) holder).bindItem(itemAt(position), mItemClickListener);
    }

    /**
     * Bind the UI for a place result.
     *
     * @param image image view to bind.
     * @param text1 primary text field. Must not be null.
     * @param text2 secondary text field. May be null
     * @return true if text2 had some text
     */
    public static boolean bindPlace(Context context, Place place, ImageView image, TextView text1,
            TextView text2) {
        // Each place type sets the main text, the optional sub text and the building used for the
        // image. The building stays null for the default case and for node or way references whose
        // floor is unknown.
        String mainText;
        String subText = null;
        Building building = null;

        DomainCache domainCache = DomainCacheHandler.getCurrent();
        switch (place.getType()) {
            // A building shows only its name, so the function returns false for it.
            case BUILDING:
                building = place.getBuilding();
                mainText = building.getName();
                break;
            case FLOOR:
                Floor floor = place.getFloor();
                building = floor.getBuilding();
                mainText = floor.getName();
                subText = building.getName();
                break;
            // A room shows its name over the localized building and floor string, for example the
            // room name with its building and floor names below it.
            case ROOM:
                Room room = place.getRoom();
                Floor roomFloor = room.getFloor();
                mainText = room.getName();
                subText = buildingFloorText(context, roomFloor);
                building = roomFloor.getBuilding();
                break;
            // Node and way references carry only a name and a floor id; the floor comes from the
            // current DomainCache. A missing name falls back to the localized unknown-location
            // text, and a missing floor leaves both the sub text and the building null.
            case NODE_REF:
                mainText = checkUnknown(context, place.getNodeRef().name());
                String floorId = place.getNodeRef().floorId();
                Floor floorRef = lookupFloor(domainCache, floorId);
                subText = buildingFloorText(context, floorRef);
                if (floorRef != null) {
                    building = floorRef.getBuilding();
                }
                break;
            case WAY_REF:
                mainText = checkUnknown(context, place.getWayRef().name());
                String wayFloorId = place.getWayRef().floorId();
                Floor wayFloorRef = lookupFloor(domainCache, wayFloorId);
                subText = buildingFloorText(context, wayFloorRef);
                if (wayFloorRef != null) {
                    building = wayFloorRef.getBuilding();
                }
                break;
            default:
                mainText = "";
                break;
        }

        text1.setText(mainText);
        // Small tiles pass no second text view, so their sub text is computed but not shown.
        if (text2 != null) {
            text2.setText(subText);
        }

        // building may be null here, so BuildingImages.forBuilding must handle that case.
        Drawable plainDrawable = BuildingImages.forBuilding(context, building);
        Drawable drawable = new BuildingImageDrawable(context.getResources(),
                plainDrawable);

        image.setImageDrawable(drawable);

        // True when there is a non-empty sub text, even if text2 was null and nothing was shown.
        return !TextUtils.isEmpty(subText);
    }

    private static String buildingFloorText(Context context, Floor floor) {
        // A null floor gives null sub text, which leaves text2 empty and makes bindPlace return
        // false.
        if (floor == null) {
            return null;
        } else {
            String building = floor.getBuilding().getName();
            String floorStr = floor.getName();
            return context.getString(R.string.building_floor_location_text,
                    building, floorStr);
        }
    }

    private static Floor lookupFloor(DomainCache domainCache, String floorId) {
        // A null floor id skips the cache lookup and is treated as an unknown floor.
        if (floorId != null) {
            return domainCache.floorById(floorId);
        } else {
            return null;
        }
    }

    private static String checkUnknown(Context context, String name) {
        return name != null ? name
                : context.getString(R.string.sonymap_settings_desk_location_unknown);
    }

    private static void bindAvatar(ImageView icon, User user, LruCache<String, Bitmap> cache) {
        // The pending image request for this view is stored as a tag under the R.id.icon key, so a
        // recycled view can find the load it started for an earlier user.
        ProfileUtils.ProfileImageRequest lastRequest =
                (ProfileUtils.ProfileImageRequest) icon.getTag(R.id.icon);

        // Cancelling the old load keeps a late bitmap for the previous user from overwriting this
        // row.
        if (lastRequest != null) {
            lastRequest.cancel();
            icon.setTag(R.id.icon, null);
        }

        if (user.avatarUrl() != null) {
            Bitmap bitmap = cache.get(user.avatarUrl());
            if (bitmap != null) {
                setImageBubble(icon.getContext(), icon, bitmap);
            } else {
                // Initials are shown at once as a placeholder while the avatar loads.
                setInitialsBubble(icon, user);
                final ImageView view = icon;
                // The callback keeps an ApplicationContext wrapper rather than the view's own
                // context for later drawing.
                final ApplicationContext appContext = new ApplicationContext(icon.getContext());
                lastRequest = ProfileUtils.loadProfileImage(
                        appContext, user.avatarUrl(), new ProfileUtils.OnProfileImage() {
                            @Override
                            public void onCompleted(Bitmap bitmap) {
                                // A null bitmap, meaning the load failed, leaves the initials
                                // bubble in place and caches nothing.
                                if (bitmap != null) {
                                    setImageBubble(appContext, view, bitmap);
                                    cache.put(user.avatarUrl(), bitmap);
                                }
                            }
                        });
                // Saved so the next bind of this view can cancel the request.
                icon.setTag(R.id.icon, lastRequest);
            }
        } else {
            setInitialsBubble(icon, user);
        }
    }

    private static void setInitialsBubble(ImageView icon, User user) {
        // Initials and bubble colour are both derived from the display name, so the same name
        // always gets the same colour.
        String name = user.displayName();
        String initials = ProfileUtils.getInitials(name);
        int color = ProfileUtils.getColorForName(name);

        UserBubbleDrawable drawable = new UserBubbleDrawable(
                icon.getResources(), color, initials);
        icon.setImageDrawable(drawable);
    }

    private static void setImageBubble(Context context, ImageView icon, Bitmap bitmap) {
        UserBubbleDrawable drawable = new UserBubbleDrawable(context.getResources(), bitmap);
        icon.setImageDrawable(drawable);
    }

    /**
     * Base for all row holders: it wires the row click for clickable holders and leaves the actual
     * binding to onBind.
     */
    private static abstract class BaseHolder extends RecyclerView.ViewHolder {
        private Item mItem;
        private OnItemClickListener mListener;

        BaseHolder(View itemView) {
            super(itemView);
        }

        /**
         * The item and listener are kept in fields that the click handler reads when it runs, so a
         * click acts on the most recently bound item. Non-clickable holders never set a row click
         * listener.
         */
        void bindItem(Item item, OnItemClickListener listener) {
            if (isClickable()) {
                mItem = item;
                mListener = listener;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BaseHolder.this.onClick(mItem, mListener);
                    }
                });
            }
            onBind(item);
        }

        abstract void onBind(Item item);

        boolean isClickable() {
            return true;
        }

        /**
         * Default does nothing; subclasses call the listener without a null check, so a listener
         * must be set before rows can be clicked.
         */
        void onClick(Item item, OnItemClickListener listener) {
        }
    }

    /**
     * Shows the section's title string; its Item has offset -1, so result() must not be called on
     * it.
     */
    private static class HeaderHolder extends BaseHolder {
        private final TextView text;

        HeaderHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        void onBind(Item item) {
            text.setText(item.section().resId());
        }

        @Override
        boolean isClickable() {
            return false;
        }
    }

    /**
     * Non-static so it can share the adapter's avatar cache.
     */
    private class SmallUserHolder extends BaseHolder {
        final ImageView icon;
        final TextView text;

        SmallUserHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            text = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        void onBind(Item item) {
            User user = item.result().user();
            String name = user.displayName();
            bindAvatar(icon, user, mImageCache);
            text.setText(name);
        }

        @Override
        void onClick(Item item, OnItemClickListener listener) {
            listener.onItemClicked(item.result().user());
        }
    }

    private static class SmallPlaceHolder extends BaseHolder {
        final ImageView icon;
        final TextView text;

        SmallPlaceHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            text = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        void onBind(Item item) {
            Place place = item.result().place();
            bindPlace(text.getContext(), place, icon, text, null);
        }

        @Override
        void onClick(Item item, OnItemClickListener listener) {
            listener.onItemClicked(item.result().place());
        }
    }

    /**
     * Full-width user row with avatar, name, email and a favorite toggle; it is an inner class for
     * both the image cache and the adapter's listener.
     */
    private class UserHolder extends BaseHolder {
        final ImageView icon1;
        final ImageView icon2;
        final TextView text1;
        final TextView text2;

        UserHolder(View itemView) {
            super(itemView);
            icon1 = (ImageView) itemView.findViewById(R.id.icon);
            icon2 = (ImageView) itemView.findViewById(R.id.icon2);
            text1 = (TextView) itemView.findViewById(R.id.text1);
            text2 = (TextView) itemView.findViewById(R.id.text2);
        }

        @Override
        void onBind(Item item) {
            final User user = item.result().user();
            String name = user.displayName();
            bindAvatar(icon1, user, mImageCache);
            text1.setText(name);
            text2.setText(user.email());
            bindFavorite(icon2, user);
        }

        private void bindFavorite(ImageView icon2, final User user) {
            // The selected state reflects the current favorite flag and is rebound on every bind,
            // since views are recycled.
            icon2.setSelected(user.favorite());
            icon2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the adapter's listener at click time rather than the one passed to
                    // bindItem.
                    mItemClickListener.onToggleFavorite(user);
                }
            });
        }

        @Override
        void onClick(Item item, OnItemClickListener listener) {
            listener.onItemClicked(item.result().user());
        }
    }

    private class PlaceHolder extends BaseHolder {
        final ImageView icon1;
        final ImageView icon2; // Nothing at the moment.
        final TextView text1;
        final TextView text2;

        PlaceHolder(View itemView) {
            super(itemView);
            icon1 = (ImageView) itemView.findViewById(R.id.icon);
            icon2 = (ImageView) itemView.findViewById(R.id.icon2);
            text1 = (TextView) itemView.findViewById(R.id.text1);
            text2 = (TextView) itemView.findViewById(R.id.text2);
        }

        @Override
        void onBind(Item item) {
            Place place = item.result().place();
            bindPlace(text1.getContext(), place, icon1, text1, text2);
        }

        @Override
        void onClick(Item item, OnItemClickListener listener) {
            listener.onItemClicked(item.result().place());
        }
    }

    /**
     * Used to listen to item clicks.
     */
    public interface OnItemClickListener {
        /**
         * Click listener for users.
         */
        void onItemClicked(User user);

        /**
         * Click listener for places.
         */
        void onItemClicked(Place place);

        /**
         * Called when the favorite icon on a full user row is tapped.
         */
        void onToggleFavorite(User user);
    }

    /**
     * AutoValue generates the constructor, accessors, equals and toString, which the itemAt error
     * message relies on to print the headers.
     */
    @AutoValue
    static abstract class Section {
        static Section create(int resId, List<SearchResult> items) {
            return new AutoValue_MixedAdapter_Section(resId, items);
        }

        abstract int resId();
        abstract List<SearchResult> items();
    }

    @AutoValue
    static abstract class Item {
        /**
         * offset is -1 for a header, or 0 to size-1 for a result within the section.
         */
        static Item create(Section section, int offset) {
            return new AutoValue_MixedAdapter_Item(section, offset);
        }

        /**
         * Only valid for result rows: a header's offset of -1 makes the list lookup throw.
         */
        SearchResult result() {
            return section().items().get(offset());
        }

        abstract Section section();
        abstract int offset();
    }
}
