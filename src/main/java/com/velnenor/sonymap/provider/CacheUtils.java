/*
 * Edits a stored UserEntity off the calling thread. Each public method hands a small edit to an
 * AsyncTask on the shared thread pool. That task looks the user up by id inside a store
 * transaction, applies the edit, saves the entity, and then signals SearchResolver observers so
 * that loaded search results reload. If no entity has the given id, nothing is stored, but the
 * change notification is still sent.
 */
package com.velnenor.sonymap.provider;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.domain.DomainDataStore;
import com.velnenor.sonymap.domain.SavedSearch;
import com.velnenor.sonymap.domain.entity.UserEntity;

import io.requery.sql.EntityDataStore;

import java.util.concurrent.Callable;

public class CacheUtils {

    private CacheUtils() {
    }

    /**
     * Runs the action inside runInTransaction on the domain store, so the select and the update in
     * updateUserEntity commit together; the action's return value is discarded here.
     */
    private static <T> void withTransaction(Context context, StoreAction<T> action) {
        final EntityDataStore<Object> store = getStore(context);
        store.runInTransaction(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return action.apply(store);
            }
        });
    }

    private static EntityDataStore<Object> getStore(Context context) {
        final ApplicationContext appContext = new ApplicationContext(context);
        return DomainDataStore.getInstance(appContext);
    }

    /**
     * Blocking, and called only from the background task below. notifyChange runs after the
     * transaction returns, whether or not a user matched.
     */
    private static void updateUserEntity(final ApplicationContext appContext, final String userId,
            final UserEntityAction action) {
        withTransaction(appContext, new StoreAction<Void>() {
            @Override
            public Void apply(EntityDataStore<Object> store) {
                UserEntity userEntity = store.select(UserEntity.class)
                        .where(UserEntity.USER_ID.eq(userId)).get().firstOrNull();
                if (userEntity != null) {
                    action.apply(appContext, userEntity);
                    store.update(userEntity);
                }
                return null;
            }
        });
        SearchResolver.getInstance().notifyChange();
    }

    private static void updateUserEntityInBackground(Context context, final String userId,
            final UserEntityAction action) {

        final ApplicationContext appContext = new ApplicationContext(context);
        // THREAD_POOL_EXECUTOR lets edits run in parallel instead of queuing behind other
        // AsyncTasks on the serial default executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                updateUserEntity(appContext, userId, action);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Marks the user as just used by storing the current time in milliseconds, which
     * SearchProvider.recentFavorites sorts on, and passes the user id to SavedSearch.add.
     */
    public static void updateLastPersonClick(Context context, String userId) {
        updateUserEntityInBackground(context, userId, new UserEntityAction() {
            @Override
            public void apply(ApplicationContext appContext, UserEntity userEntity) {
                userEntity.setRecentlyUsed(System.currentTimeMillis());
                SavedSearch.add(appContext, userEntity.getUserId());
            }
        });
    }

    /**
     * Sets or clears the favorite flag that SearchProvider.recentFavorites filters on.
     */
    public static void setPersonFavorite(final Context context, final String userId,
            final boolean favorite) {
        updateUserEntityInBackground(context, userId, new UserEntityAction() {
            @Override
            public void apply(ApplicationContext appContext, UserEntity userEntity) {
                userEntity.setFavorite(favorite);
            }
        });
    }

    private interface UserEntityAction {
        void apply(ApplicationContext appContext, UserEntity userEntity);
    }

    private interface StoreAction<T> {
        T apply(EntityDataStore<Object> store);
    }
}
