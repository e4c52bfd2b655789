/*
 * A MatrixCursor whose getExtras() returns a Bundle created once per cursor, so values put into it
 * can be read back later.
 */
package com.velnenor.sonymap.provider;

import android.database.MatrixCursor;
import android.os.Bundle;

/**
 * MatrixCursor with a bundle for getExtras()
 */
public class BundleCursor extends MatrixCursor {

    private Bundle mExtras = new Bundle();

    public BundleCursor(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }
}
