package com.velnenor.androidapp.smartmeetingroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velnenor.debug.Debug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a User entity.
 *
 */
public class UserMobile {
    private static final String TAG = UserMobile.class.getSimpleName();

    @SerializedName("id")
    private Long mId;

    @SerializedName("gcmId")
    private String mGcmId;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("password")
    private String mPassword;

    public UserMobile() {
    }

    /**
     * @return the id
     */
    public Long getId() {
        return mId;
    }

    /**
     * Set a new id value for the User.
     *
     * @param id new id value for the User
     */
    public void setId(final Long id) {
        mId = id;
    }

    /**
     * @return the GCM id for the User
     */
    public String getGcmId() {
        return mGcmId;
    }

    /**
     * Set a new GCM id value for the User.
     *
     * @param gcmId new id value for the User
     */
    public void setGcmId(final String gcmId) {
        mGcmId = gcmId;
    }


    /**
     * @return the email of the User
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Set a new email value for the User.
     *
     * @param email new email value for the User
     */
    public void setEmail(final String email) {
        mEmail = email;
    }

    /**
     * @return the password of the User
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Set a new password value for the User.
     *
     * @param password new password value for the User
     */
    public void setPassword(final String password) {
        mPassword = password;
    }

    /**
     * Convert the User instance to a JSON object.
     *
     * @return the User instance representation as a JSON object
     */
    public JSONObject toJsonObject() {
        // Goes through Gson's JSON text. Null fields are left out by Gson's default settings.
        // Returns null if the text cannot be parsed into a JSONObject.
        Gson gson = new Gson();

        JSONObject userJsonObject = null;
        try {
            userJsonObject = new JSONObject(gson.toJson(this));
        } catch (JSONException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), "JSON syntax error", e);
            }
        }

        return userJsonObject;
    }

    /**
     * Return a new User instance retrieved by the jsonObject given.
     *
     * @param jsonObject   the UserMobile JSONObject
     * @return a new User instance
     */
    public static UserMobile fromJsonObject(final JSONObject jsonObject) {

        // Round-trips through the JSON text. Keys that do not match an @SerializedName stay null.
        // A null jsonObject throws NullPointerException.
        Gson gson = new Gson();
        UserMobile user = gson.fromJson(jsonObject.toString(), UserMobile.class);
        return user;
    }

    /**
     * Reads in a fixed order: long id, then the GCM id, email and password strings. The writing
     * side must use the same order. The id always comes back non-null.
     */
    private UserMobile(Parcel in) {
        setId(in.readLong());
        setGcmId(in.readString());
        setEmail(in.readString());
        setPassword(in.readString());
    }

    public static final Parcelable.Creator<UserMobile> CREATOR
            = new Parcelable.Creator<UserMobile>() {
        public UserMobile createFromParcel(Parcel in) {
            return new UserMobile(in);
        }

        public UserMobile[] newArray(int size) {
            return new UserMobile[size];
        }
    };
}
