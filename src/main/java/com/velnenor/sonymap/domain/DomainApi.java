package com.velnenor.sonymap.domain;

/**
 * This class contains constants describing the pubsub domain, such as URL:s and paths.
 */
public class DomainApi {

    public static final String BASE_URL = "https://domain.workplace.example";

    public static class Users {

        /** Path to users. */
        private static final String PATH = "users";

        /** Special userId strings. */
        public static final String USER_ID_ME = "me";

        /**
         * Gets the path to a specific user resource.
         *
         * @param userId the user id
         * @return the path of the specified user
         */
        public static String getPath(final String userId) {
            // Returns a relative path with no leading slash, e.g. getPath(USER_ID_ME) gives
            // "users/me".
            return PATH + "/" + userId;
        }

        /**
         * Paths and parts for the different resources of the user resource.
         */
        public interface Avatar {

            /**
             * Interface fields are implicitly public static final.
             */
            String PATH = "avatar";
        }
    }
}
