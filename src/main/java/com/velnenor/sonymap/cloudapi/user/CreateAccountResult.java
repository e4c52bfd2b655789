package com.velnenor.sonymap.cloudapi.user;

/**
 * <p>
 * Simple POJO class aimed to represent a create account result.
 * </p>
 */
public class CreateAccountResult {

    /**
     * True if account was created.
     */
    public boolean accountCreated;

    /**
     * Default constructor.
     */
    public CreateAccountResult() {
    }

    /**
     * Constructor.
     */
    public CreateAccountResult(final boolean accountCreated) {
        super();
        this.accountCreated = accountCreated;
    }

    public boolean getAccountCreated() {
        return accountCreated;
    }

    public void setAccountCreated(final boolean accountCreated) {
        this.accountCreated = accountCreated;
    }

    /**
     * A null result reads as not created, so callers can pass a possibly missing response without
     * a null check.
     */
    public static boolean isAccountCreated(final CreateAccountResult accountResult) {
        return accountResult != null ? accountResult.accountCreated : false;
    }
}
