/*
 * Runs one user search against the domain service and merges the returned users into the local
 * store, so search results can be read back from there. run marks the search as ongoing for its
 * whole duration. sync makes the request and sets or clears the error flag. syncUsers writes every
 * returned user in one transaction, and syncUserLocked inserts or updates a single row and
 * refreshes the shared location-status cache. A change notification is sent only when at least one
 * user row or cached location actually changed.
 */
package com.velnenor.sonymap.provider;

import android.os.SystemClock;
import android.text.TextUtils;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.DomainService;
import com.velnenor.sonymap.domain.entity.UserEntity;
import com.velnenor.sonymap.domain.frozen.LocationStatus;
import com.velnenor.sonymap.domain.graphql.LocationStatusNode;
import com.velnenor.sonymap.domain.graphql.ResponseNode;
import com.velnenor.sonymap.domain.graphql.UserNode;
import com.velnenor.sonymap.utils.DevDomainHelper;

import io.requery.PersistenceException;
import io.requery.query.Result;
import io.requery.sql.EntityDataStore;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

class SearchUsers implements Runnable {

    private static final Class<?> TAG = SearchUsers.class;

    private final ApplicationContext mAppContext;
    private final String mQuery;
    private final EntityDataStore<Object> mStore;
    /**
     * Map from user id to the last parsed location status, shared with the caller. put replaces
     * the entry and returns the previous one, which syncUserLocked compares to detect location
     * changes.
     */
    private final ConcurrentMap<String, LocationStatus> mLocationStatusCache;

    SearchUsers(ApplicationContext appContext,
                String query,
                EntityDataStore<Object> store,
                ConcurrentMap<String, LocationStatus> locationStatusCache) {
        mAppContext = appContext;
        mQuery = query;
        mStore = store;
        mLocationStatusCache = locationStatusCache;
    }

    @Override
    public void run() {
        // The finally block resets ONGOING even if sync throws an unchecked exception, so the flag
        // cannot stay set after the run ends.
        SearchState.ONGOING.setValue(true);
        try {
            sync();
        } finally {
            SearchState.ONGOING.setValue(false);
        }
    }

    private void sync() {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(TAG, "Sync users query=" + mQuery);
        }

        DomainService service = DomainService.getInstance(mAppContext);
        String channel = DevDomainHelper.getChannel(mAppContext);
        ResponseNode response = service.searchUsers(channel, mQuery);

        // The users list is read only when isSuccessful passes, because the second check runs only
        // after the first. On either failure the store is left untouched.
        if (!ResponseNode.isSuccessful(response) || response.data.autocomplete.users == null) {
            SearchState.ERROR.setValue(true);
            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "Sync users request failed");
            }
            return;
        }

        // One timestamp, taken before the loop, is stamped on every row of this sync, so all users
        // from the same response share one modified value.
        long syncTime = System.currentTimeMillis();
        final List<UserNode> users = response.data.autocomplete.users;
        // ERROR is cleared before the write; syncUsers sets it again if the transaction fails.
        SearchState.ERROR.setValue(false);
        // Listeners are notified only when at least one user was inserted, changed visibly, or
        // moved. A search that returns identical data sends no notification.
        if (syncUsers(syncTime, users)) {
            SearchResolver.getInstance().notifyChange();
        }
    }

    private boolean syncUsers(final long syncTime, final List<UserNode> users) {
        int modifiedCount;
        try {
            // Runs all row writes in one store transaction and returns how many users counted as
            // modified.
            modifiedCount = mStore.runInTransaction(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    int count = 0;
                    for (UserNode user : users) {
                        if (syncUserLocked(syncTime, user)) {
                            ++count;
                        }
                    }
                    return count;
                }
            });

            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "Sync users complete query=" + mQuery
                        + ", modifiedCount=" + modifiedCount);
            }
        } catch (PersistenceException e) {
            // The count is forced to zero on failure so no change notification is sent, and ERROR
            // is raised again after sync cleared it.
            modifiedCount = 0;
            SearchState.ERROR.setValue(true);
            if (Debug.DEBUGMODE) {
                Debug.D.logE(TAG, "Sync users failed", e);
            }
        }

        return modifiedCount > 0;
    }

    /**
     * Must run inside the transaction opened by syncUsers. Returns true when a new row was
     * inserted, when email, name or avatar differ from the stored row, or when the cached location
     * changed.
     */
    private boolean syncUserLocked(long syncTime, UserNode user) {
        boolean modified;
        // Looks up the existing row by server user id. firstOrNull gives null when there is no
        // row, which selects the insert branch.
        UserEntity userEntity = mStore.select(UserEntity.class)
                .where(UserEntity.USER_ID.eq(user.id))
                .get()
                .firstOrNull();

        if (userEntity == null) {
            modified = true;
            userEntity = new UserEntity();
            // Only the first entry of domainIds is kept, and an empty list throws here.
            userEntity.setDomainId(user.domainIds.get(0));
            userEntity.setSearchKey(createSearchKey(user.fullname, user.email));
            userEntity.setSortKey(createSortKey(user.fullname, user.email));
            userEntity.setModified(syncTime);
            userEntity.setUserId(user.id);
            userEntity.setEmail(user.email);
            userEntity.setFullname(user.fullname);
            userEntity.setAvatarUrl(user.avatarUrl);
            mStore.insert(userEntity);
        } else {
            // The visible-change check must run before the setters below overwrite the entity's
            // fields with the new values, or it would always compare equal.
            modified = hasUserVisibleChange(userEntity, user);
            userEntity.setDomainId(user.domainIds.get(0));
            userEntity.setSearchKey(createSearchKey(user.fullname, user.email));
            userEntity.setSortKey(createSortKey(user.fullname, user.email));
            // The row is rewritten on every sync, even when nothing visible changed, so that
            // modified always holds the latest sync time.
            userEntity.setModified(syncTime);
            userEntity.setEmail(user.email);
            userEntity.setFullname(user.fullname);
            userEntity.setAvatarUrl(user.avatarUrl);
            mStore.update(userEntity);
        }

        // put returns null the first time a user is seen, and isSameLocation decides whether that
        // counts as a change. A user whose fields are unchanged is still reported as modified when
        // only their location moved.
        LocationStatus status = parseLocationStatus(user.locationStatus);
        LocationStatus cached = mLocationStatusCache.put(user.id, status);
        modified |= !LocationStatus.isSameLocation(cached, status);
        return modified;
    }

    private boolean hasUserVisibleChange(UserEntity u1, UserNode u2) {
        // TextUtils.equals treats two nulls as equal, so a field missing both locally and in the
        // response is not a change.
        boolean sameEmail = TextUtils.equals(u1.getEmail(), u2.email);
        boolean sameFullname = TextUtils.equals(u1.getFullname(), u2.fullname);
        boolean sameAvatar = TextUtils.equals(u1.getAvatarUrl(), u2.avatarUrl);
        return !(sameEmail && sameFullname && sameAvatar);
    }

    private String createSearchKey(String fullname, String email) {
        StringBuilder sb = new StringBuilder();
        if (email != null) {
            // A limit of 2 splits only at the first '@'. An address with no '@' is used whole as
            // the local part.
            String localPart = email.split("@", 2)[0];
            for (String str : localPart.split("\\.", 0)) {
                sb.append("#").append(str);
            }
        }
        if (fullname != null) {
            // A name with a leading space yields an empty first token, for example " Ann" gives
            // "##Ann". Limit 0 drops trailing empty tokens.
            for (String str : fullname.split("\\s+", 0)) {
                sb.append("#").append(str);
            }
        }
        return sb.toString();
    }

    /**
     * The sort key is the full name, or the email when the name is null, lower-cased with
     * Locale.US so case folding does not depend on the device locale. It is null only when both
     * inputs are null.
     */
    private String createSortKey(String fullname, String email) {
        String key = fullname != null ? fullname : email;
        if (key == null) {
            return null;
        }
        return key.toLowerCase(Locale.US);
    }

    /**
     * A missing node becomes the unknown status rather than null, so the cache and isSameLocation
     * never receive null from here.
     */
    static LocationStatus parseLocationStatus(LocationStatusNode locationStatusNode) {
        if (locationStatusNode == null) {
            return LocationStatus.unknown();
        }
        // Server timestamp is parsed as UTC
        DateTime time = new DateTime(locationStatusNode.timestamp, DateTimeZone.UTC);
        // elapsedRealtime counts monotonically from boot, so it records when this status was
        // received without being affected by wall-clock changes, unlike the server timestamp.
        long now = SystemClock.elapsedRealtime();
        return LocationStatus.create(locationStatusNode.latitude,
                locationStatusNode.longitude,
                locationStatusNode.floor.id,
                time.getMillis(),
                now,
                null);
    }

}
