/*
 * Carries a single desk position URI as a mutable bean, with a public field and matching
 * accessors.
 */
package com.velnenor.sonymap.cloudapi.user;

public class RegisterDeskData {

    /**
     * Desk position Uri.
     */
    public String deskPositionUri;

    public String getDeskPositionUri() {
        return deskPositionUri;
    }

    public void setDeskPositionUri(final String deskPositionUri) {
        this.deskPositionUri = deskPositionUri;
    }

}
