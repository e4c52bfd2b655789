package com.velnenor.sonymap.cloudapi.gcm;

import com.velnenor.sonymap.cloudapi.CloudApi;

/**
 * Represents the different kinds of incoming requests, identified by the simple name of the
 * matching API class.
 */
public enum RequestType {
    SHARE_LOCATION(CloudApi.Share.ShareLocation.class),
    SIGN_IN(CloudApi.Users.SignIn.class);

    private final String mType;

    RequestType(final Class<?> clazz) {
        // The type string is the class simple name, so renaming either API class changes what
        // fromString matches.
        mType = clazz.getSimpleName();
    }

    public String getType() {
        return mType;
    }

    /**
     * Returns null when nothing matches, including for a null argument.
     */
    public static RequestType fromString(final String type) {
        RequestType result = null;
        for (final RequestType requestType: RequestType.values()) {
            if (requestType.getType().equals(type)) {
                result = requestType;
                break;
            }
        }
        return result;
    }
}
