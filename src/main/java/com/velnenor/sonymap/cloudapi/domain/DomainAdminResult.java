package com.velnenor.sonymap.cloudapi.domain;

/**
 * For use in the querystring to pass domain admin info from the client to the server.
 *
 */
public class DomainAdminResult extends DomainResult {

    // GSON requires all non-transient members to have getters and setters
    public String getMapServerApiKey() {
        return mapServerApiKey;
    }

    public void setMapServerApiKey(String mapServerApiKey) {
        this.mapServerApiKey = mapServerApiKey;
    }

    /**
     * This field is added on top of what DomainResult carries, and the JSON key is the field name.
     */
    public String mapServerApiKey;
}
