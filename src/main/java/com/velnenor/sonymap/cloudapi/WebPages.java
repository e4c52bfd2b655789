/*
 * Holds relative paths for the web pages used for sign-in, sign-out, user and domain registration
 * and the beta APK page. Each page is a nested class with a PATH or SUB_PATH constant. Each
 * getFullPath joins its parent class's PATH and its own SUB_PATH with one slash and adds no
 * leading slash, unlike the BackendEndpoints helpers, so callers must prepend any root or base
 * themselves.
 */
package com.velnenor.sonymap.cloudapi;

/**
 * Public interface to API web pages used to register.
 *
 */
public class WebPages {
    public static final String PATH = "/";

    public static class OAuth {
        public static final String PATH = "oauth";

        public static class Callback {
            public static final String SUB_PATH = "callback";

            /**
             * Returns "oauth/callback"; the top-level PATH "/" is not included.
             */
            public static String getFullPath() {
                return OAuth.PATH + "/" + Callback.SUB_PATH;
            }
        }

        public static class SignOut {
            public static final String SUB_PATH = "signout";

            public static String getFullPath() {
                return OAuth.PATH + "/" + SignOut.SUB_PATH;
            }
        }
    }

    public static class Users {
        public static final String PATH = "users";

        public static class Register {
            public static final String SUB_PATH = "register";

            public static String getFullPath() {
                return Users.PATH + "/" + Register.SUB_PATH;
            }
        }

        public static class ConfirmEmail {
            public static final String SUB_PATH = "confirmemail";

            public static String getFullPath() {
                return Users.PATH + "/" + ConfirmEmail.SUB_PATH;
            }
        }
    }

    public static class Domain {
        public static final String PATH = "domain";

        public static class Register {
            public static final String SUB_PATH = "register";

            public static final String PARAM_DOMAIN_NAME = "domainName";

            public static String getFullPath() {
                return Domain.PATH + "/" + Register.SUB_PATH;
            }
        }
    }

    /**
     * Beta has only a SUB_PATH and no getFullPath, so callers must join "apk" and "beta"
     * themselves.
     */
    public static class Apk {
        public static final String PATH = "apk";

        public static class Beta {
            public static final String SUB_PATH = "beta";
        }
    }
}
