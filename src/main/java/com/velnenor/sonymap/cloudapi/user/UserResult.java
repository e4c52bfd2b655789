package com.velnenor.sonymap.cloudapi.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * <p>
 * Simple POJO class aimed to represent a user result.
 * </p>
 */
public class UserResult implements Comparable<UserResult> {

    /**
     * The thing id of the user.
     */
    public String thingId;

    /**
     * Represent the registration status of the user.
     */
    @Deprecated
    public interface UserRegistered {
        /**
         * Unknown status.
         */
        int UNKNOWN_STATUS = 0;
        /**
         * Not registered status.
         */
        int NOT_REGISTERED = 1;
        /**
         * Registered status.
         */
        int REGISTERED = 2;
    }

    /**
     * The registration status, one of {@link UserRegistered}.
     */
    @JsonIgnore
    @Expose(serialize = false, deserialize = false)
    public int mRegistered = UserRegistered.REGISTERED;

    /**
     * The user email.
     */
    public String email;

    /**
     * The desk search data Uri.
     */
    public String deskUri;

    /**
     * List of the domains each user belong to.
     */
    public List<String> domains;

    /**
     * Date of the user desk last update in milliseconds.
     */
    public long deskDate;

    /**
     * Date of the user last sign in update in milliseconds.
     */
    public long signInDate;

    /**
     * The thing id of the user.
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
    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    /**
     * The desk position Uri.
     */
    public String getDeskUri() {
        return deskUri;
    }

    public void setDeskUri(final String position) {
        this.deskUri = position;
    }

    public long getDeskDate() {
        return deskDate;
    }

    public void setDeskDate(final long date) {
        this.deskDate = date;
    }

    /**
     * Date of the user last sign in update in milliseconds.
     */
    public long getSignInDate() {
        return signInDate;
    }

    public void setSignInDate(final long signInDate) {
        this.signInDate = signInDate;
    }

    /**
     * Prints only email, deskUri and deskDate; the other fields are left out.
     */
    @Override
    public String toString() {
        return "email: " + email + ", deskUri: " + deskUri + ", deskDate: " + deskDate;
    }

    @Override
    public int compareTo(final UserResult another) {
        // Orders by deskDate descending, so the most recent desk update sorts first. Example: 200
        // against 100 gives -1. Equal dates give 0 even for different users, while equals is
        // identity, so this ordering is not consistent with equals.
        int compareResult;
        // Explicit comparisons avoid the overflow that subtracting two longs and casting to int
        // could cause.
        if (this.deskDate > another.deskDate) {
            compareResult = -1;
        } else if (this.deskDate < another.deskDate) {
            compareResult = 1;
        } else {
            compareResult = 0;
        }
        return compareResult;
    }

    /**
     * Kept out of JSON by JsonIgnore, so a deserialized object keeps the REGISTERED default unless
     * it is set here.
     */
    @Deprecated
    @JsonIgnore
    public int getRegistered() {
        return mRegistered;
    }

    /**
     * JsonIgnore keeps this from being used as a property setter during deserialization.
     */
    @JsonIgnore
    public void setmRegistered(final int registered) {
        mRegistered = registered;
    }

    public List<String> getDomains() {
        return domains;
    }

    public void setDomains(final List<String> domains) {
        this.domains = domains;
    }
}
