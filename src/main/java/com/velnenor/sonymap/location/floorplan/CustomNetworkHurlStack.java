package com.velnenor.sonymap.location.floorplan;

import android.net.Network;
import android.os.Build;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An extension of {@link HurlStack} that can fetch resources via a specified network, instead of
 * the usual network interface.
 */
public class CustomNetworkHurlStack extends HurlStack {

    private Network mNetwork;

    /**
     * Creates an instance with a {@link HurlStack.UrlRewriter}.
     *
     * @param rewriter the {@link HurlStack.UrlRewriter} instance.
     * @param network the {@link Network} instance.
     */
    public CustomNetworkHurlStack(UrlRewriter rewriter, Network network) {
        super(rewriter);
        mNetwork = network;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // With no network given, the superclass builds the connection on the default network.
        if (mNetwork == null) {
            return super.createConnection(url);
        }

        HttpURLConnection connection;

        // Network.openConnection exists only from API 21, so older devices ignore mNetwork and use
        // the default interface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connection = (HttpURLConnection) mNetwork.openConnection(url);
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }

        // Redirect following matches the process-wide HttpURLConnection default.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());

        return connection;
    }
}
