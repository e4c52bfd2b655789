/*
 * Holds sign-in state (email, email code, access token, expiry time, refresh token and user id) as
 * an immutable value and persists it in the app's SharedPreferences. getCredentials loads a
 * snapshot, first moving any refresh token kept under the legacy encrypted key to a clear-text
 * key. storeCredentials compares itself with that snapshot and writes only the fields that differ.
 * Builder, reached directly or through buildUpon, produces modified copies, and clearCredentials
 * drops everything except the email.
 */
package com.velnenor.sonymap.cloud;

import static com.velnenor.debug.Debug.D;
import static com.velnenor.debug.Debug.DEBUGMODE;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velnenor.sonymap.utils.SharedPrefsUtils;
import com.velnenor.sonymap.utils.SimpleKeyStoreHandler;

import java.util.Date;

/**
 * Stored credentials for auth.
 */
public final class Credentials {
    /**
     * Preference keys; CRED_REFRESH_TOKEN is only read during migration and then removed, while
     * CRED_REFRESH_TOKEN_NEW is where the refresh token is now read and written.
     */
    private static final String CRED_EMAIL = "SignInEmail";
    private static final String CRED_EMAIL_CODE = "SignInEmailCode";
    private static final String CRED_ACCESS_TOKEN = "SignInAccessToken";
    private static final String CRED_EXPIRE_TIME = "SignInExpireTime";
    private static final String CRED_REFRESH_TOKEN = "SignInRefreshToken";
    private static final String CRED_REFRESH_TOKEN_NEW = "SignInRefreshToken2";
    private static final String CRED_USER_ID = "SignInUserId";

    private final String mEmail;
    private final String mEmailCode;
    private final String mAccessToken;
    private final long mExpireTime;
    private final String mRefreshToken;
    private final String mUserId;

    /**
     * A null email, email code or access token becomes an empty string, so those getters never
     * return null, whereas refresh token and user id keep null as a distinct "not set" value.
     */
    public Credentials(String email, String emailCode, String accessToken, long expireTime, String refreshToken, String userId) {
        mEmail = emptyIfNull(email);
        mEmailCode = emptyIfNull(emailCode);
        mAccessToken = emptyIfNull(accessToken);
        mExpireTime = expireTime;
        mRefreshToken = refreshToken;
        mUserId = userId;
    }

    /**
     * Create a new builder based on this instance.
     */
    public Builder buildUpon() {
        return new Builder(this);
    }

    private String emptyIfNull(String str) {
        return str == null ? "" : str;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getEmailCode() {
        return mEmailCode;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getExpireTime() {
        return mExpireTime;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public boolean hasEmail() {
        return !TextUtils.isEmpty(mEmail);
    }

    public boolean hasEmailCode() {
        return !TextUtils.isEmpty(mEmailCode);
    }

    public boolean hasAccessToken() {
        return !TextUtils.isEmpty(mAccessToken);
    }

    public boolean hasRefreshToken() {
        return !TextUtils.isEmpty(mRefreshToken);
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Each key is read with a default of an empty string or 0, except refresh token and user id,
     * which default to null; reading the refresh token also performs the one-time migration.
     */
    public static Credentials getCredentials(Context c) {
        SharedPreferences pref = SharedPrefsUtils.getPrefs(c);
        String email = pref.getString(CRED_EMAIL, "");
        String emailCode = pref.getString(CRED_EMAIL_CODE, "");
        String accessToken = pref.getString(CRED_ACCESS_TOKEN, "");
        long expireTime = pref.getLong(CRED_EXPIRE_TIME, 0);
        String refreshToken = readRefreshToken(c, pref);
        String userId = pref.getString(CRED_USER_ID, null);
        // A missing refresh token invalidates the stored access token: both it and the expiry are
        // reset to empty and 0, so hasAccessToken is false even if an access token is still saved.
        if (refreshToken == null) {
            accessToken = "";
            expireTime = 0;
        }
        return new Credentials(email, emailCode, accessToken, expireTime, refreshToken, userId);
    }

    private static String readRefreshToken(Context c, SharedPreferences pref) {
        // Migration runs before the read, so a token still under the legacy key is returned from
        // the new key on this very call.
        migrateEncryptedRefreshToken(c, pref);
        return pref.getString(CRED_REFRESH_TOKEN_NEW, null); // currently stored in clear-text
    }

    private static void migrateEncryptedRefreshToken(Context c, SharedPreferences pref) {
        String encSavedToken = pref.getString(CRED_REFRESH_TOKEN, null);
        // If decryption fails, decrypt returns null, so putString(null) leaves no value under the
        // new key while the legacy value is still removed, and the refresh token is then gone.
        if (encSavedToken != null) { // migrate token to new location, stored in clear-text
            String refreshToken = decrypt(c, encSavedToken);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(CRED_REFRESH_TOKEN_NEW, refreshToken);
            edit.remove(CRED_REFRESH_TOKEN);
            // The put and the remove are committed together and synchronously, so once the legacy
            // key is gone, later calls skip this branch.
            edit.commit();
        }
    }

    // Hides secret values in debug output.
    private static String redact(String secret) {
        return TextUtils.isEmpty(secret) ? "<empty>" : "<hidden>";
    }

    public void storeCredentials(Context context) {
        // The baseline is the snapshot getCredentials produces, including its blanking of access
        // token and expiry when no refresh token is stored, so such fields count as changed and
        // get rewritten.
        Credentials old = getCredentials(context);
        SharedPreferences pref = SharedPrefsUtils.getPrefs(context);

        boolean changedEmail = !TextUtils.equals(old.mEmail, this.mEmail);
        boolean changedEmailCode = !TextUtils.equals(old.mEmailCode, this.mEmailCode);
        boolean changedAccessToken = !TextUtils.equals(old.mAccessToken, this.mAccessToken);
        boolean changedExpireTime = old.mExpireTime != this.mExpireTime;
        boolean changedRefreshToken = !TextUtils.equals(old.mRefreshToken, this.mRefreshToken);
        boolean changedUserId = !TextUtils.equals(old.mUserId, this.mUserId);

        boolean changed = changedEmail || changedEmailCode || changedAccessToken ||
                changedExpireTime || changedRefreshToken || changedUserId;
        // Email and user id are logged as they are, secrets only as <empty> or <hidden>, and each
        // changed field also shows its previous value in parentheses.
        if (DEBUGMODE) {
            StringBuilder sb = new StringBuilder("storeCredentials changed=" + changed);
            sb.append(", email=" + this.mEmail);
            if (changedEmail)
                sb.append(" (" + old.mEmail + ")");
            sb.append(", emailCode=" + redact(this.mEmailCode));
            if (changedEmailCode)
                sb.append(" (" + redact(old.mEmailCode) + ")");
            sb.append(", accessToken=" + redact(this.mAccessToken));
            if (changedAccessToken)
                sb.append(" (" + redact(old.mAccessToken) + ")");
            sb.append(", expireTime=" + new Date(this.mExpireTime));
            if (changedExpireTime)
                sb.append(" (" + new Date(old.mExpireTime) + ")");
            sb.append(", refreshToken=" + redact(this.mRefreshToken));
            if (changedRefreshToken)
                sb.append(" (" + redact(old.mRefreshToken) + ")");
            sb.append(", userId=" + this.mUserId);
            if (changedUserId)
                sb.append(" (" + old.mUserId + ")");
            sb.append(" }");
            D.logD(Credentials.class, sb.toString());
        }
        // Only keys that differ are put, and commit writes synchronously; a null refresh token or
        // user id passed to putString removes that key.
        if (changed) {
            SharedPreferences.Editor edit = pref.edit();
            if (changedEmail) edit.putString(CRED_EMAIL, this.mEmail);
            if (changedEmailCode) edit.putString(CRED_EMAIL_CODE, this.mEmailCode);
            if (changedAccessToken) edit.putString(CRED_ACCESS_TOKEN, this.mAccessToken);
            if (changedExpireTime) edit.putLong(CRED_EXPIRE_TIME, this.mExpireTime);
            if (changedRefreshToken) edit.putString(CRED_REFRESH_TOKEN_NEW, this.mRefreshToken); // stored in clear-text
            if (changedUserId) edit.putString(CRED_USER_ID, this.mUserId);
            edit.commit();
        }
    }

    /**
     * CRED_EMAIL is not removed, so the email survives a clear, and the next getCredentials still
     * returns it with every other field empty or null.
     */
    public static void clearCredentials(Context context) {
        if (DEBUGMODE) D.logD(Credentials.class, "clearCredentials");
        SharedPreferences pref = SharedPrefsUtils.getPrefs(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(CRED_EMAIL_CODE);
        edit.remove(CRED_ACCESS_TOKEN);
        edit.remove(CRED_EXPIRE_TIME);
        edit.remove(CRED_REFRESH_TOKEN);
        edit.remove(CRED_REFRESH_TOKEN_NEW);
        edit.remove(CRED_USER_ID);
        edit.commit();
    }

    /**
     * Refresh token, email code and user id are ignored here; for example, credentials with only a
     * refresh token set still count as empty.
     */
    public static boolean isCredentialsEmpty(Credentials cred) {
        boolean empty = "".equals(cred.mEmail) && "".equals(cred.mAccessToken) &&
                cred.mExpireTime == 0;
        return empty;
    }

    /**
     * A null token returns null without touching the key store.
     */
    private static String encrypt(Context c, String token) {
        if (token == null)
            return null;

        return SimpleKeyStoreHandler.getInstance(c).encrypt(token);
    }

    /**
     * Any DecryptFailedException is logged and swallowed, so callers see null for both a null
     * input and a failed decryption.
     */
    private static String decrypt(Context c, String encToken) {
        String refreshTokenToken = null;
        if (encToken != null) {
            try {
                refreshTokenToken = SimpleKeyStoreHandler.getInstance(c).decrypt(encToken);
            } catch (SimpleKeyStoreHandler.DecryptFailedException e) {
                D.logE(Credentials.class, "Failed to decrypt");
                if (DEBUGMODE) {
                    e.printStackTrace();
                }
            }
        }
        return refreshTokenToken;
    }

    /**
     * Starts with null strings and expiry 0; build goes through the Credentials constructor, so an
     * unset email, email code or access token comes out as an empty string.
     */
    public static class Builder {
        private String mEmail;
        private String mEmailCode;
        private String mAccessToken;
        private long mExpireTime = 0;
        private String mRefreshToken;
        private String mUserId;

        public Builder() {
        }

        /**
         * Copies all six fields, so buildUpon followed by one setter changes only that field.
         */
        private Builder(Credentials cred) {
            this.mEmail = cred.mEmail;
            this.mEmailCode = cred.mEmailCode;
            this.mAccessToken = cred.mAccessToken;
            this.mExpireTime = cred.mExpireTime;
            this.mRefreshToken = cred.mRefreshToken;
            this.mUserId = cred.mUserId;
        }

        public Builder setEmail(String email) {
            this.mEmail = email;
            return this;
        }

        public Builder setEmailCode(String emailCode) {
            this.mEmailCode = emailCode;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.mAccessToken = accessToken;
            return this;
        }

        public Builder setExpireTime(long expireTime) {
            this.mExpireTime = expireTime;
            return this;
        }

        public Builder setRefreshToken(String refreshToken) {
            this.mRefreshToken = refreshToken;
            return this;
        }

        public Builder setUserId(String userId) {
            this.mUserId = userId;
            return this;
        }

        public Credentials build() {
            return new Credentials(mEmail, mEmailCode, mAccessToken, mExpireTime,
                    mRefreshToken, mUserId);
        }

    }
}
