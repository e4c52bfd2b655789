package com.ericsson.android.indoormaps;

import android.content.Context;
import android.view.View;

import com.ericsson.indoormaps.model.Point;

/**
 * This class overlays views on top of a map. The view is considered to be an icon, 
 * similar to markers. 
 */
public abstract class ViewOverlay {

  /**
   * Function that returns the view that will be displayed.  
   * A cached or pre-fetched or pre-created view might be returned. 
   * 
   * @return the view that will be displayed. 
   */
  public abstract View getView(Context context, MapView mapView);

  /**
   * Function that return a point from which the view should be displayed.
   * The view is displayed such that the anchor point position 
   * has x = getAnchorX(view) and y = getAnchorY(view), w.r.t top left of the view
   * 
   * @return the point where the view is placed
   */
  public abstract Point getPoint();

  /**
   * Function used to retrieve whether the overlay is to scale along map scales
   * 
   * @return whether the overlay is to scale along map scales
   */
  public abstract boolean isScaled();

  /**
   * This function returns whether this view overlay is visible for the given scale.
   * 
   * @return whether this view overlay is visible for a given scale.
   */
  public boolean isVisible(float scale) {
    // By default the overlay is visible at every map scale; override to hide it at some scales.
    return true;
  }
  
  /**
   * Computes the scale factor of this overlay.
   * 
   * @param scale the current scale of the map.
   * @param normFactor is the factor that will be multiplied with view.getWidth/Height before the AnchorX/Y is checked. 
   * @return the scale factor of the overlay
   */
  public float onComputeScale(float scale, float normFactor)
  {
    // The default 1.0 keeps the overlay the same size whatever the map scale.
    return 1.0f;
  }

  /**
   * Gets the normalized X position when a view is "anchored" 
   * 
   * @return The normalized position when a view is "anchored" 
   */
  public float getAnchorX(View view)
  {
    // The default 0.5 centres the view horizontally on its point. For a view 40 px wide, the point
    // lies 20 px from its left edge.
    return 0.5f;
  }
  
  /**
   * Gets the normalized Y position when a view is "anchored" 
   * 
   * @return The normalized position when a view is "anchored" 
   */
  public float getAnchorY(View view)
  {
    // The default 0.5 centres the view vertically on its point.
    return 0.5f;
  }

}
