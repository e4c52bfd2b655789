package com.ericsson.android.indoormaps;

import com.ericsson.android.indoormaps.data.StyleData;
import com.ericsson.android.indoormaps.database.DatabaseProxy;
import com.ericsson.indoormaps.style.Style;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class StyleController
{
  private final DatabaseProxy mDatabaseProxy;
  /**
   * Volatile so that a forceReload from another thread is seen by the next load.
   */
  private volatile StyleData mLastStyleData;

  public StyleController(DatabaseProxy databaseProxy)
  {
    mDatabaseProxy = databaseProxy;
    mLastStyleData = null;
  }

  /**
   * Clears the StyleData so it must be fetched from the db the next time
   * loadStyleDataSync is called even if the style is the same as the one currently loaded. 
   */
  public void forceReload() {
    mLastStyleData = null;
  }

  /**
   * Returns the cached StyleData when it already holds styles for styleId, otherwise reads it from
   * the db. A style that does not exist is cached as an empty StyleData, so the next call with
   * that id queries the db again.
   */
  protected StyleData loadStyleDataSync(final int styleId)
  {
    if (Debug.DEBUGMODE)
      Debug.D.logD(this.getClass(), "StyleController.loadNextInQueue() styleId: " + styleId);

    // Starts as the cached style data, replaced below if needed
    StyleData newStyleData = mLastStyleData;

    // check if style is already loaded
    if (!styleIsLoaded(newStyleData, styleId))
    {
      newStyleData = new StyleData();
      newStyleData.setStyleId(styleId);
      boolean open = mDatabaseProxy.styleExist(mDatabaseProxy.createCtx(), styleId);

      if (open)
        populateStyleData(styleId, newStyleData);
      else
        Debug.D.logE(this.getClass(), "Could not load style!");
      mLastStyleData = newStyleData;
    }

    return newStyleData;
  }

  /**
   * A null or empty style set counts as not loaded, so a StyleData without styles is never reused.
   */
  public static boolean styleIsLoaded(StyleData styleData, int styleId)
  {
    return styleData != null
            && styleData.getStyleId() == styleId
            && styleData.getStyles() != null
            && styleData.getStyles().size() > 0;
  }

  private void populateStyleData(int styleId, StyleData styleData)
  {
    final long start = System.currentTimeMillis();
    styleData.reset();
    DbCtx ctx = mDatabaseProxy.createCtx();
    // All reads share one transaction; endTransaction runs in finally even when a query throws,
    // and the exception still reaches the caller.
    ctx.beginTransaction();

    try
    {
      // Set the style id
      styleData.setStyleId(styleId);

      // Set the list of tag types
      final ArrayList<String> styleOrder = mDatabaseProxy.getStyleOrder(ctx, styleId);
      styleData.setStyleOrder(styleOrder);

      // Set the style name
      final String styleName = null;
      styleData.setName(styleName);

      // Set the general color properties
      final HashMap<String, Integer> generalTags = mDatabaseProxy.getStyleGeneralColors(ctx, styleId);
      for (Map.Entry<String, Integer> generalTag : generalTags.entrySet())
      {
        styleData.addGeneralColor(generalTag.getKey(), generalTag.getValue().intValue());
      }

      // Set the style properties
      final Collection<Style> styles = mDatabaseProxy.getStyles(ctx, styleId);
      for (Style style : styles)
      {
        styleData.addStyle(style.getKey(), style.getValue(), style);
      }

      if (Debug.DEBUGMODE)
        Debug.D.logD(this.getClass(), "Populating style data took: " + (System.currentTimeMillis() - start) + " ms");
      ctx.setTransactionSuccessful();
    }
    finally
    {
      ctx.endTransaction();
    }
  }
}
