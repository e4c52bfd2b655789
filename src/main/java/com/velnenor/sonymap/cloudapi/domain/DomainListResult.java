package com.velnenor.sonymap.cloudapi.domain;

import com.velnenor.sonymap.cloudapi.PagedResult;

import java.util.List;

/**
 * Expanded domain results with a list of all domains.
 * For use in the querystring to pass domain admin info from the client to the server.
 *
 */
public class DomainListResult extends PagedResult {
    /**
     * This holds one page of domains. nextPage, inherited from PagedResult, is deserialized
     * alongside it.
     */
    public List<DomainResult> domains;

    // GSON requires all non-transient members to have getters and setters
    public List<DomainResult> getDomains() {
        return domains;
    }

    public void setDomains(List<DomainResult> domains) {
        this.domains = domains;
    }
}
