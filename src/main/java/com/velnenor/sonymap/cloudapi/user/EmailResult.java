package com.velnenor.sonymap.cloudapi.user;

/**
 * <p>
 * Simple POJO class aimed to represent the email of a signed-in user and whether it is confirmed.
 * </p>
 */
public class EmailResult {

    /**
     * The user email.
     */
    public String email;

    /**
     * True once the user has confirmed the email.
     */
    public boolean confirmed;

    public String getEmail() {
        return email;
    }

    public boolean getConfirmed() {
        return confirmed;
    }
}
