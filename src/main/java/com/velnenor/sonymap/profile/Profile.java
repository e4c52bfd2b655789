package com.velnenor.sonymap.profile;

/**
 * This data class defines a profile.
 */
public class Profile {

    /**
     * Fields are final and there are no setters, so a Profile never changes once built.
     */
    private final String mFullName;
    private final String mAvatarUrl;
    private final String mDeskUrl;

    /**
     * Sets up the variables for the profile.
     * @param fullName the full name of the user.
     * @param avatarUrl the url to an image depicting the user.
     * @param deskUrl the url to the desk of the user.
     */
    public Profile(String fullName, String avatarUrl, String deskUrl) {
        // Values are stored as given. Any of them may be null when the source column is null.
        mFullName = fullName;
        mAvatarUrl = avatarUrl;
        mDeskUrl = deskUrl;
    }

    /**
     * Retrieves the full name of the user.
     * @return the full name as a string.
     */
    public String getFullName() {
        return mFullName;
    }

    /**
     * Retrieves the avatar URL of the user.
     * @return the avatar URL as a string.
     */
    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    /**
     * Retrieves the desk URL of the user
     * @return the desk URL as a string.
     */
    public String getDeskUrl() {
        return mDeskUrl;
    }
}
