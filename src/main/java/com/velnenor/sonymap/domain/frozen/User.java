/*
 * Immutable user record built from a UserEntity plus a LocationStatus supplied separately.
 * displayName falls back to a formatted email when fullname is null. buildUpon copies all six
 * properties into a new builder, so a caller can change one field and rebuild.
 */
package com.velnenor.sonymap.domain.frozen;

import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.velnenor.sonymap.domain.entity.UserEntity;
import com.velnenor.sonymap.utils.StringUtils;

@AutoValue
public abstract class User {
    public abstract String userId();

    public abstract String email();

    @Nullable
    public abstract String fullname();

    /**
     * Uses fullname whenever it is non-null, even if it is empty; otherwise it passes the email
     * through StringUtils.niceifyName.
     */
    public String displayName() {
        return fullname() != null ? fullname() : StringUtils.niceifyName(email());
    }

    @Nullable
    public abstract String avatarUrl();

    public abstract boolean favorite();

    public abstract LocationStatus locationStatus();

    public static Builder builder() {
        return new AutoValue_User.Builder();
    }

    /**
     * Because every property is copied, build() on the result succeeds without further setters; a
     * property added to User must also be copied here, or that rebuild fails.
     */
    public Builder buildUpon() {
        return builder()
                .userId(userId())
                .email(email())
                .fullname(fullname())
                .avatarUrl(avatarUrl())
                .favorite(favorite())
                .locationStatus(locationStatus());
    }

    /**
     * The entity has no location status, so the caller resolves it and passes it in; fullname and
     * avatarUrl may be null.
     */
    public static User fromEntity(UserEntity e, LocationStatus locationStatus) {
        return builder()
                .userId(e.getUserId())
                .email(e.getEmail())
                .fullname(e.getFullname())
                .avatarUrl(e.getAvatarUrl())
                .favorite(e.isFavorite())
                .locationStatus(locationStatus)
                .build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder userId(String userId);
        public abstract Builder email(String email);
        public abstract Builder fullname(String fullname);
        public abstract Builder avatarUrl(String avatarUrl);
        public abstract Builder favorite(boolean favorite);
        public abstract Builder locationStatus(LocationStatus locationStatus);

        public abstract User build();
    }
}
