/*
 * Keeps a shared record of HTTP traffic. The interceptors it creates log each request into a
 * bounded queue of recent entries and update a connectivity state, and registered listeners are
 * told when that state changes. Separate locks guard the queue, the state and the listener list.
 * Listener callbacks run on the thread that finished the request, outside any lock.
 */
package com.velnenor.sonymap.connectivity;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.RequestEntry;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ConnectivityTracker {

    private static final Class<?> TAG = ConnectivityTracker.class;

    private static ConnectivityTracker sInstance;

    public interface RequestFormatter {

        RequestFormatter DEFAULT = new RequestFormatter() {
            @Override
            public String format(Request request) {
                String reqText;
                HttpUrl url = request.url();
                if (url != null) {
                    List<String> paths = url.pathSegments();
                    StringBuffer requestText = new StringBuffer();
                    for (int i = 0; i < paths.size(); i++) {
                        requestText.append("/" + paths.get(i));
                    }
                    reqText = requestText.toString();
                } else {
                    reqText = "<none>";
                }
                return reqText;
            }
        };

        String format(Request request);
    }

    private int MAX_RECENT_SIZE = 100;

    private final Object LISTENER_LOCK = new Object();

    private List<ConnectivityListener> mListeners = new ArrayList<>();

    private final Object STATE_LOCK = new Object();

    private ConnectivityState mState = ConnectivityState.DEFAULT;

    public static ConnectivityTracker getInstance(ApplicationContext appContext) {
        synchronized (ConnectivityTracker.class) {
            if (sInstance == null) {
                sInstance = new ConnectivityTracker(appContext);
            }
            return sInstance;
        }
    }

    private final Object RECENT_LOCK = new Object();

    private Queue<RequestEntry> mRecent = new ArrayDeque<>(MAX_RECENT_SIZE);

    private final ApplicationContext mAppContext;

    public ConnectivityTracker(ApplicationContext appContext) {
        mAppContext = appContext;
    }

    /**
     * Returns a copy, so a caller can iterate it while interceptors keep adding entries.
     */
    public List<RequestEntry> getRecent() {
        synchronized (RECENT_LOCK) {
            return new ArrayList<>(mRecent);
        }
    }

    /**
     * Holds at most MAX_RECENT_SIZE entries: when the queue is full the oldest is dropped first,
     * so the 101st entry evicts the first.
     */
    public void addEntry(RequestEntry entry) {
        synchronized (RECENT_LOCK) {
            if (mRecent.size() == MAX_RECENT_SIZE) {
                mRecent.remove();
            }
            mRecent.add(entry);
        }
    }

    public ConnectivityState getState() {
        synchronized (STATE_LOCK) {
            return mState;
        }
    }

    /**
     * The requestTime stored here is the request's duration in milliseconds, not a timestamp.
     */
    private void trackSuccess(boolean success, long requestTime) {
        updateState(success, requestTime);
    }

    private void updateState(boolean success, long requestTime) {
        // Equality includes the duration, so most requests count as a change. Successes taking 120
        // ms and then 130 ms dispatch twice, while two successive 120 ms successes dispatch only
        // once.
        ConnectivityState newState = getState().buildUpon()
                .setSuccess(success)
                .setRequestTime(requestTime)
                .build();
        ConnectivityState oldState;
        boolean changed;
        // Comparison and swap happen under STATE_LOCK; listeners are notified after the lock is
        // released.
        synchronized (STATE_LOCK) {
            oldState = mState;
            changed = !newState.equals(mState);
            if (changed) {
                mState = newState;
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TAG, "connectivity state changed=" + newState);
                }
            }
        }
        if (changed) {
            dispatchOnChanged(oldState, newState);
        }
    }

    /**
     * Adding the same listener twice throws IllegalArgumentException, as does removing one that
     * was never added.
     */
    public void addListener(ConnectivityListener listener) {
        synchronized (LISTENER_LOCK) {
            if (mListeners.contains(listener)) {
                throw new IllegalArgumentException("already has listener=" + listener);
            }
            mListeners.add(listener);
        }
    }

    public void removeListener(ConnectivityListener listener) {
        synchronized (LISTENER_LOCK) {
            if (!mListeners.remove(listener)) {
                throw new IllegalArgumentException("no such listener=" + listener);
            }
        }
    }

    public interface ConnectivityListener {

        void onChanged(ConnectivityState oldState, ConnectivityState newState);
    }

    private void dispatchOnChanged(ConnectivityState oldState, ConnectivityState newState) {
        List<ConnectivityListener> temp;
        synchronized (LISTENER_LOCK) {
            // Dispatching a copy lets listeners add or remove themselves during callbacks without
            // disturbing the loop.
            temp = new ArrayList<>(mListeners);
        }
        for (ConnectivityListener listener : temp) {
            listener.onChanged(oldState, newState);
        }
    }

    public Interceptor createInterceptor(String tag, RequestFormatter formatter) {
        return new ConnectivityInterceptor(tag, formatter);
    }

    private class ConnectivityInterceptor implements Interceptor {

        private final String mTag;
        private final RequestFormatter mFormatter;

        public ConnectivityInterceptor(String tag, RequestFormatter formatter) {
            mTag = tag;
            mFormatter = formatter;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Timing wraps chain.proceed, so it includes every later interceptor, the cache and
            // the network.
            long then = System.currentTimeMillis();
            try {
                Response response = chain.proceed(request);
                long now = System.currentTimeMillis();
                int status = response.code();
                // Any HTTP response counts as success, including statuses such as 404 or 500.
                trackRequest(request, then, now, status, null);
                trackSuccess(true, now - then);
                return response;
            } catch (IOException e) {
                // A cancelled call, recognised by the message "Canceled", is still logged with
                // status 0 but does not mark connectivity as failed; every exception is rethrown
                // unchanged.
                boolean cancelled = "Canceled".equals(e.getMessage());
                long now = System.currentTimeMillis();
                trackRequest(request, then, now, 0, e);
                if (!cancelled) {
                    trackSuccess(false, now - then);
                }
                throw e;
            }
        }

        /**
         * Records the formatted path, this client's tag, start and end times, the status (0 on
         * failure) and any exception.
         */
        private void trackRequest(Request request, long then, long now, int code, IOException e) {
            RequestEntry entry = RequestEntry.builder()
                    .setDescription(mFormatter.format(request))
                    .setTag(mTag)
                    .setRequestTime(then)
                    .setResponseTime(now)
                    .setHttpStatusCode(code)
                    .setException(e)
                    .build();
            addEntry(entry);
        }

    }

}
