/*
 * Adapter for the navigation drawer list that lays out one flat sequence of rows: top spacer,
 * header view, building group header, the buildings, menu group header, the visible menu items,
 * and bottom spacer. getRelativePosition turns a flat position into a view type plus an offset
 * within its group, and getItemViewType, onBindViewHolder and drawDividerAfter all rely on it, so
 * it must stay in step with getItemCount. Each setter replaces its data and refreshes the whole
 * list. The selected building and the current-location building set the selected and activated
 * states of building rows, and row clicks go to the listener.
 */
package com.velnenor.sonymap.ui.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.sonymap.domain.frozen.Building;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.ui.DividerAdapter;
import com.velnenor.sonymap.ui.LeftPegDrawable;
import com.velnenor.sonymap.ui.widgets.BuildingImageDrawable;

import io.incubation.smartoffice.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter used for {@link android.support.v4.widget.DrawerLayout} and
 * {@link android.support.v7.widget.RecyclerView} in the main navigation
 * drawer. The adapter shows 3 kinds of elements in different groups: "static"
 * ones accessed from the constructor and {@link #setHeaderView(View)}, buildings
 * and menu options.
 */
public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements DividerAdapter {

    /**
     * Receives row clicks: building rows pass the building they were bound to, and menu rows pass
     * their MenuItem.
     */
    public interface OnItemClickListener {
        void onBuildingClicked(Building building);
        void onMenuOptionClicked(MenuItem item);
    }

    /**
     * The numeric order of these types matches the top-to-bottom order of rows produced by
     * getRelativePosition.
     */
    private static final int VIEW_TYPE_TOP_PADDING = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_BUILDING_HEADER = 2;
    private static final int VIEW_TYPE_BUILDING = 3;
    private static final int VIEW_TYPE_MENU_HEADER = 4;
    private static final int VIEW_TYPE_MENU_OPTION = 5;
    private static final int VIEW_TYPE_BOTTOM_PADDING = 6;

    /**
     * Mutable result holder, so position lookups need no new object per call; set returns the same
     * instance for direct returns.
     */
    private static class RelativePosition {
        int viewType;
        int offset;

        public RelativePosition set(int inViewType, int inOffset) {
            viewType = inViewType;
            offset = inOffset;
            return this;
        }
    }

    /**
     * Shared scratch object that every getRelativePosition call overwrites, so a result must be
     * read before the next lookup.
     */
    private final RelativePosition mTmpPos = new RelativePosition();

    private final Context mContext;
    private final OnItemClickListener mItemClickListener;
    private final View mTopPadding, mBottomPadding;
    /**
     * Stays null until setHeaderView; it must be set before the header row is created, because
     * that row wraps this exact view.
     */
    private View mHeaderView;
    /**
     * Empty defaults keep getItemCount and position lookup valid before any data arrives.
     */
    private List<Building> mBuildings = Collections.emptyList();
    private List<MenuItem> mMenuItems = Collections.emptyList();
    private Building mSelectedBuilding = null;
    private Building mCurrentLocationBuilding = null;


    public DrawerAdapter(Context context, OnItemClickListener clickListener) {
        mContext = context;
        mItemClickListener = clickListener;

        // spacer views; their height is set through setTopBottomPadding.
        mTopPadding = new View(context);
        mBottomPadding = new View(context);
    }

    public void setTopBottomPadding(int topPaddingHeight, int bottomPaddingHeight) {
        // Heights are applied as minimum heights on the two spacer views, and a full refresh makes
        // the list re-measure them.
        mTopPadding.setMinimumHeight(topPaddingHeight);
        mBottomPadding.setMinimumHeight(bottomPaddingHeight);
        notifyDataSetChanged();
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        // The top spacer takes a copy of the header's background, so the area above the header
        // looks continuous with it.
        cloneBackground(headerView, mTopPadding);
        notifyDataSetChanged();
    }

    private void cloneBackground(View src, View dst) {
        Drawable drawable = src.getBackground();
        if (drawable != null) {
            // newDrawable from the constant state gives a separate instance, so the two views do
            // not share drawable state such as bounds; if there is no background, the destination
            // ends up with none.
            drawable = drawable.getConstantState().newDrawable();
        }
        //noinspection deprecation
        dst.setBackgroundDrawable(drawable);
    }

    /**
     * Reset the data in the adapter.
     *
     * @param buildings Building information.
     */
    public void swapBuildings(List<Building> buildings) {
        // The list is stored as passed and must not be null, since getItemCount calls size on it.
        mBuildings = buildings;
        notifyDataSetChanged();
    }

    /**
     * Reset the data in the adapter.
     *
     * @param menu Menu data.
     */
    public void swapMenu(Menu menu) {
        // Only items visible at the time of this call are kept; a later visibility change needs
        // another swapMenu.
        List<MenuItem> menuItems = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                menuItems.add(item);
            }
        }
        mMenuItems = menuItems;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        RecyclerView.ViewHolder holder;
        // Both group headers use the same layout, and buildings and menu options share
        // drawer_item; the holder type decides how each is bound.
        switch (viewType) {
            case VIEW_TYPE_TOP_PADDING:
                holder = new StaticHolder(mTopPadding);
                break;
            case VIEW_TYPE_HEADER:
                holder = new StaticHolder(mHeaderView);
                break;
            case VIEW_TYPE_BUILDING_HEADER:
                holder = new GroupHeaderHolder(inflater.inflate(R.layout.drawer_group_header,
                        viewGroup, false));
                break;
            case VIEW_TYPE_BUILDING:
                holder = new BuildingHolder(
                        inflater.inflate(R.layout.drawer_item, viewGroup, false));
                break;
            case VIEW_TYPE_MENU_HEADER:
                holder = new GroupHeaderHolder(inflater.inflate(R.layout.drawer_group_header,
                        viewGroup, false));
                break;
            case VIEW_TYPE_MENU_OPTION:
                holder = new MenuOptionHolder(
                        inflater.inflate(R.layout.drawer_item, viewGroup, false));
                break;
            case VIEW_TYPE_BOTTOM_PADDING:
                holder = new StaticHolder(mBottomPadding);
                break;
            default:
                throw new IllegalArgumentException("invalid view type " + viewType);
        }
        return holder;
    }

    /**
     * Each fixed row takes one slot, and pre-decrementing offset steps past it. Example with 2
     * buildings and 3 menu items: position 4 gives building offset 1; position 5 leaves 0 after
     * subtracting the buildings, so it is the menu header; position 9 ends at 0 after both lists,
     * so it is the bottom padding.
     */
    private RelativePosition getRelativePosition(int position, RelativePosition pos) {
        int offset = position;
        int viewType;
        if (offset < 1) {
            return pos.set(VIEW_TYPE_TOP_PADDING, offset);
        }
        else if (--offset < 1) {
            return pos.set(VIEW_TYPE_HEADER, offset);
        }
        else if (--offset < 1) {
            return pos.set(VIEW_TYPE_BUILDING_HEADER, offset);
        }
        else if (--offset < mBuildings.size()) {
            return pos.set(VIEW_TYPE_BUILDING, offset);
        }
        // Past the buildings, offset is made relative to the start of the menu section.
        offset -= mBuildings.size();
        if (offset < 1) {
            return pos.set(VIEW_TYPE_MENU_HEADER, offset);
        }
        else if (--offset < mMenuItems.size()) {
            return pos.set(VIEW_TYPE_MENU_OPTION, offset);
        }
        offset -= mMenuItems.size();
        if (offset < 1) {
            viewType = VIEW_TYPE_BOTTOM_PADDING;
        }
        else {
            // Position 10 in the example above leaves offset 1 and lands here.
            throw new ArrayIndexOutOfBoundsException("no such position " + position + ", buildings=" + mBuildings.size()
                    + ", menu=" + mMenuItems.size() + ", position=" + offset);
        }
        return pos.set(viewType, offset);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The offset returned is the index within the building or menu list, which is why it can
        // be passed straight to get.
        RelativePosition relPos = getRelativePosition(position, mTmpPos);
        switch (relPos.viewType) {
            // Spacer and header rows need no binding because their views are configured through
            // the setters.
            case VIEW_TYPE_TOP_PADDING:
                break; // nothing
            case VIEW_TYPE_HEADER:
                break;
            case VIEW_TYPE_BUILDING_HEADER:
                ((GroupHeaderHolder) viewHolder).bindGroupHeader(R.string.drawer_building_header);
                break;
            case VIEW_TYPE_BUILDING:
                ((BuildingHolder) viewHolder).bindBuilding(mBuildings.get(relPos.offset));
                break;
            case VIEW_TYPE_MENU_HEADER:
                ((GroupHeaderHolder) viewHolder).bindGroupHeader(R.string.drawer_menu_header);
                break;
            case VIEW_TYPE_MENU_OPTION:
                ((MenuOptionHolder) viewHolder).bindMenuOption(mMenuItems.get(relPos.offset));
                break;
            case VIEW_TYPE_BOTTOM_PADDING:
                break; // nothing
            default:
                throw new IllegalArgumentException("unknown view type " + relPos.viewType);
        }
    }

    @Override
    public int getItemViewType(int position) {
        RelativePosition pos = getRelativePosition(position, mTmpPos);
        return pos.viewType;
    }

    @Override
    public boolean drawDividerAfter(int position) {
        boolean drawDivider;
        RelativePosition pos = getRelativePosition(position, mTmpPos);
        switch (pos.viewType) {
            // Dividers come only after the header and after the last building; with no buildings,
            // no divider follows the building group.
            case VIEW_TYPE_HEADER:
                drawDivider = true;
                break;
            case VIEW_TYPE_BUILDING:
                // only after the last building
                drawDivider = pos.offset == mBuildings.size() - 1;
                break;
            default:
                drawDivider = false;
                break;
        }
        return drawDivider;
    }

    @Override
    public int getItemCount() {
        // Five fixed rows plus both lists; this must match the branches in getRelativePosition or
        // lookups will throw.
        int count = 0;
        count += 1; // padding
        count += 1; // header
        count += 1; // building group header
        count += mBuildings.size();
        count += 1; // menu group header
        count += mMenuItems.size();
        count += 1; // padding
        return count;
    }

    public void setSelectedBuilding(Building selectedBuilding) {
        // Refreshing only when the building actually changes avoids redundant rebinds.
        if (!Building.isSameBuilding(mSelectedBuilding, selectedBuilding)) {
            mSelectedBuilding = selectedBuilding;
            notifyDataSetChanged();
        }
    }

    public void setCurrentLocationBuilding(GeoPoint geoPoint) {
        // A null point, or a building id not in the current list, clears the current-location
        // building; the lookup only sees mBuildings, so it depends on swapBuildings having been
        // called first.
        Building building = geoPoint == null
                ? null
                : findBuildingById(geoPoint.getBuildingId());
        if (!Building.isSameBuilding(building, mCurrentLocationBuilding)) {
            mCurrentLocationBuilding = building;
            notifyDataSetChanged();
        }
    }

    private Building findBuildingById(String buildingId) {
        for (Building building : mBuildings) {
            // TextUtils.equals treats two null ids as equal and one null as unequal, without
            // throwing.
            if (TextUtils.equals(building.getBuildingId(), buildingId)) {
                return building;
            }
        }
        return null;
    }



    //--------------------------------------------------------------------------------------------
    // VIEWHOLDERS

    private static class GroupHeaderHolder extends RecyclerView.ViewHolder {
        private final TextView mText;

        public GroupHeaderHolder(View itemView) {
            super(itemView);
            // The root of drawer_group_header must itself be a TextView for this cast to succeed.
            mText = ((TextView) itemView);
        }

        public void bindGroupHeader(int text) {
            mText.setText(text);
        }
    }

    private class MenuOptionHolder extends RecyclerView.ViewHolder {
        private final TextView mText1;

        public MenuOptionHolder(View itemView) {
            super(itemView);
            mText1 = (TextView) itemView.findViewById(R.id.text1);
            // Menu rows reuse the building item layout but hide the image and the second text
            // line.
            itemView.findViewById(R.id.image).setVisibility(View.GONE);
            itemView.findViewById(R.id.text2).setVisibility(View.GONE);
        }

        public void bindMenuOption(final MenuItem item) {
            mText1.setText(item.getTitle());
            // A new listener is set on each bind because a recycled holder may show a different
            // item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onMenuOptionClicked(item);
                }
            });
        }
    }

    private class BuildingHolder extends RecyclerView.ViewHolder {
        private final TextView mText1, mText2;
        private final ImageView mImage;
        private final View mItemView;

        public BuildingHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            mText1 = (TextView) itemView.findViewById(R.id.text1);
            mText2 = (TextView) itemView.findViewById(R.id.text2);
            mImage = (ImageView) itemView.findViewById(R.id.image);
            setupSelector(itemView);
        }

        public void bindBuilding(final Building building) {
            Resources res = mContext.getResources();
            String name = building.getName();
            String desc = getBuildingDescription(building);
            Drawable drawable = BuildingImages.forBuilding(mContext, building);
            Drawable icon = new BuildingImageDrawable(res, drawable);

            mText1.setText(name);
            mText2.setText(desc);
            mImage.setImageDrawable(icon);


            // Selected marks the chosen building; activated marks the building at the current
            // location and shows the peg layer.
            mItemView.setSelected(Building.isSameBuilding(building, mSelectedBuilding));
            mItemView.setActivated(Building.isSameBuilding(building, mCurrentLocationBuilding));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onBuildingClicked(building);
                }
            });
        }

        private String getBuildingDescription(Building building) {
            final String desc = building.getDescription();
            return desc;
        }

        /**
         * Layers a selected background, the normal selectable background and a peg shown
         * when the item is activated.
         */
        private void setupSelector(View view) {
            // Layers draw bottom to top: the selected background, the theme's selectable
            // background, then the peg.
            Resources res = view.getResources();
            Drawable selectedBackground = res.getDrawable(R.drawable.drawer_building_selected_background);
            Drawable selectableBackground = resolveAttrResource(view.getContext(), android.R.attr.selectableItemBackground);
            Drawable selectionPeg = makeActivatedSelector(new LeftPegDrawable(res));
            LayerDrawable background = new LayerDrawable(new Drawable[] {
                    selectedBackground, // special background when activated
                    selectableBackground, // just a normal selector for normal clicks.
                    selectionPeg,
            });
            //noinspection deprecation
            view.setBackgroundDrawable(background);
        }

        private Drawable makeActivatedSelector(Drawable drawable) {
            StateListDrawable pegList = new StateListDrawable();
            // With no other state added, the peg draws only while the view is activated and
            // nothing otherwise.
            pegList.addState(new int[] { android.R.attr.state_activated }, drawable);
            return pegList;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private Drawable resolveAttrResource(Context context, int attr) {
            TypedValue outVal = new TypedValue();
            context.getTheme().resolveAttribute(attr, outVal, true);
            // Context.getDrawable exists from Lollipop on; older versions use the deprecated
            // Resources call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return context.getDrawable(outVal.resourceId);
            return context.getResources().getDrawable(outVal.resourceId);
        }
    }

    private static class StaticHolder extends RecyclerView.ViewHolder {
        public StaticHolder(View itemView) {
            super(itemView);
            // Spacer and header holders wrap the same View instances every time, so they are kept
            // out of the recycling pool.
            setIsRecyclable(false);
        }
    }
}
