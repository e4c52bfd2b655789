package com.ericsson.android.indoormaps;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.ericsson.android.indoormaps.data.MapData;
import com.ericsson.android.indoormaps.data.MapDatabasePopulator;
import com.ericsson.android.indoormaps.data.StyleData;
import com.ericsson.android.indoormaps.data.StyleDatabasePopulator;
import com.ericsson.android.indoormaps.database.DatabaseProxy;
import com.ericsson.android.indoormaps.parser.MapDataParser;
import com.ericsson.android.indoormaps.parser.StyleDataParser;
import com.ericsson.android.indoormaps.utils.FileHelper;
import com.ericsson.indoormaps.model.BuildingDescriptionM;
import com.ericsson.indoormaps.model.MapDescriptionM;
import com.ericsson.indoormaps.model.StyleDescriptionM;
import com.ericsson.indoormaps.style.Style;
import com.google.gson.Gson;
import com.velnenor.common.AsyncUtil;
import com.velnenor.common.DbCtx;
import com.velnenor.common.FilesCommon;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloudapi.maps.BuildingDescription;
import com.velnenor.sonymap.cloudapi.maps.MapDescription;
import com.velnenor.sonymap.cloudapi.maps.StyleDescription;
import com.velnenor.sonymap.cloudapi.maps.ZipFileApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Manages updates to the maps.
 *
 */
public class UpdateManager
{
  private static final String BLE_DATA_FILENAME          = "ble_positioning.data";
  private static final String WIFI_DATA_FILENAME         = "wifi_positioning.data";

  /**
   * Enum indicating the state of the downloading.
   */
  public enum DownloadingState {
    /**
     * Indicates that the maps have been downloaded successfully.
     */
    ALL_MAPS_DOWNLOADED_SUCCESS,

    /**
     * Indicates that there was some problem downloading the maps.
     */
    ALL_MAPS_DOWNLOADED_ERROR
  }

  /**
   * Process status for downloading maps task.
   */
  private enum DownloadStatus
  {
    SUCCESS,
    FAILURE
  }

  /**
   * Receives a callback when the map data has been cleared from the db.
   */
  public interface MapCleanupDelegate
  {
    /**
     * Called after the map cleanup has finished.
     */
    void postClear();
  }

  public interface MapDownloadDelegate
  {
    /**
     * Called before the download starts.
     */
    void onDownloadStart();

    /**
     * A method that retrieves the map zip from e.g. the cloud server, a file
     * system etc.
     * 
     * @return Pair<File, Long> where first is the downloaded map file and
     *         second the version of the zip file.
     */
    Pair<File, Long> downloadMapZip() throws IOException;

    /**
     * Informs the delegate of the progress.
     *
     * @param totalBlocks The total number of blocks.
     * @param currentBlock The number of the block that is currently processed, starting at 1.
     */
    void onDownloadProgress(int totalBlocks, int currentBlock);

    /**
     * Called after the download is finished.
     *
     * @param state State of the task.
     * @param version Version of the new map, only valid if {@code DownloadingState} is
     *        {@code ALL_MAPS_DOWNLOADED_SUCCESS}.
     */
    void onDownloadComplete(DownloadingState state, long version);
  }

  private final DatabaseProxy mDatabaseProxy;
  private final Context       mContext;

  public UpdateManager(Context context)
  {
    mDatabaseProxy = DatabaseProxy.getInstance(context);
    mContext = context;
  }

  /**
   * Both this task and the cleanup task run on the same executor.
   */
  public AsyncTask<?, ?, ?> updateMaps(MapDownloadDelegate mapDownloadDelegate)
  {
    // Run on a separated thread to not block the UI.
    return new DownloadAllDataTask(mapDownloadDelegate).executeOnExecutor(AsyncUtil.SINGLE_THREADED_EXECUTOR);
  }

  public AsyncTask<?, ?, ?> executeClearMapData(MapCleanupDelegate mapCleanupDelegate) {
    return new RunCleanupTask(mapCleanupDelegate).executeOnExecutor(AsyncUtil.SINGLE_THREADED_EXECUTOR);
  }

  /**
   * Gets the BLE positioning data file.
   * 
   * @return BLE positioning data file.
   */
  public File getBleDataFile() {
    return new File(mContext.getFilesDir(), BLE_DATA_FILENAME);
  }

  /**
   * Gets the Wi-Fi positioning data file.
   * 
   * @return Wi-Fi positioning data file.
   */
  public File getWifiDataFile() {
    return new File(mContext.getFilesDir(), WIFI_DATA_FILENAME);
  }

  /**
   * Progress values are (total blocks, current block). The result pairs the status with the zip
   * version, which is 0 on failure.
   */
  private class DownloadAllDataTask extends AsyncTask<Void, Integer, Pair<DownloadStatus, Long>>
  {
    private final Gson              mGson = new Gson();
    private final MapDownloadDelegate   mMapDownloadDelegate;
    private int                     mNumLargeBlocks = 0;
    private int                     mCurrLargeBlock = 0;
    private final Handler           mMainHandler = new Handler(Looper.getMainLooper());

    private DownloadAllDataTask(MapDownloadDelegate mapDownloadDelegate)
    {
      mMapDownloadDelegate = mapDownloadDelegate;
    }

    @Override
    protected Pair<DownloadStatus, Long> doInBackground(Void... param)
    {
      // Ensure that onDownloadStart() is called on main UI thread
      mMainHandler.post(new Runnable() {
        @Override
        public void run()
        {
          mMapDownloadDelegate.onDownloadStart();
        }
      });

      final long lastUpdated = System.currentTimeMillis();
      // Everything written to the db, including the clearing of old maps, happens inside this one
      // transaction. Whenever the task returns before setTransactionSuccessful, the clear is not
      // committed either. Files written to disk meanwhile (images, positioning data) are not
      // undone.
      final DbCtx ctx = mDatabaseProxy.createCtx();
      ctx.beginTransaction();
      File zipFile = null;
      ZipFile zip = null;
      try
      {
        // Clear all old map data
        MapManager.clearCache(mContext, ctx);

        Pair<File, Long> zipFileResponse = mMapDownloadDelegate.downloadMapZip();
        zipFile = zipFileResponse.first;
        if (zipFile == null) {
          // Failure without committing, so the cleared data stays in the db.
          return Pair.create(DownloadStatus.FAILURE, 0l);
        }
        long version = zipFileResponse.second.longValue();
        zip = new ZipFile(zipFile);

        BuildingDescription[] bldIncludeList = zipEntryToJson(zip, ZipFileApi.getBuildingDescriptionsName(), mGson, BuildingDescription[].class);
        StyleDescription[] styles = zipEntryToJson(zip, ZipFileApi.getStyleDescriptionsName(), mGson, StyleDescription[].class);

        // Calculate the total number of blocks:
        // 1 block per building, 1 block per style, 1 initial block,
        // 1 block for ble_positioning.data, 1 block for wifi_positioning.data
        int totalNumBlocks = bldIncludeList.length + styles.length + 1 + 2;
        mNumLargeBlocks = totalNumBlocks;
        incrementProgress();

        FileHelper fh = new FileHelper(mContext);

        for (BuildingDescription bldDescription : bldIncludeList)
        {
          
          BuildingDescriptionM building = BuildingDescriptionM.fromBuildingDescription(bldDescription);

          MapDescription[] maps = zipEntryToJson(zip, ZipFileApi.getMapDescriptionsName(building.getBuildingId()), mGson, MapDescription[].class);

          for (MapDescription mapDescription : maps)
          {
            MapDescriptionM floor = MapDescriptionM.fromMapDescription(mapDescription);

            final int mapId = floor.getMapId();
           
            InputStream inStream = null;
            try
            {
              final ZipEntry entry = zip.getEntry(ZipFileApi.getMapXmlName(mapId));
              inStream = zip.getInputStream(entry);

              // Create a new MapData object and init it from the map file
              MapData mapData = new MapData();
              MapDataParser.parseMap(mapId, mapData, inStream);
              mapData.mergeBuildingDescription(building);

              // Create or update the database
              MapDatabasePopulator.populateDatabase(mapData, mDatabaseProxy, ctx, floor.getFloorLevel(), lastUpdated);
            }
            finally
            {
              if (inStream != null) {
                inStream.close();
              }
            }
          }

          // The image is stored at the path FileHelper derives from its URL, so it can later be
          // found by the same URL.
          String buildingImageUrl = bldDescription.getImageUrl();
          if (buildingImageUrl != null)
          {
            String imageSuffix = FilesCommon.getSuffix(buildingImageUrl);
            ZipEntry imageEntry = zip.getEntry(ZipFileApi.getBuildingImageName(bldDescription.getId(), imageSuffix));
            InputStream imageStream = zip.getInputStream(imageEntry);

            String imageFilePath = fh.getFilePath(buildingImageUrl);
            File targetDirectory = new File(FilesCommon.getDirPartFromFile(imageFilePath));
            String targetFileName = FilesCommon.getFilePartFromFile(imageFilePath);

            FilesCommon.streamToFile(targetDirectory, targetFileName, imageStream);
          }

          // Fire updateProgress so the progress subscriber in the ui gets notice
          incrementProgress();
        }

        for (StyleDescription style: styles)
        {
          StyleDescriptionM styleDescription = StyleDescriptionM.fromStyleDescription(style);

          // Create a new StyleData object and init it from the file
          final StyleData styleData = new  StyleData();
          final int styleId = styleDescription.getStyleId();
          styleData.setStyleId(styleId);

          InputStream inStream = null;
          try
          {
            final ZipEntry entry = zip.getEntry(ZipFileApi.getStyleXmlName(styleId));
            inStream = zip.getInputStream(entry);

            StyleDataParser.parseStyle(styleId, styleData, inStream);

            // Create or update the database
            StyleDatabasePopulator.populateDatabase(styleData, mDatabaseProxy, ctx, lastUpdated);
          }
          catch (IOException e)
          {
            if (Debug.DEBUGMODE) {
              Debug.D.logE(getClass(), e);
            }
            throw e;
          }
          finally
          {
            if (inStream != null)
              inStream.close();
          }

          // Extract all icons of the style from the zip
          Map<String,Style> userStyles = styleData.getStyles("poi:type");
          for (Map.Entry<String, Style> stylesEntry : userStyles.entrySet())
          {
            String styleKey = stylesEntry.getKey();
            Style styleValue = stylesEntry.getValue();
            String styleIconUrl = styleValue.getTags().get("icon_url");
            if (TextUtils.isEmpty(styleKey) || TextUtils.isEmpty(styleIconUrl))
              continue;

            InputStream imageStream = null;
            try
            {
              String imageSuffix = FilesCommon.getSuffix(styleIconUrl);
              String fileName = ZipFileApi.getImageFileName(styleId, styleKey, imageSuffix);
              ZipEntry imageEntry = zip.getEntry(fileName);
              imageStream = zip.getInputStream(imageEntry);

              String styleIconFilePath = fh.getFilePath(styleIconUrl);
              File targetDirectory = new File(FilesCommon.getDirPartFromFile(styleIconFilePath));
              String targetFileName = FilesCommon.getFilePartFromFile(styleIconFilePath);

              FilesCommon.streamToFile(targetDirectory, targetFileName, imageStream);
            }
            finally
            {
              if (imageStream != null) {
                imageStream.close();
              }
            }
          }
          incrementProgress();
        }

        // Get the ble data file
        unpackZipEntry(mContext, zip, ZipFileApi.getBleDataName(), BLE_DATA_FILENAME);
        incrementProgress();

        // Get the wifi data file
        unpackZipEntry(mContext, zip, ZipFileApi.getWiFiDataName(), WIFI_DATA_FILENAME);
        incrementProgress();

        // Finally commit all changes
        ctx.setTransactionSuccessful();

        return Pair.create(DownloadStatus.SUCCESS, version);
      }
      catch (IOException e)
      {
        if (Debug.DEBUGMODE)
          Debug.D.logE(this.getClass(), e);
        return Pair.create(DownloadStatus.FAILURE, 0l);
      }
      finally
      {
        // The transaction always ends first, then the zip is closed. The downloaded zip file is
        // deleted on success and on failure alike.
        ctx.endTransaction();
        if (zip != null) {
          try {
            zip.close();
          } catch (IOException e) {
            if (Debug.DEBUGMODE) {
              Debug.D.logE(this.getClass(), e);
            }
          }
        }
        // A failed delete is only logged and does not change the result.
        if (zipFile != null && !zipFile.delete() && Debug.DEBUGMODE)
          Debug.D.logD(this.getClass(), "File could not be deleted");
      }
    }

    /**
     * Runs on the worker thread; publishProgress hands the values to onProgressUpdate on the main
     * thread.
     */
    private void incrementProgress()
    {
      mCurrLargeBlock++;
      publishProgress(mNumLargeBlocks, mCurrLargeBlock);
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
      mMapDownloadDelegate.onDownloadProgress(values[0].intValue(), values[1].intValue());
    }

    @Override
    protected void onPostExecute(Pair<DownloadStatus, Long> status)
    {
      // The delegate gets version 0 on failure; its contract treats the version as valid only on
      // success.
      switch (status.first) {
        case FAILURE: 
          mMapDownloadDelegate.onDownloadComplete(DownloadingState.ALL_MAPS_DOWNLOADED_ERROR, 0l);
          break;
        case SUCCESS:
          mMapDownloadDelegate.onDownloadComplete(DownloadingState.ALL_MAPS_DOWNLOADED_SUCCESS, status.second);
          break;
      }
    }
  }

  /**
   * Copies the entry into the app's files directory under targetFilename, where getBleDataFile and
   * getWifiDataFile look for it.
   */
  private static void unpackZipEntry(Context context, ZipFile zip, String entryName, String targetFilename) throws IOException {
    final ZipEntry entry = zip.getEntry(entryName);
    InputStream in = null;
    try {
      in = zip.getInputStream(entry);      
      FilesCommon.streamToFile(context.getFilesDir(), targetFilename, in);
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }

  /**
   * Reads all bytes from given entry as a string.
   * 
   * @param zip
   *          The zip file.
   * @param entryName
   *          Entry in zip file.
   * @return Contents of entry.
   * @throws IOException
   */
  private static String zipEntryToString(ZipFile zip, String entryName) throws IOException {
    final ZipEntry entry = zip.getEntry(entryName);
    InputStream in = null;
    try {
      in = zip.getInputStream(entry);
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final byte[] tmp = new byte[8192];
      // Reads in 8 KB chunks until read returns -1. The whole entry is held in memory before being
      // decoded as UTF-8.
      while (true) {
        final int len = in.read(tmp);
        if (len == -1) {
          break;
        }
        baos.write(tmp, 0, len);
      }
      return new String(baos.toByteArray(), "UTF-8");
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }

  /**
   * Reads all bytes from given entry and parses it into JSON.
   * 
   * @param zip
   *          The zip file.
   * @param entryName
   *          Entry in zip file.
   * @param gson
   *          Gson object.
   * @param type
   *          Expected type, must be appropriate for T.
   * @return Object of given type.
   * @throws IOException
   */
  private static <T> T zipEntryToJson(ZipFile zip, String entryName, Gson gson, Class<T> type) throws IOException {
    final String json = zipEntryToString(zip, entryName);
    return gson.fromJson(json, type);
  }

  /**
   * Clears all map data in its own transaction, then calls postClear on the main thread. If
   * clearCache throws, nothing is committed.
   */
  private class RunCleanupTask extends AsyncTask<Void, Void, Void> {

    private final MapCleanupDelegate mMapCleanupDelegate;

    public RunCleanupTask(MapCleanupDelegate mapCleanupDelegate)
    {
      mMapCleanupDelegate = mapCleanupDelegate;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
      final DbCtx ctx = mDatabaseProxy.createCtx();
      ctx.beginTransaction();

      try {
        // Clear all old map data
        MapManager.clearCache(mContext, ctx);

        ctx.setTransactionSuccessful();
      } finally {
        ctx.endTransaction();
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      mMapCleanupDelegate.postClear();
    }
  }
}
