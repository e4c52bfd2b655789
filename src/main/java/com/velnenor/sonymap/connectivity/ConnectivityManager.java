/*
 * Process-wide helper over Android's ConnectivityManager that reports the type of a given network
 * or of the active one, and runs a live reachability probe. The probe runs on a throwaway
 * single-thread executor and is awaited for at most one second. hasConnectivity therefore blocks
 * its caller and returns false on timeout, interruption or any I/O failure.
 */
package com.velnenor.sonymap.connectivity;

import android.content.Context;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectivityManager {

    private static ConnectivityManager INSTANCE;

    /**
     * Creates the one instance lazily under the class lock, keeping the context only as an
     * ApplicationContext.
     */
    public static ConnectivityManager getInstance(Context context) {
        synchronized (ConnectivityManager.class) {
            if (INSTANCE == null) {
                INSTANCE = new ConnectivityManager(new ApplicationContext(context));
            }

            return INSTANCE;
        }
    }

    private final android.net.ConnectivityManager mConnectivityManager;

    private ConnectivityManager(ApplicationContext applicationContext) {
        mConnectivityManager = (android.net.ConnectivityManager) applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public String getConnectionTypeString(Network net) {
        String type = "UNKNOWN";

        // A specific Network can be queried only on Lollipop or later; otherwise, or when net is
        // null, the active network is described.
        NetworkInfo active = (net != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ? mConnectivityManager.getNetworkInfo(net)
                : mConnectivityManager.getActiveNetworkInfo();
        // With no network info the result stays "unknown". Otherwise the subtype, if present, is
        // appended and the result is lowercased, so type MOBILE with subtype LTE gives
        // "mobile_lte".
        if (active != null) {
            type = active.getTypeName();
            if (!TextUtils.isEmpty(active.getSubtypeName())) {
                type += "_" + active.getSubtypeName();
            }
        }
        return type.toLowerCase(Locale.US);
    }

    public int getConnectionType(Network net) {
        // Returns -1 when no network info exists, otherwise the platform's type constant.
        int type = -1;
        NetworkInfo active = (net != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ? mConnectivityManager.getNetworkInfo(net)
                : mConnectivityManager.getActiveNetworkInfo();
        if (active != null) {
            type = active.getType();
        }

        return type;
    }

    public boolean hasConnectivity() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<AtomicBoolean> hasConnectivity = executor.submit(new Callable<AtomicBoolean>() {
            @Override
            public AtomicBoolean call() throws Exception {
                HttpURLConnection urlConnection = null;
                try {
                    // Run check against Google
                    URL url = new URL("http://connectivitycheck.gstatic.com/generate_204");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Redirects are not followed, and only 204 No Content counts as connected, so
                    // a redirect or any page with content gives false.
                    urlConnection.setInstanceFollowRedirects(false);
                    // These timeouts fit within the outer one-second wait, and caching is off so
                    // that a stored answer cannot report success.
                    urlConnection.setConnectTimeout(1000);
                    urlConnection.setReadTimeout(1000);
                    urlConnection.setUseCaches(false);

                    urlConnection.getInputStream();
                    int responseCode = urlConnection.getResponseCode();
                    return new AtomicBoolean(responseCode == HttpURLConnection.HTTP_NO_CONTENT);
                } catch (IOException ioe) {
                    return new AtomicBoolean(false);
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });

        try {
            // Waits up to one second; shutdownNow in finally interrupts a probe that is still
            // running and frees the thread.
            AtomicBoolean result = hasConnectivity.get(1, TimeUnit.SECONDS);
            return result.get();
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "No connectivity.");
            }
        } finally {
            executor.shutdownNow();
        }

        return false;
    }

}
