package com.velnenor.sonymap.cloudapi.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.velnenor.sonymap.cloudapi.domain.DomainResult;

/**
 * <p>
 * Simple POJO class aimed to represent a simplified user result returned on sign in.
 * </p>
 */
public class SignInResult {

    /**
     * The thing id of the user indicated by the email.
     */
    public String thingId;

    /**
     * The user email.
     */
    public EmailResult emailResult;

    /**
     * The desk Uri.
     */
    public String deskPosition;

    /**
     * Date when the user desk data was updated last time.
     */
    public long deskPositionDate;

    /**
     * The domain result object.
     */
    public DomainResult domain;

    /**
     * The thing id of the user indicated by the email.
     */
    public String getThingId() {
        return thingId;
    }

    public void setThingId(final String thingId) {
        this.thingId = thingId;
    }

    /**
     * The user email.
     */
    public EmailResult getEmailResult() {
        return emailResult;
    }

    public void setEmailResult(final EmailResult emailResult) {
        this.emailResult = emailResult;
    }

    /**
     * The desk Uri.
     */
    public String getDeskPosition() {
        return deskPosition;
    }

    public void setDeskPosition(final String deskPosition) {
        this.deskPosition = deskPosition;
    }

    /**
     * Date when the user desk data was updated last time.
     */
    public long getDeskPositionDate() {
        return deskPositionDate;
    }

    /**
     * Despite the parameter name, the value is stored as deskPositionDate.
     */
    public void setDeskPositionDate(final long signInDate) {
        this.deskPositionDate = signInDate;
    }

    /**
     * Null until set; toString then prints it as "null".
     */
    public DomainResult getDomain() {
        return domain;
    }

    public void setDomain(final DomainResult domain) {
        this.domain = domain;
    }

    /**
     * Leaves out deskPositionDate. Null fields are printed as "null" by string concatenation, so
     * this never throws on unset fields.
     */
    @Override
    @JsonIgnore
    public String toString() {
        return getClass().getName() + " { " + "thingId: " + thingId + ", email: " + emailResult
                + ", deskPos: " + deskPosition + ", domain: " + domain + " }";
    }
}
