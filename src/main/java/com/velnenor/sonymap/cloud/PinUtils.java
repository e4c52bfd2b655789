/*
 * Creates an OkHttp certificate pinner that accepts hosts under one wildcard pattern only when a
 * certificate in the chain matches one of two SHA-256 public-key pins.
 */
package com.velnenor.sonymap.cloud;

import okhttp3.CertificatePinner;

public class PinUtils {
    public static CertificatePinner createCertificatePinner() {
        return new CertificatePinner.Builder()
                .add("*.workplace-cloud.example",
                        "sha256/UR+jieiInXqMKm9aYOqUW/3FLVwiNfwuPO7fPCw8jE4=")
                .add("*.workplace-cloud.example",
                        "sha256/WoiWRyIOVNa9ihaBciRSC7XHjliYS9VwUGOIud4PB18=").build();
    }
}
