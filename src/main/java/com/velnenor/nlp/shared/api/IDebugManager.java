/*
 * Logging hooks that take the calling class and a message, plus an enable check.
 */
package com.velnenor.nlp.shared.api;

public interface IDebugManager {
    public boolean isLoggingEnabled();
    public void logE(Class cls, String line, Exception e);
    public void logV(Class cls, String line);
    public void logD(Class cls, String line);
}
