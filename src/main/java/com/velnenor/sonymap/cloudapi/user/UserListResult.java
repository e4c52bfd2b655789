package com.velnenor.sonymap.cloudapi.user;

import com.velnenor.sonymap.cloudapi.PagedResult;

import java.util.List;

/**
 * <p>
 * Simple POJO class aimed to represent a paged list of users.
 * </p>
 */
public class UserListResult extends PagedResult {

    /**
     * List of user entries.
     */
    public List<UserResult> userArray;

    /**
     * Null until set, because the field has no initializer, so no empty list is returned by
     * default.
     */
    public List<UserResult> getUserArray() {
        return userArray;
    }

    public void setUserArray(final List<UserResult> userArray) {
        this.userArray = userArray;
    }
}
