/*
 * Loads the people who carry one tag from the TagUserJoin provider URI, keeps only those with a
 * desk URL, groups them by building and floor, and hands the floors to a callback, most populated
 * first. The constructor registers a content observer on the tag's URI and starts the first load.
 * Every change notification cancels the running LoadCompositeTask and starts a new one on a
 * private pool of three threads. The callback receives onLoading(true) before each load, then the
 * floor list followed by onLoading(false) when a load completes. destroy() unregisters the
 * observer and cancels the current task.
 */
package com.velnenor.sonymap.ui;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ericsson.indoormaps.model.MapDescriptionM;
import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.data.MapCacheHandler;
import com.velnenor.sonymap.provider.ProviderContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TagEmailCompositeHelper {

  /**
   * onTagFloorList runs on the main thread through onPostExecute and may receive null when the
   * provider query returned no cursor.
   */
  public interface OnTagFloorsListCallback {
    void onTagFloorList(List<FloorTaggedData> floors);

    void onLoading(boolean loading);
  }

  private static class LoadCompositeTask extends
      AsyncTask<Void, Void, ArrayList<FloorTaggedData>> {
    private final SonyMapActivity mAct;
    private final String mTag;
    private final OnTagFloorsListCallback mOnTagFloorListCallback;
    /**
     * The open cursor is kept so onCancelled can close it; the finally block in doInBackground
     * resets it to null.
     */
    private Cursor mCursor;

    public LoadCompositeTask(final SonyMapActivity act, final String tag,
        final OnTagFloorsListCallback onTagFloorListCallback) {
      mAct = act;
      mTag = tag;
      mOnTagFloorListCallback = onTagFloorListCallback;
    }

    @Override
    protected ArrayList<FloorTaggedData> doInBackground(final Void... params) {
      final Cursor cr = mAct.getContentResolver().query(
          ProviderContract.TagUserJoin.URI.buildUpon().appendPath(mTag).build(), null, null, null,
          null);
      ArrayList<FloorTaggedData> list = null;
      mCursor = cr;
      if (cr != null) {
        try {
          final HashMap<String, FloorTaggedData> map = new HashMap<String, FloorTaggedData>();
          final int userId = cr.getColumnIndex(ProviderContract.Mixed.Cols.USER_ID);
          // "full_name" and "data1" are literal column names that ProviderContract does not
          // define, so a rename on the provider side has to be mirrored here.
          final int name = cr.getColumnIndex("full_name");
          final int email = cr.getColumnIndex("data1");
          final int tag = cr.getColumnIndex(ProviderContract.Mixed.Cols.TAG_NAME);
          final int desk = cr.getColumnIndex(ProviderContract.Mixed.Cols.DESK_URI);
          final List<MapDescriptionM> floors = MapCacheHandler.getInstance(mAct).getAllFloors();
          final Map<String, MapDescriptionM> floorMap = new HashMap<String, MapDescriptionM>();
          for (final MapDescriptionM descr : floors) {
            // The key is building and floor joined by '_'; building 3, floor 2 gives "3_2", which
            // is the same form built for each row below.
            floorMap.put(descr.getBuildingId() + "_" + descr.getFloorId(), descr);
          }
          while (cr.moveToNext()) {
            final String deskUrl = cr.getString(desk);
            // Rows without a desk URL are skipped, so they never reach createCompositeData and
            // never land in a default building 0, floor 0 group.
            if (TextUtils.isEmpty(deskUrl)) {
              continue;
            }
            final String userIdStr = cr.getString(userId);
            String userName = cr.getString(name);
            final String emailString = cr.getString(email);
            // An empty full name falls back to the email, so the display name is still filled.
            if (TextUtils.isEmpty(userName)) {
              userName = emailString;
            }
            final CompositeData compositeData = createCompositeData(userIdStr, userName,
                emailString, cr.getString(tag), deskUrl);
            final int buildingId = compositeData.mGeoPoint.getBuildingId();
            final int floorId = compositeData.mGeoPoint.getFloorId();
            final String identifier = buildingId + "_" + floorId;
            FloorTaggedData fdata = map.get(identifier);
            // A floor group is created only the first time a row maps to a floor that
            // MapCacheHandler knows, and rows on unknown floors are dropped.
            if (fdata == null) {
              final MapDescriptionM descriptionM = floorMap.get(identifier);
              if (descriptionM != null) {
                fdata = new FloorTaggedData(buildingId, floorId, descriptionM.getName());
                map.put(identifier, fdata);
              }
            }
            if (fdata != null) {
              fdata.addData(compositeData);
            }
          }
          list = new ArrayList<FloorTaggedData>(map.values());
          // Uses FloorTaggedData.compareTo, so the floor with the most people comes first.
          Collections.sort(list);
        } finally {
          // The cursor is closed even if parsing throws, for example on a non-numeric desk
          // coordinate.
          cr.close();
          mCursor = null;
        }
      }
      return list;
    }

    @Override
    protected void onCancelled() {
      // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a cancelled load
      // never reaches the callback; this closes a cursor the background work may still hold.
      if (mCursor != null && !mCursor.isClosed()) {
        mCursor.close();
        mCursor = null;
      }
    }

    @Override
    protected void onPostExecute(final ArrayList<FloorTaggedData> result) {
      mOnTagFloorListCallback.onTagFloorList(result);
      mOnTagFloorListCallback.onLoading(false);
    }

  }

  private final SonyMapActivity mAct;
  private final OnTagFloorsListCallback mCallback;
  private String mTag;
  private LoadCompositeTask mTask;
  private final ThreadFactory mThreadFactory = new ThreadFactory() {

    private final AtomicInteger mCount = new AtomicInteger(1);

    @Override
    public Thread newThread(final Runnable r) {
      return new Thread(r, TagEmailCompositeHelper.class.getSimpleName() + " #"
          + mCount.getAndIncrement());
    }

  };

  /**
   * Three threads at most, idle threads expiring after 5000 ms because core timeout is allowed,
   * and an unbounded queue so tasks are never rejected. Loads run here instead of on AsyncTask's
   * shared serial executor.
   */
  private final ExecutorService mExecutor = new ThreadPoolExecutor(3, 3, 5000,
      TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), mThreadFactory) {
    {
      allowCoreThreadTimeOut(true);
    }
  };

  /**
   * The handler on the main looper makes onChange, and so reloadTagData, run on the main thread,
   * where AsyncTask expects to be started.
   */
  private ContentObserver mContentObserver = new ContentObserver(new Handler(
      Looper.getMainLooper())) {

    @Override
    public void onChange(final boolean selfChange, final Uri uri) {
      reloadTagData();
    }
  };

  public TagEmailCompositeHelper(final SonyMapActivity act, final String tag,
      final OnTagFloorsListCallback callback) {
    mAct = act;
    mTag = tag;
    mCallback = callback;
    final Uri uri = ProviderContract.TagUserJoin.URI.buildUpon().appendPath(tag).build();
    // With notifyForDescendants false, a change notified on a path deeper than this tag's URI does
    // not trigger a reload.
    mAct.getContentResolver().registerContentObserver(uri, false, mContentObserver);

    // The first load starts right away, so the callback receives onLoading(true) during
    // construction.
    reloadTagData();
  }

  private void reloadTagData() {
    if (mTask != null) {
      // cancel(true) may interrupt the worker, and the old task's result is discarded so only the
      // newest load reports.
      mTask.cancel(true);
    }
    mCallback.onLoading(true);
    mTask = new LoadCompositeTask(mAct, mTag, mCallback);
    mTask.executeOnExecutor(mExecutor);
  }

  /**
   * Must be called when the helper is no longer needed; otherwise the observer stays registered
   * and keeps starting loads that report to the callback.
   */
  public void destroy() {
    mAct.getContentResolver().unregisterContentObserver(mContentObserver);
    if (mTask != null) {
      mTask.cancel(true);
      mTask = null;
    }
  }

  /**
   * Reads lon, lat, b and f from the desk URL's query; "...?lon=13.1&lat=55.7&b=3&f=2" gives
   * building 3, floor 2. A missing or non-numeric parameter makes the parse throw, and an empty
   * URL leaves every value at 0.
   */
  private static CompositeData createCompositeData(final String userId, final String name,
      final String email, final String tag, final String deskUrl) {
    double lon = 0;
    double lat = 0;
    int building = 0;
    int floor = 0;
    if (!TextUtils.isEmpty(deskUrl)) {
      final Uri uri = Uri.parse(deskUrl);
      lon = Double.parseDouble(uri.getQueryParameter("lon"));
      lat = Double.parseDouble(uri.getQueryParameter("lat"));
      building = Integer.parseInt(uri.getQueryParameter("b"));
      floor = Integer.parseInt(uri.getQueryParameter("f"));
    }
    return new CompositeData(userId, name, email, tag, deskUrl, lon, lat, building, floor);
  }
}
