/*
 * An in-memory row cursor that keeps one mutable Bundle, returned by getExtras, for extra values
 * sent with the rows.
 */
package com.velnenor.sonymap.data;

import android.database.MatrixCursor;
import android.os.Bundle;

public class MapCursor extends MatrixCursor {

    private final Bundle mExtras = new Bundle();

    public MapCursor(final String[] columnNames) {
        super(columnNames);
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }
}
