/*
 * Writes one StyleData to the database through DatabaseProxy, keyed by its style id. It first
 * deletes any rows stored for that id, then inserts the document row with name and lastModified,
 * the key order, the general colors and the key/value styles. Elapsed time is logged only when
 * Debug.DEBUGMODE is set.
 */
package com.ericsson.android.indoormaps.data;

import com.ericsson.android.indoormaps.database.DatabaseProxy;
import com.ericsson.indoormaps.style.Style;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.HashMap;

public class StyleDatabasePopulator {

	public static void populateDatabase(StyleData styleData, DatabaseProxy databaseProxy, DbCtx context, long lastModified) {
		long start = System.currentTimeMillis();
		// A StyleData that never had setStyleId called carries -1 here, and rows are deleted and
		// written under that id.
		int styleId = styleData.getStyleId();
		if (Debug.DEBUGMODE) {
			Debug.D.logD(StyleDatabasePopulator.class, "Trying to populate style database styleId: "+styleId);
		}
		HashMap<String, HashMap<String, Style>> styles = styleData.getStyles();
		ArrayList<String> styleOrder = styleData.getStyleOrder();

		// Remove any previously stored data for this style
		databaseProxy.deleteStyle(context, styleId);

		databaseProxy.insertStyleDoc(context, styleId, styleData.getName(), lastModified);
		databaseProxy.insertStyleOrder(context, styleId, styleOrder);
		databaseProxy.insertStyleGeneralTags(context, styleId, styleData.getGeneralColors());
		databaseProxy.insertStyles(context, styleId, styles);

		if (Debug.DEBUGMODE) {
			// Elapsed milliseconds divided by 1000f gives seconds, for example 1500 ms becomes
			// 1.5.
			double secs = (System.currentTimeMillis() - start) / 1000f;
			Debug.D.logW(StyleDatabasePopulator.class, "Populating style database took: " + secs);
		}
	}
}
