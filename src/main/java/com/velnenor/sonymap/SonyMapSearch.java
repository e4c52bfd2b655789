/*
 * Drives the map activity's toolbar search box. Each text change runs a query through a lazily
 * created SearchLoader, and each finished result is swapped into a MixedAdapter, which a
 * RecyclerView shows once a search fragment view is attached. Clicks on places and users become
 * PubSubMessage broadcasts, and this object also listens on the same messenger for place clicks
 * and domain updates. Three SearchState listeners feed updateSearchState, which shows the progress
 * bar or error indicator only while a fragment view is attached. Callers pair attachSearchFragment
 * with detachSearchFragment, and call destroy to drop the messenger registration, the loader and
 * the adapter.
 */
package com.velnenor.sonymap;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.Loader;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.domain.frozen.SearchKey;
import com.velnenor.sonymap.domain.frozen.User;
import com.velnenor.sonymap.provider.CacheUtils;
import com.velnenor.sonymap.provider.MixedResults;
import com.velnenor.sonymap.provider.MixedResultsData;
import com.velnenor.sonymap.provider.SearchLoader;
import com.velnenor.sonymap.provider.SearchProvider;
import com.velnenor.sonymap.provider.SearchState;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessage.MessageType;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.ui.adapter.AutoGridLayoutManager;
import com.velnenor.sonymap.ui.adapter.MixedAdapter;
import com.velnenor.sonymap.utils.GATracker;

import io.incubation.smartoffice.R;

import java.util.List;

public class SonyMapSearch
        implements Loader.OnLoadCompleteListener<MixedResultsData>,
        PubSubMessenger.PubSubMessageListener, MixedAdapter.OnItemClickListener {

    private final SonyMapActivity mAct;
    private final DrawerArrowDrawable mDrawerArrowDrawable;
    private final MixedAdapter mMixedAdapter;
    private View mSearchFragmentView;
    private RecyclerView mListView;
    private EditText mSearchView;
    private SearchLoader mLoader;
    /**
     * Pending text that setQueryText applies once and then resets to null; null means nothing is
     * pending.
     */
    private String mNextSearchString;
    /**
     * Set by setQueryText for a non-empty pending string, passed to the loader by find, and
     * cleared in onLoadComplete after the first non-null result.
     */
    private boolean mJumpToSingleHit;
    private ProgressBar mProgressBar;
    /**
     * Only one refresh task is kept; starting a new one cancels the previous task.
     */
    private AsyncTask<Void, Void, User> mRefreshSingleUserTask;
    private View mErrorIndicator;
    /**
     * Registered in the constructor and unregistered in destroy; onPubSubMessage handles exactly
     * these two types.
     */
    private static final PubSubMessage.MessageType[] PUB_SUB_MESSAGE_TYPES = new PubSubMessage.MessageType[]{
        MessageType.PLACE_CLICKED, MessageType.UPDATE_DOMAINS_COMPLETE
    };


    /**
     * Listening to a change in the actual searching, eg that requests to the
     * cloud have been made, and responses are not yet back.
     */
    private final SearchState.Listener<Boolean> mSearchOngoing = new SearchState.Listener<Boolean>(SearchState.ONGOING) {
        @Override
        public void onChanged() {
            updateSearchState();
        }
    };

    /**
     * Listening to errors in the search flow, e.g. if we did not get any
     * response from the cloud due to lack of network.
     */
    private final SearchState.Listener<Boolean> mSearchError = new SearchState.Listener<Boolean>(SearchState.ERROR) {
        @Override
        public void onChanged() {
            // A toast appears only when the new value is true; clearing the error just refreshes
            // the indicators.
            if (getValue()) {
                notifySearchError();
            }
            updateSearchState();
        }
    };

    /**
     * Listens for all searches that results in a refresh command to the cloud.
     */
    private final SearchState.Listener<Integer> mSearchRefresh = new SearchState.Listener<Integer>(SearchState.REFRESH) {

        @Override
        public void onChanged() {
            updateSearchState();
        }
    };

    /**
     * Wires the toolbar views, runs an initial empty query so the adapter has content before any
     * typing, sets the hint, and only then subscribes to the messenger, so incoming messages find
     * mSearchView already assigned.
     */
    public SonyMapSearch(final SonyMapActivity act, final ProgressBar progressBar, final View errorIndicator) {

        // Save handles for future use
        mAct = act;
        mProgressBar = progressBar;
        mErrorIndicator = errorIndicator;

        mMixedAdapter = new MixedAdapter(act);
        mMixedAdapter.setOnItemClickListener(this);

        // Search text box in toolbar
        mSearchView = (EditText) act.findViewById(R.id.toolbar_search_view);

        //  button for clearing the search box.
        final View searchViewClearButton = act.findViewById(R.id.toolbar_search_clear);
        searchViewClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first press clears the text, which through the TextWatcher runs find(""); a
                // press on an already empty box broadcasts SEARCH_COMPLETE instead.
                if (mSearchView.getText().length() > 0) {
                    mSearchView.setText("");
                } else {
                    PubSubMessenger.getInstance().offerMessage(
                            new PubSubMessage(MessageType.SEARCH_COMPLETE));
                }
            }
        });

        // The clear button starts hidden; the TextWatcher shows it again once the box holds text.
        showClearButton(searchViewClearButton, false);

        // Drawer button
        ImageButton navigateButton = (ImageButton) act.findViewById(R.id.toolbar_navigate);

        mDrawerArrowDrawable = new DrawerArrowDrawable(mAct);
        navigateButton.setImageDrawable(mDrawerArrowDrawable);
        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mAct.onNavigationClicked();
            }
        });

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Every edit starts a load; startLoading reuses the same loader and forces a
                // reload if it is already started.
                find(s.toString());
            }

            @Override
            public void afterTextChanged(final Editable s) {
                showClearButton(searchViewClearButton, s.length() > 0);
            }
        });
        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus, by tap or by showSearchView, opens the search fragment.
                    mAct.launchSearchFragment();
                }
            }
        });
        View cardView = act.findViewById(R.id.search_card_wrap);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAct.launchSearchFragment();
            }
        });

        find("");

        onDomainFeaturesUpdated();

        PubSubMessenger.getInstance().registerListeners(this, PUB_SUB_MESSAGE_TYPES);
    }

    private void onDomainFeaturesUpdated() {
        // The locateUsers feature picks the hint that mentions people; onPubSubMessage calls this
        // again after each domain update.
        if (DomainCacheHandler.getCurrent().isFeatureEnabled("locateUsers")) {
            mSearchView.setHint(R.string.sonymap_search_people_places);
        } else {
            mSearchView.setHint(R.string.sonymap_search_places);
        }
    }

    private void showClearButton(View clearButton, boolean show) {
        // Compares with the current visibility so setVisibility runs only on a real change;
        // INVISIBLE keeps the button's layout space, unlike GONE.
        boolean latestShowisClear = clearButton.getVisibility() == View.VISIBLE;
        if (show != latestShowisClear) {
            clearButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setShowNavigateBack(boolean arrow) {
        // Progress 1.0 draws the back arrow and 0.0 the drawer icon.
        mDrawerArrowDrawable.setProgress(arrow ? 1.0f : 0.0f);
    }

    /**
     * Binds the shared adapter to the fragment's list. It must be balanced by
     * detachSearchFragment, which unregisters the state listeners registered here.
     */
    public void attachSearchFragment(final View searchFragmentView) {
        mSearchFragmentView = searchFragmentView;

        // Retrieve list control and setup layout manager
        mListView = (RecyclerView) searchFragmentView.findViewById(R.id.search_fragment_result_list);
        mListView.setAdapter(mMixedAdapter);
        final Context context = mListView.getContext();
        final AutoGridLayoutManager layoutManager = new AutoGridLayoutManager(context, mMixedAdapter);
        mListView.setLayoutManager(layoutManager);
        mListView.addItemDecoration(layoutManager.getDecorator());
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any drag or fling hides the keyboard; only the idle state leaves it alone.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    hideSoftInputForSearch();
                }
            }
        });

        // Listen to data sources that needs to be presented in this view
        registerListeners();

        // Update UI from current values
        updateSearchState();
    }

    private void registerListeners() {
        mSearchOngoing.register();
        mSearchError.register();
        mSearchRefresh.register();
    }

    private void unregisterListeners() {
        mSearchOngoing.unregister();
        mSearchError.unregister();
        mSearchRefresh.unregister();
    }

    @Override
    public void onItemClicked(final User person) {
        // A fresh location status is shown at once; a stale one is refreshed in the background
        // first.
        if (person.locationStatus().isFresh()) {
            handlePersonItemClick(mAct, person);
        } else {
            updateAndShowLocationStatus(person);
        }
    }

    @Override
    public void onToggleFavorite(final User person) {
        // Writes the inverse of the user's current favorite flag to the cache.
        CacheUtils.setPersonFavorite(mAct, person.userId(), !person.favorite());
    }

    @Override
    public void onItemClicked(final Place place) {
        // This object also listens for PLACE_CLICKED, so the broadcast comes back through
        // onPubSubMessage to onPlaceClicked; SEARCH_COMPLETE follows it.
        PubSubMessenger.getInstance().offerMessage(
                new PubSubMessage(MessageType.PLACE_CLICKED, place));
        PubSubMessenger.getInstance().offerMessage(
                new PubSubMessage(MessageType.SEARCH_COMPLETE));
    }

    /**
     * Static, so any Context can reuse it. It records the click in the cache before broadcasting
     * the status request and then SEARCH_COMPLETE.
     */
    public static void handlePersonItemClick(Context mContext, User person) {
        CacheUtils.updateLastPersonClick(mContext,
                person.userId());
        PubSubMessenger.getInstance().offerMessage(
                new PubSubMessage(MessageType.SHOW_USER_LOCATION_STATUS, person));
        PubSubMessenger.getInstance().offerMessage(
                new PubSubMessage(MessageType.SEARCH_COMPLETE));
    }

    private void updateAndShowLocationStatus(final User staleUser) {
        if (mRefreshSingleUserTask != null) {
            // cancel(false) lets a running doInBackground finish, but a cancelled AsyncTask skips
            // onPostExecute, so an older refresh cannot open a stale user.
            mRefreshSingleUserTask.cancel(false);
            mRefreshSingleUserTask = null;
        }
        mRefreshSingleUserTask = new AsyncTask<Void, Void, User>() {
            @Override
            protected User doInBackground(Void... params) {
                SearchProvider provider = SearchProvider.getInstance(mAct.getAppContext());
                // Runs on the thread pool executor, so it does not wait behind other AsyncTasks
                // queued on the default serial executor.
                return provider.refreshLocationStatus(staleUser);
            }

            @Override
            protected void onPostExecute(final User user) {
                // A null result from refreshLocationStatus counts as a failure and shows the
                // connectivity toast.
                if (user != null) {
                    handlePersonItemClick(mAct, user);
                } else {
                    notifySearchError();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null when the lookup or cast throws, for example when the id is missing
     * (NullPointerException) or names a non-TextView (ClassCastException).
     */
    private static String getTextViewString(final View v, final int id) {
        String string = null;
        try {
            string = ((TextView) v.findViewById(id)).getText().toString();
        } catch (final Exception e) {
            string = null;
        }
        return string;
    }

    /**
     * After the fragment view and list are dropped, updateSearchState sees no fragment and hides
     * both indicators. The adapter is unset so the discarded RecyclerView no longer holds it.
     */
    public void detachSearchFragment() {
        hideSoftInputForSearch();
        mSearchView.clearFocus();

        if (mSearchFragmentView != null) {
            mSearchFragmentView = null;
        }

        if (mListView != null) {
            mListView.setAdapter(null);
            mListView = null;
        }
        unregisterListeners();

        updateSearchState();
    }

    public void destroy() {
        PubSubMessenger.getInstance().unregisterListeners(this, PUB_SUB_MESSAGE_TYPES);
        // The refresh task is cancelled only when the activity is not changing configuration, so a
        // rotation leaves it running.
        if (mRefreshSingleUserTask != null && !mAct.isChangingConfigurations()) {
            mRefreshSingleUserTask.cancel(false);
            mRefreshSingleUserTask = null;
        }
        if (mLoader != null) {
            // The listener is removed before reset, so tearing down the loader delivers nothing
            // back here.
            mLoader.unregisterListener(this);
            mLoader.reset();
            mLoader = null;
        }
        mMixedAdapter.destroy();
    }

    private void startLoading(final String query, final boolean findMorePlaces, boolean jumpToSingleHit) {
        // The loader is created on first use and registered with id 0.
        if (mLoader == null) {
            mLoader = new SearchLoader(mAct);
            mLoader.registerListener(0, this);
        }
        // The jump flag travels with the query. If the loader is already started, forceLoad reruns
        // it; otherwise startLoading begins it.
        mLoader.setQuery(query, jumpToSingleHit);

        if (mLoader.isStarted()) {
            mLoader.forceLoad();
        } else {
            mLoader.startLoading();
        }
    }

    private void find(final String query) {
        find(query, false);
    }

    private void find(final String query, final boolean findMorePlaces) {
        startLoading(query, findMorePlaces, mJumpToSingleHit);
    }

    @Override
    public void onLoadComplete(Loader<MixedResultsData> loader, MixedResultsData data) {

        // A null result is ignored and leaves the current adapter contents.
        if (data != null) {
            boolean showSearchFragment = false;
            if (mJumpToSingleHit) {
                MixedResults results = data.getMixedResults();
                // Only exactly one place and zero users jumps straight to that place and clears
                // the box. One place plus one user, or two places, opens the search fragment
                // instead.
                if (results.places().size() == 1
                        && results.users().size() == 0) {
                    mSearchView.setText("");
                    onPlaceClicked(results.places().get(0).place());
                } else {
                    showSearchFragment = true;
                }
                // The flag is cleared whatever the outcome, so only the first result after
                // setQueryText can jump.
                mJumpToSingleHit = false;
            }

            if (showSearchFragment) {
                mAct.launchSearchFragment();
            }

            // Results are swapped in even after a jump, so the list stays current.
            mMixedAdapter.swapResults(data.getMixedResults());
        }
    }

    private void updateSearchState() {
        final boolean ongoingSearch = mSearchOngoing.getValue();
        final int refreshCount = mSearchRefresh.getValue();
        // For example, ongoing false with a refresh count of 2 still counts as animating, so the
        // spinner shows.
        final boolean isAnimating = ongoingSearch || refreshCount > 0;
        final boolean displayConnectivityWarning = mSearchError.getValue();
        final boolean searchWindowIsVisible = mSearchFragmentView != null;

        if (searchWindowIsVisible) {

            // Display indicator for any ongoing search
            if (displayConnectivityWarning) {
                mErrorIndicator.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mErrorIndicator.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(isAnimating ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            mErrorIndicator.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

    }

    private void notifySearchError() {
        final Toast toast = Toast.makeText(mAct, R.string.connectivity_warning, Toast.LENGTH_SHORT);
        // Places the toast at the top centre and keeps its default vertical offset.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, toast.getYOffset());
        toast.show();
    }

    public void setNextSearchString(final String nextSearchString) {
        mNextSearchString = nextSearchString;
    }

    void showSearchView() {
        // Focus is cleared on any other view first. Requesting focus then fires the focus
        // listener, which launches the search fragment, and the keyboard is shown.
        if (mSearchView != null) {
            final View focusedView = mAct.getCurrentFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }
            mSearchView.requestFocus();
            showSoftInputForSearch();
        }
    }

    public void clearSearch() {
        // An empty pending string never sets the jump flag; setting the box to empty triggers
        // find("") through the TextWatcher.
        setNextSearchString("");
        setQueryText();
        mSearchView.clearFocus();
    }

    public void setQueryText() {
        // With nothing pending this skips straight to moving the cursor.
        if (mNextSearchString != null && mSearchView != null) {

            // Did we receive the name of a POI ... then indicate that we should try to jump directly to that POI
            if (!TextUtils.isEmpty(mNextSearchString)) {
                mJumpToSingleHit = true;
            }

            final String oldString = mSearchView.getText().toString();

            // If we receive the same string twice, then ensure that we do a new search.
            if (mNextSearchString.length() > 0 && mNextSearchString.equals(oldString)) {
                find(mNextSearchString);
            } else {
                mSearchView.setText((mNextSearchString));
            }
            // The pending string is consumed, so a second call does nothing until
            // setNextSearchString is called again.
            mNextSearchString = null;
        }
        windEditTextPosition();
    }

    /**
     * Wind edit text selection to the right.
     */
    private void windEditTextPosition() {
        if (mSearchView != null) {
            // Puts the cursor after the last character.
            mSearchView.setSelection(mSearchView.getText().length());
        }
    }

    public void onPlaceClicked(final Place searchItem) {
        hideSoftInputForSearch();
        // A null place skips tracking but is still passed on to hideSearchDrawer and
        // notifyPlaceFound.
        if (searchItem != null) {
            List<SearchKey> searchKeys = searchItem.getSearchKeys();
            if (searchKeys.size() > 0) {
                final String marker = searchKeys.get(0).value();
                // The analytics label is "Item_" followed by the first search key's value; a place
                // with no keys is not tracked.
                GATracker.trackEvent(mAct, GATracker.GACategory.LOCATION, GATracker.GAAction.CLICKED, "Item_" + marker);
            }
        }
        mAct.hideSearchDrawer();
        mAct.notifyPlaceFound(searchItem);
    }

    void hideSoftInputForSearch() {
        if (mSearchView != null) {
            final InputMethodManager imm = (InputMethodManager) mAct.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Skipped when there is no search box, since its window token identifies the
            // keyboard's window.
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    void showSoftInputForSearch() {
        final InputMethodManager imm = (InputMethodManager) mAct.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it when the user has not explicitly
        // requested input.
        imm.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onPubSubMessage(PubSubMessage message) {
        switch (message.getDataType()) {
            case PLACE_CLICKED:
                // A PLACE_CLICKED message carries the Place at data index 0, as offered by
                // onItemClicked.
                final Place searchItem = (Place) message.getData(0);
                onPlaceClicked(searchItem);
                break;
            case UPDATE_DOMAINS_COMPLETE:
                onDomainFeaturesUpdated();
                break;
        }
    }
}
