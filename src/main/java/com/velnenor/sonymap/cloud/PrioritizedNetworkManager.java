/*
 * Routes network traffic over a cellular connection when the device's active network is not
 * mobile. connect requests a cellular network with internet capability and blocks up to 3 seconds
 * for the system callback, which stores the Network under LOCK. getDns and getSocketFactory then
 * resolve names and open sockets through that Network, falling back to the system defaults while
 * none is set. disconnect releases the request and clears the Network. The socket factory is
 * picked when getSocketFactory is called, so it should be fetched after connect; the Dns, by
 * contrast, reads the current Network on every lookup.
 */
package com.velnenor.sonymap.cloud;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.velnenor.debug.Debug;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Dns;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PrioritizedNetworkManager {
    private static final long WAIT_FOR_NETWORK_SECONDS = 3L;
    /**
     * Guards mNetwork, which the connectivity callback writes from its own thread while lookups
     * read it from request threads.
     */
    private final Object LOCK = new Object();
    private boolean mConnected = false;
    private final ConnectivityManager mConnectivityManager;
    private Network mNetwork;
    ConnectivityManager.NetworkCallback mCallback;

    public PrioritizedNetworkManager(ApplicationContext context) {
        mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns true only when a cellular network was obtained within the wait. It returns false on
     * timeout, and also when the active network is already mobile or the SDK is below Lollipop; in
     * those cases mNetwork is left as it was.
     */
    public boolean connect() {
        NetworkRequest request = null;
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (hasMobileNetwork()) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "connect already on mobile");
                }
            } else {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "connect");
                }
                // Clearing first means a Network from an earlier connect is not used while this
                // request is pending.
                synchronized (LOCK) {
                    mNetwork = null;
                }

                final CountDownLatch connectionLatch = new CountDownLatch(1);
                mCallback = new ConnectivityManager.NetworkCallback() {
                    public void onAvailable(Network network) {
                        synchronized (LOCK) {
                            mNetwork = network;
                        }
                        connectionLatch.countDown();
                    }
                };
                request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .build();
                mConnectivityManager.requestNetwork(request, mCallback);
                try {
                    result = connectionLatch.await(3L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Handled like a timeout below.
                }

                // On timeout the request is withdrawn, so the system is not left holding a pending
                // cellular request; mConnected becomes false, so disconnect will do nothing.
                if (!result) {
                    mConnectivityManager.unregisterNetworkCallback(mCallback);
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(), "Network request timed out / interrupted");
                    }
                } else if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(), "Network connected info=" + getNetworkInfo());
                }
                this.mConnected = result;
            }
        }

        return result;
    }

    private NetworkInfo getNetworkInfo() {
        synchronized(this.LOCK) {
            return this.mConnectivityManager.getNetworkInfo(this.mNetwork);
        }
    }

    private boolean hasMobileNetwork() {
        NetworkInfo ni = this.mConnectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public void disconnect() {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(this.getClass(), "disconnect");
        }

        // Only a successful connect leaves a registered callback, so nothing is unregistered
        // otherwise.
        if (this.mConnected) {
            this.mConnectivityManager.unregisterNetworkCallback(this.mCallback);
            synchronized(this.LOCK) {
                this.mNetwork = null;
            }

            this.mConnected = false;
        }

    }

    public Dns getDns() {
        return new Dns() {
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                InetAddress[] addresses;
                synchronized(LOCK) {
                    if (mNetwork != null) {
                        addresses = mNetwork.getAllByName(hostname);
                    } else {
                        addresses = InetAddress.getAllByName(hostname);
                    }

                    return Arrays.asList(addresses);
                }
            }
        };
    }

    public SocketFactory getSocketFactory() {
        synchronized(this.LOCK) {
            SocketFactory socketFactory;
            if (this.mNetwork != null) {
                socketFactory = this.mNetwork.getSocketFactory();
            } else {
                socketFactory = SocketFactory.getDefault();
            }

            return socketFactory;
        }
    }
}
