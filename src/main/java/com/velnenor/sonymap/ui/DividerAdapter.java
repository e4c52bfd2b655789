package com.velnenor.sonymap.ui;

/**
 * Interface to allow ListViews to draw separators between items. The
 * interface allows for sophisticated separation mechanisms where not all
 * positions in the list must contain a separator.
 */
public interface DividerAdapter {
    /**
     * Determines if a divider is drawn after the child view at the specified position.
     *
     * @param position The position of the child view in question.
     * @return true if a divider is to be drawn after the view in question.
     */
    boolean drawDividerAfter(int position);
}
