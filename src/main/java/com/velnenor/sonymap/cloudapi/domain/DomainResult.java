package com.velnenor.sonymap.cloudapi.domain;

import java.util.List;

/**
 * The domain a signed-in user belongs to, as the sign-in and demo-domain calls return it.
 */
public class DomainResult {

    /**
     * The domain name; map versions are stored under it.
     */
    public String name;

    /**
     * Feature names, read with DomainFeature.getDomainFeatureSet.
     */
    public List<String> domainFeatures;

    /**
     * The map data version the server holds for this domain.
     */
    public long mapServerDataVersion;

    public String getName() {
        return name;
    }

    public List<String> getDomainFeatures() {
        return domainFeatures;
    }

    public long getMapServerDataVersion() {
        return mapServerDataVersion;
    }
}
