package com.velnenor.sonymap.cloudapi.domain;

import java.util.List;

/**
 * Returns result from a domain admin save.
 * For use in the querystring to pass domain admin info from the client to the server.
 *
 */
public class DomainAdminSaveResult {

    // Used when saving a new domain
    public boolean nameValid;

    // Used when saving a domain
    public List<DomainValid> domainsValid;

    // Used when saving a domain
    public boolean mapServerApiKeyValid;

    // Used when updating a domain
    public boolean wontOverwrite;

    // Used when updating a domain
    public boolean mapServerDataVersionValid;

    // Used when saving a new domain and a domain
    public boolean dataSaved;

    // GSON requires all non-transient members to have getters and setters
    public boolean getNameValid() {
        // A flag absent from the JSON keeps its Java default of false, so a missing flag reads the
        // same as a failed check or an unsaved result.
        return nameValid;
    }

    public void setNameValid(boolean nameValid) {
        this.nameValid = nameValid;
    }

    /**
     * This is null, not empty, when the JSON has no domainsValid entry.
     */
    public List<DomainValid> getDomainsValid() {
        return domainsValid;
    }

    public void setDomainsValid(List<DomainValid> domainsValid) {
        this.domainsValid = domainsValid;
    }

    public boolean getMapServerApiKeyValid() {
        return mapServerApiKeyValid;
    }

    public void setMapServerApiKeyValid(boolean mapServerApiKeyValid) {
        this.mapServerApiKeyValid = mapServerApiKeyValid;
    }

    public boolean getMapServerDataVersionValid() {
        return mapServerDataVersionValid;
    }

    public void setMapServerDataVersionValid(boolean mapServerDataVersionValid) {
        this.mapServerDataVersionValid = mapServerDataVersionValid;
    }

    public boolean getWontOverwrite() {
        return wontOverwrite;
    }

    public void setWontOverwrite(boolean wontOverwrite) {
        this.wontOverwrite = wontOverwrite;
    }

    public boolean getDataSaved() {
        return dataSaved;
    }

    public void setDataSaved(boolean dataSaved) {
        this.dataSaved = dataSaved;
    }

    /**
     * Class to declare DomainValid result
     */
    public static class DomainValid {

        // GSON requires all non-transient members to have getters and setters
        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public boolean getValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        /**
         * Each entry pairs one domain name with the result of checking it.
         */
        public String domain;
        public boolean valid;
    }
}
