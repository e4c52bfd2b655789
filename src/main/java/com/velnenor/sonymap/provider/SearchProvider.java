/*
 * Singleton that answers search requests against the current DomainCache and the local entity
 * store, waiting on a cache refresh before each search. Results come back as MixedResults: recent
 * entries and favorites for an empty query, at most one distinct place, or places plus locally
 * matched users. A mixed search with forced user search also queues a SearchUsers task, which
 * receives mLocationStatusCache, on a one-thread executor. refreshLocationStatus fetches one
 * user's status from DomainService into that cache, which supplies the status for users built from
 * entities. SearchState values report refresh activity and errors to listeners.
 */
package com.velnenor.sonymap.provider;

import android.support.annotation.NonNull;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.DomainService;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.DomainDataStore;
import com.velnenor.sonymap.domain.SavedSearch;
import com.velnenor.sonymap.domain.entity.UserEntity;
import com.velnenor.sonymap.domain.frozen.LocationStatus;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.domain.frozen.SearchResult;
import com.velnenor.sonymap.domain.frozen.User;
import com.velnenor.sonymap.domain.graphql.ResponseNode;
import com.velnenor.sonymap.domain.graphql.UserNode;
import com.velnenor.sonymap.utils.DevDomainHelper;

import io.requery.query.Result;
import io.requery.sql.EntityDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SearchProvider {

    private static final Class<?> TAG = SearchProvider.class;

    private static SearchProvider sInstance;
    /**
     * Counter steps for SearchState.REFRESH; alterValue applies them under that state's lock, so
     * concurrent refreshes count correctly.
     */
    private static final SearchState.Transform<Integer> INCREMENT =
            new SearchState.Transform<Integer>() {
                @Override
                public Integer apply(Integer value) {
                    return value + 1;
                }
            };
    private static final SearchState.Transform<Integer> DECREMENT =
            new SearchState.Transform<Integer>() {
                @Override
                public Integer apply(Integer value) {
                    return value - 1;
                }
            };

    private final ApplicationContext mAppContext;
    private final ExecutorService mSearchExecutor = createSearchExecutor();
    /**
     * Last known location status per user id. It is shared with SearchUsers tasks and read while
     * converting entities, hence the concurrent map.
     */
    private final ConcurrentMap<String, LocationStatus> mLocationStatusCache =
            new ConcurrentHashMap<>();

    private SearchProvider(ApplicationContext appContext) {
        mAppContext = appContext;
    }

    @NonNull
    private static ExecutorService createSearchExecutor() {
        // One worker and a backlog of one. While a task runs and another waits, a new submission
        // evicts the waiting one under DiscardOldestPolicy, so only the newest pending user search
        // survives. For example, with three quick queries A, B and C, A runs, B waits, and then C
        // replaces B. The zero keep-alive has no effect because the core and maximum sizes are
        // equal.
        int maxThreadCount = 1;
        LinkedBlockingQueue<Runnable> backlogRequestQueue = new LinkedBlockingQueue<>(1);

        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                return new Thread(runnable, "SearchProvider #" + mCount.getAndIncrement());
            }
        };

        RejectedExecutionHandler rejectedExecutionHandler =
                new ThreadPoolExecutor.DiscardOldestPolicy();

        return new ThreadPoolExecutor(
                maxThreadCount,
                maxThreadCount,
                0L,
                TimeUnit.MILLISECONDS,
                backlogRequestQueue,
                threadFactory,
                rejectedExecutionHandler);
    }

    /**
     * The first caller's context is kept; later calls get the same instance whatever context they
     * pass.
     */
    public static SearchProvider getInstance(ApplicationContext appContext) {
        synchronized (SearchProvider.class) {
            if (sInstance == null) {
                sInstance = new SearchProvider(appContext);
            }
            return sInstance;
        }
    }

    /**
     * DomainCacheHandler.awaitRefresh runs before reading the current cache, so the search methods
     * may block and belong on a background thread.
     */
    private DomainCache awaitDomainCache() {
        DomainCacheHandler.awaitRefresh(mAppContext);
        return DomainCacheHandler.getCurrent();
    }

    public MixedResults searchSinglePlace(String query) {
        DomainCache domainCache = awaitDomainCache();
        List<SearchResult> searchPlacesResults = singlePlace(domainCache, query);
        // Only places is set; the other three groups stay empty as set by builder().
        return MixedResults.builder()
                .places(searchPlacesResults)
                .build();
    }

    public MixedResults searchRecent() {
        DomainCache domainCache = awaitDomainCache();
        List<SearchResult> recentResults = SavedSearch.load(mAppContext, domainCache);
        List<SearchResult> recentFavoritesResults = recentFavorites(domainCache);
        return MixedResults.builder()
                .recent(recentResults)
                .favorites(recentFavoritesResults)
                .build();
    }

    /**
     * SearchLoader passes its refresh flag here, which is true only on the first load after the
     * query or mode changes.
     */
    public MixedResults searchMixed(String query, boolean forceUserSearch) {
        DomainCache domainCache = awaitDomainCache();
        List<SearchResult> searchPlacesResults = searchPlaces(domainCache, query);
        List<SearchResult> searchUserResult = searchUsers(domainCache, query, forceUserSearch);
        return MixedResults.builder()
                .places(searchPlacesResults)
                .users(searchUserResult)
                .build();
    }

    /**
     * This method is not meant to be called on the UI thread. It will block while fetching
     * data
     */
    public User refreshLocationStatus(User user) {
        // Incremented before the network call and decremented in finally, so REFRESH counts the
        // refreshes in progress even when the call throws.
        SearchState.REFRESH.alterValue(INCREMENT);
        try {
            DomainService domainService = DomainService.getInstance(mAppContext);
            String channel = DevDomainHelper.getChannel(mAppContext);
            String userId = user.userId();
            ResponseNode response =
                    domainService.getLocationStatus(channel, userId);

            // A failed response, or one without user data, sets ERROR and falls through to return
            // null after the finally block runs.
            if (ResponseNode.isSuccessful(response) && response.data.user != null) {
                UserNode userNode = response.data.user;
                LocationStatus locationStatus =
                        SearchUsers.parseLocationStatus(userNode.locationStatus);
                // put returns the previous status, which is null on a first fetch. Observers are
                // notified only when isSameLocation reports a difference, so a repeated identical
                // status causes no reload.
                LocationStatus previous =
                        mLocationStatusCache.put(userId, locationStatus);
                if (!LocationStatus.isSameLocation(previous, locationStatus)) {
                    SearchResolver.getInstance().notifyChange();
                }
                User refreshedUser = user.buildUpon()
                        .locationStatus(locationStatus)
                        .build();
                SearchState.ERROR.setValue(false);
                return refreshedUser;
            } else {
                SearchState.ERROR.setValue(true);
            }
        } finally {
            SearchState.REFRESH.alterValue(DECREMENT);
        }
        return null;
    }

    /**
     * Returns zero or one result: an empty list when the cache finds no distinct place.
     */
    private List<SearchResult> singlePlace(DomainCache domainCache, String query) {
        Place place = domainCache.simpleDistinctSearch(query);
        return place == null ? Collections.<SearchResult>emptyList() :
                Collections.singletonList(SearchResult.ofPlace(place));
    }

    private List<SearchResult> searchPlaces(DomainCache domainCache, String query) {
        return toSearchResults(domainCache.simpleSearch(query));
    }

    /**
     * Each user gets the cached location status or unavailable, so building results never waits on
     * the network.
     */
    private List<SearchResult> toSearchResults(Result<UserEntity> query) {
        List<UserEntity> list = query.toList();
        List<SearchResult> result = new ArrayList<>(list.size());
        for (UserEntity userEntity : list) {
            LocationStatus locationStatus = getCachedLocationStatus(userEntity.getUserId());
            result.add(SearchResult.ofUser(User.fromEntity(userEntity, locationStatus)));
        }
        return result;
    }

    private List<SearchResult> toSearchResults(List<Place> places) {
        List<SearchResult> result = new ArrayList<>(places.size());
        for (Place place : places) {
            result.add(SearchResult.ofPlace(place));
        }
        return result;
    }

    /**
     * Returns the favorite users of the current domain, most recently used first, by the timestamp
     * that CacheUtils.updateLastPersonClick sets.
     */
    private List<SearchResult> recentFavorites(DomainCache domainCache) {
        // this does not belong here, select directly on the domainCache?
        String domainId = domainCache.getDomain().getDomainId();
        Result<UserEntity> query = getStore().select(UserEntity.class)
                .where(UserEntity.DOMAIN_ID.eq(domainId)
                        .and(UserEntity.FAVORITE.eq(true)))
                .orderBy(UserEntity.RECENTLY_USED.desc())
                .get();

        return toSearchResults(query);
    }

    private List<SearchResult> searchUsers(DomainCache domainCache, String query,
            boolean forceUserSearch) {
        List<SearchResult> result;
        // A query whose first token has fewer than two characters returns no users and starts no
        // remote search.
        if (!userQueryValid(query)) {
            result = Collections.emptyList();
        } else {
            result = localSearchUsers(domainCache, query);

            if (forceUserSearch) {
                // run a background thread, possibly update data after DomainService search
                Runnable action = new SearchUsers(mAppContext, query, getStore(),
                        mLocationStatusCache);
                mSearchExecutor.execute(action);
            }
        }
        return result;
    }

    /**
     * Valid when the first whitespace-separated token has at least two characters; null is
     * rejected. String.split keeps a leading empty token, so " ab" is rejected while "ab cd"
     * passes.
     */
    private boolean userQueryValid(String query) {
        if (query != null) {
            String[] tokens = query.split("\\s+");
            if (tokens.length > 0 && tokens[0].length() >= 2) return true;
        }
        return false;
    }

    /**
     * Builds a parameterized query from the domain id plus one LIKE clause per token, all joined
     * by AND, so every token must appear in the search key. Each token becomes "%#token%"; for
     * example, "ann lee" gives two arguments that match "#ann" and "#lee" anywhere in the key. The
     * tokens are bound as arguments, and only column and table names are concatenated into the SQL
     * text.
     */
    private List<SearchResult> localSearchUsers(DomainCache domainCache, String query) {
        String[] tokens = query.split("\\s+");

        List<String> whereArguments = new ArrayList<>();
        StringBuilder where = new StringBuilder();

        where.append(UserEntity.DOMAIN_ID.getName());
        where.append("=?");
        whereArguments.add(domainCache.getDomain().getDomainId());

        for (int i = 0; i < tokens.length; i++) {
            where.append(" AND ");
            where.append(UserEntity.SEARCH_KEY.getName());
            where.append(" LIKE ?");
            whereArguments.add("%#" + tokens[i] + "%");
        }

        String from = UserEntity.$TYPE.getName();
        String order = UserEntity.SORT_KEY.getName() + " ASC";
        String sql = "SELECT * from " + from + " WHERE " + where + " ORDER BY " + order;

        String[] arguments = whereArguments.toArray(new String[whereArguments.size()]);

        // The cast to Object[] makes the array itself the varargs list.
        Result<UserEntity> resultResult = getStore().raw(UserEntity.class, sql, (Object[]) arguments);
        return toSearchResults(resultResult);
    }

    /**
     * Falls back to unavailable for users whose status has never been fetched.
     */
    private LocationStatus getCachedLocationStatus(String userId) {
        LocationStatus locationStatus = mLocationStatusCache.get(userId);
        return locationStatus != null ? locationStatus :
                LocationStatus.unavailable();
    }

    private EntityDataStore<Object> getStore() {
        return DomainDataStore.getInstance(mAppContext);
    }

}
