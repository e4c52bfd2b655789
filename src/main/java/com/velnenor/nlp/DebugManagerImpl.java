/*
 * Bridges the shared debug-manager interface to the Debug singleton, so callers log through its
 * class-tagged Android logging.
 */
package com.velnenor.nlp;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.shared.api.IDebugManager;

public class DebugManagerImpl implements IDebugManager {
    @Override
    public boolean isLoggingEnabled() {
        // Fixed when Debug loads; false whenever the BuildConfig DEBUG field cannot be read.
        return Debug.DEBUGMODE;
    }

    @Override
    public void logD(Class c, String string) {
        Debug.D.logD(c, string);
    }

    @Override
    public void logV(Class c, String string) {
        Debug.D.logD(c, string);
    }

    @Override
    public void logE(Class c, String string, Exception e) {
        Debug.D.logE(c, string, e);
    }
}
