package com.velnenor.debug;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The Debug class provides debug functions
 */
public class Debug {

    public static final String SONYMAP_TAG = "SonyMap: ";
    /**
     * Shared instance that all static helpers and callers log through.
     */
    public static final Debug D = new Debug();
    /**
     * False unless the build flag below could be read as true.
     */
    public static final boolean DEBUGMODE;

    private final Logger mLogD;
    private final Logger mLogE;

    /**
     * Class for measuring the time of an operation
     */
    public static class Timer {

        private final Class<?> mTag;
        private final String mMessage;
        private final long mStartTime;

        /**
         * Creates a new timer, immediately starting it
         *
         * @param tag
         *            The class to use as tag
         * @param operation
         *            The name of the operation
         */
        public Timer(Class<?> tag, String operation) {
            mTag = tag;
            mMessage = operation;
            // elapsedRealtime is in milliseconds and does not jump when the wall clock is changed.
            mStartTime = SystemClock.elapsedRealtime();
            if (DEBUGMODE) {
                D.logD(mTag, mMessage + " (started)");
            }
        }

        /**
         * Logs the current progress
         *
         * @param operation
         *            The name of this progress step
         */
        public void progress(String operation) {
            if (DEBUGMODE) {
                long time = SystemClock.elapsedRealtime() - mStartTime;
                D.logD(mTag, mMessage + " " + operation + " (elapsed=" + time + ")");
            }
        }

        /**
         * Logs the total time
         */
        public void complete() {
            if (DEBUGMODE) {
                long time = SystemClock.elapsedRealtime() - mStartTime;
                D.logD(mTag, mMessage + " (elapsed=" + time + ")");
            }
        }
    }

    static {
        // Stays false when the class or field is missing, or when the field holds null and the
        // unboxing throws.
        boolean debugMode = false;
        try {
            debugMode = (Boolean) Class.forName("io.incubation.smartoffice.BuildConfig").getField("DEBUG").get(null);
        } catch (NullPointerException ignored) {
        } catch (ClassNotFoundException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        DEBUGMODE = debugMode;
    }

    public Debug() {
        // These adapters let logHuge and logTrace send each line at debug or error level without
        // duplicating the line-splitting code.
        mLogD = new Logger() {
            @Override
            public void line(Class<?> tag, String message) {
                logD(tag, message);
            }
        };
        mLogE = new Logger() {
            @Override
            public void line(Class<?> tag, String message) {
                logE(tag, message);
            }
        };
    }

    public void logV(Class<?> tag, String msg) {
        String msgStr = formatMessage(tag,msg);
        Log.v(SONYMAP_TAG, msgStr);
    }

    public void logD(Class<?> tag, String msg) {
        String msgStr = formatMessage(tag,msg);
        Log.d(SONYMAP_TAG, msgStr);
    }

    public void logW(Class<?> tag, String msg) {
        String msgStr = formatMessage(tag,msg);
        Log.w(SONYMAP_TAG, msgStr);
    }

    public void logE(Class<?> tag, String msg) {
        String msgStr = formatMessage(tag, msg);
        Log.e(SONYMAP_TAG, msgStr);
    }

    public void logE(Class<?> tag, String msg, Throwable t) {
        String msgStr = formatMessage(tag, msg) + ":" + t.toString();
        Log.e(SONYMAP_TAG, msgStr);
        logTrace(mLogE, tag, null, t);
    }

    public void logE(Class<?> tag, Throwable t) {
        logTrace(mLogE, tag, null, t);
    }

    public void logDHuge(Class<?> tag, String prefix, String str) {
        logHuge(mLogD, tag, prefix, str);
    }

    public void logDTrace(Class<?> tag, String prefix, Throwable t) {
        logTrace(mLogD, tag, prefix, t);
    }

    public void logDTraceHere(Class<?> tag, String prefix) {
        logTraceHere(mLogD, tag, prefix);
    }

    private static String formatMessage(Class<?> tag, String msg) {
        // This is to have a uniquer representation of the class, including outer class hierarchy
        // and anonymous classes.
        String className = getDeclaringClassHierarchy(tag);
        String msgStr = msg;
        if (className != null) {
        // Example: tag Debug.Timer with "x" gives "[Debug>Timer]: x".
        msgStr = String.format("[%s]: %s", className, msg);
        }
        return msgStr;
    }

    private static String getDeclaringClassHierarchy(Class<?> clazz) {
        // Anonymous classes have an empty simple name and no declaring class, so the enclosing
        // class names them instead.
        if (clazz.isAnonymousClass()) {
            Class<?> enclosingClass = clazz.getEnclosingClass();
            if (enclosingClass != null) {
                return getDeclaringClassHierarchy(enclosingClass);
            }
        }
        Class<?> declaringClass = clazz.getDeclaringClass();
        return declaringClass != null ? getDeclaringClassHierarchy(declaringClass) + ">" + clazz.getSimpleName() : clazz.getSimpleName();
    }

    private static interface Logger {
        public void line(Class<?> tag, String message);
    }

    /**
     * Each line becomes its own log entry. An empty string logs nothing, a trailing "\n" adds no
     * empty entry, and "a\n\nb" logs "a", "", "b".
     */
    private static void logHuge(Logger logger, Class<?> tag, String prefix, String str) {
        int start = 0;
        final int length = str.length();
        while (start < length) {
            int idx = str.indexOf('\n', start);
            if (idx != -1) {
                logger.line(tag, prefix + ": " + str.substring(start, idx));
                start = idx + 1;
            } else {
                logger.line(tag, prefix + ": " + str.substring(start, length));
                start = length;
            }
        }
    }

    private static void logTrace(Logger logger, Class<?> tag, String prefix, Throwable e) {
        final String message = e.getMessage();
        // The prefix is repeated on every line, so interleaved traces stay attributable.
        final String str = prefix != null ? (prefix + " ") : "";
        logger.line(tag, str + e.getClass().getName() + (message != null ? ": " + message : ""));
        for (StackTraceElement element : e.getStackTrace()) {
            logger.line(tag, str + "  at " + element.getClassName() + "(" + element.getFileName() + ": " + element.getLineNumber() + ")");
        }
        Throwable cause = e.getCause();
        if (cause != null) {
            logger.line(tag, str + "Caused by:");
            // Causes are printed one after another, each introduced by "Caused by:".
            logTrace(logger, tag, prefix, cause);
        }
    }

    private static void logTraceHere(Logger logger, Class<?> tag, String prefix) {
        // The new exception captures the current stack, so the first frames shown are this helper
        // and logDTraceHere.
        logTrace(logger, tag, prefix, new Exception());
    }

    /**
     * This method is used to mark the beginning of a section for systrace reporting.
     * <p/>
     * The supplied sectionName is prefixed by "SonyMap: :" when it shows up in systrace. If there are
     * nested sections that begin but don't end in order then the trace output may get confusing.
     * @param sectionName The name of the beginning section.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void beginSection(String sectionName) {
        // Trace exists only from API 18, and on older devices both calls do nothing. Each begin
        // must be matched by an endSection on the same thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.beginSection(SONYMAP_TAG + ":" + sectionName);
        }
    }

    /**
     * This method is used to mark the end of a section for systrace reporting.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void endSection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.endSection();
        }
    }

    public String objectToString(Object object) {
        StringBuilder sb;
        String result;
        try {
            sb = new StringBuilder();
            sb.append(object.getClass().getSimpleName());
            sb.append("{ ");
            // Only fields declared on the exact class are listed, not inherited ones, and static
            // fields are skipped. Example: "Point{ x:1 y:2  }".
            Field[] fields = object.getClass().getDeclaredFields();
            String fieldName;
            int m;
            for (Field f : fields) {
                f.setAccessible(true);
                m = f.getModifiers();
                if ((m & Modifier.STATIC) != Modifier.STATIC) {
                    fieldName = f.getName();
                    Object value = f.get(object);
                    sb.append(fieldName);
                    sb.append(':');
                    sb.append(value);
                    sb.append(' ');
                }
            }
            sb.append(" }");
            result = sb.toString();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            result = object.getClass().getSimpleName() + "{ Couldn't get fields }";
        }
        return result;
    }

    /**
     * Extracts the name of a calling method from the stack trace.
     *
     * @return Name of the method called
     */
    public String getCaller() {
        String result = "No caller found";
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        if (stackTraceElements == null) {
            return result;
        }

        // The index is fixed to how deep the runtime's own frames sit above this method, so
        // calling it through an extra wrapper shifts the name returned.
        if (stackTraceElements.length >= 5) {
            // Stack trace from inside the method should have at least 5 elements
            result = stackTraceElements[4].getMethodName();
        } else if (stackTraceElements.length >= 4) {
            // Shorter stack, fall back to the previous frame
            result = stackTraceElements[3].getMethodName();
        }

        return result;
    }

}
