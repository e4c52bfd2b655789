package com.velnenor.sonymap.cloudapi;

/**
 * Public interface to the API Endpoint on the Cloud.
 *
 */
public class CloudApi {

    /**
     * Use this API path to access the production endpoint.
     */
    private static final String APP_ENGINE_BASE_URL = "https://app-backend.example/";

    /**
     * Use this API path to access a debug endpoint on port 8080 of localhost.
     */
    private static final String APP_ENGINE_DEBUG_URL = "http://localhost:8080/";

    public static final String API_PATH = "api";

    /**
     * String path of the default demo domain
     */
    public final static String DEMO_DOMAIN = "Demo___Domain";

    /**
     * The names of the task queues.
     */
    public static final String GCM_TASK_QUEUE = "gcm";
    public static final String WORK_TASK_QUEUE = "work-backend";

    /**
     * Interface with all the constants used to build the URL for the Tags endpoint.
     */
    public interface Tags {
        /**
         * API-relative paths in this class have no leading slash, unlike the full paths in
         * BackendEndpoints.
         */
        String PATH = CloudApi.API_PATH + "/tags";

        /**
         * Interface with all the constants used to build the URL for the tag connection endpoint.
         */
        public interface Tag extends PagedLink {
            /**
             * MATCHES_TAG_REGEXP below accepts one or more lowercase ASCII letters or digits only:
             * "team1" passes, while "Team-1" and "" fail.
             */
            String SUB_PATH = "tag";

            // Query parameters
            String PARAM_TAG = "tag";

            // A Regular expression that matches all tags allowed by backend
            String MATCHES_TAG_REGEXP = "^[a-z0-9]+$";
        }

        /**
         * PARAM_TAG reuses Tag.PARAM_TAG, so both the tag and link endpoints read the tag from
         * "tag".
         */
        public interface Link extends PagedLink {
            String SUB_PATH = "link";

            /**
             * The query parameter which is used to pass the tag that should be added to the
             * {@link #PARAM_USER_EMAIL}'s user info.
             */
            String PARAM_TAG = Tag.PARAM_TAG;

            /**
             * The query parameter which is used to pass the user account ID which the tag
             * {@link #PARAM_TAG} will be added to.
             */
            String PARAM_USER_EMAIL = "userEmail";
        }
    }

    /**
     * Interface with all the constants used to build the URL for an share position request to
     * the cloud endpoint.
     */
    public interface Share {
        String PATH = CloudApi.API_PATH + "/share";

        /**
         * Interface with all the constants used to build the URL for the location sharing endpoint.
         */
        public interface ShareLocation {
            String SUB_PATH = "location";

            /**
             * The strings, not the constant names, are the values sent and parsed. Changing one
             * breaks fromString for the other side.
             */
            public enum LocationType {
                PUSH("push"),
                PULL("pull"),
                DISMISS("dismiss");

                private final String mType;

                LocationType(String type) {
                    mType = type;
                }

                public String getType() {
                    return mType;
                }

                /**
                 * The match is exact and case-sensitive. "PUSH", an unknown string or null all
                 * give null, so callers must handle null.
                 */
                public static LocationType fromString(String type) {
                    for (LocationType s : LocationType.values()) {
                        if (s.getType().equals(type)) {
                            return s;
                        }
                    }
                    return null;
                }
            }

            public static final String PARAM_RECIPIENT_IDS = "recipientIds";

            /**
             * Backward compatibility with earlier releases.
             * @deprecated
             */
            @Deprecated
            public static final String PARAM_RECIPIENT_EMAILS = "recipients";
        }
    }


    /**
     * Interface with all the constants used to build the URL for the Experiment endpoint.
     */
    public interface Experiment {
        String PATH = CloudApi.API_PATH + "/experiment";

        /**
         * Interface with all the constants used to build the URL for the experiment list
         * endpoint.
         */
        public interface ExperimentList extends PagedLink {
            String SUB_PATH = "list";
        }
    }

    /**
     * Interface with all the constants used to build the URL for the Domain endpoint.
     */
    public interface Domain {
        String PATH = CloudApi.API_PATH + "/domain";

        /**
         * The query parameter which is used to determine which domain to operate in when a
         * specific domain is needed.
         */
        String PARAM_DOMAIN_NAME = "domainName";

        // Demo and debug domain endpoints
        interface Demo {
            String SUB_PATH = "demo";

            interface Maps {
                /**
                 * This has the same value as Domain.Maps.SUB_PATH and Debug.Maps.SUB_PATH. Qualify
                 * which one is meant.
                 */
                String SUB_PATH = "maps";
            }
        }
        interface Debug {
            String SUB_PATH = "debug";

            interface Maps {
                String SUB_PATH = "maps";

                interface Update {
                    String SUB_PATH = "update";
                }

                // Version of the map bundle resource
                String PARAM_VERSION = "version";
                String DEBUG_VERSION = "d";
            }
        }

        // The endpoint for fetching map data
        interface Maps {
            /**
             * This "maps" is separate from the Demo and Debug variants, which sit one level deeper
             * under "demo" or "debug".
             */
            String SUB_PATH = "maps";
        }

        interface EmailValidation {
            String SUB_PATH = "emailvalidation";
            String PARAM_USER_EMAIL = "userEmail";
        }

        /**
         * Accepts ASCII letters, digits and underscores, at least one character. DEMO_DOMAIN
         * "Demo___Domain" matches, while "my-domain" does not.
         */
        String MATCHES_DOMAIN_REGEXP = "^[a-zA-Z0-9_]+$";
    }

    /**
     * Interface with all the constants used to build the URL to the Users endpoint.
     */
    public interface Users {
        String PATH = CloudApi.API_PATH + "/users";

        /**
         * Interface with all the constants used to build the URL to the user info endpoint.
         */
        public interface UserInfo {
            String SUB_PATH = "userinfo";

            /**
             * The query parameter which is used to provide the user account ID when the user
             * info search servlet is called.
             */
            String PARAM_USER_EMAIL = "userEmail";

            /**
             * The query parameter the servlet uses to provide a thing ID to match. This is useful
             * when the user ID might be unknown.
             */
            String PARAM_THING_ID = "thingId";

            /**
             * Constants for the user search endpoint.
             */
            public interface Search extends UserInfo, PagedLink {
                /**
                 * This inherits PARAM_USER_EMAIL and PARAM_THING_ID from UserInfo and the cursor
                 * parameters from PagedLink. Its own SUB_PATH hides UserInfo.SUB_PATH, so
                 * Search.SUB_PATH is "search".
                 */
                String SUB_PATH = "search";

                String PARAM_SEARCH = "search";
            }
        }


        /**
         * Interface with all the constants used to build the URL to the endpoint for sending
         * invite emails.
         */
        public interface SendInvite {
            String SUB_PATH = "sendinvite";

            /**
             * The query parameter which is used to provide the email address to which the invite
             * should be sent when the send invite servlet is called.
             */
            String PARAM_SEND_INVITE_TO = "send_invite_to";
        }

        /**
         * Interface with all the constants used to build the URL to the endpoint for registering
         * push notification ID
         */
        public interface Gcm extends PagedLink {
            /**
             * Inside Users, "Gcm" means this interface, not the CloudApi.Gcm class. Use
             * CloudApi.Gcm to reach the other one.
             */
            String SUB_PATH = "gcm";

            /**
             * The query parameter which is used to provide the push notification ID
             */
            String PARAM_GCMID = "gcmid";
        }

        /**
         * Interface with all the constants used to build the URL to the endpoint for registering
         * the users email
         */
        public interface RegisterEmail {
            String SUB_PATH = "registeremail";

            /**
             * The query parameter used to provide the email to register
             */
            String PARAM_USER_EMAIL = "userEmail";
        }

        /**
         * Interface with all the constants used to build the URL to the endpoint for registering
         * the desk position.
         */
        public interface RegisterDeskPosition {
            String SUB_PATH = "registerdesk";
        }

        /**
         * Member types of an interface are implicitly public and static, so these are as visible
         * as the ones marked public.
         */
        interface DeleteAccount {
            String SUB_PATH = "deleteaccount";
        }

        interface CreateAccount {
            String SUB_PATH = "createaccount";
        }

        interface SignIn {
            String SUB_PATH = "signin";
        }
    }

    /**
     * Interface with all the constants used to build the URL for GCM messaging API endpoints.
     */
    public static class Gcm {
        /** The path to GCM API endpoints */
        public static final String PATH = CloudApi.API_PATH + "/gcm";

        public static class Send {
            public static final String SUB_PATH = "send";
            public static final String PARAM_MULTICAST = "multicastKey";
            public static final String PARAM_JSON_DATA_BASE64 = "jsonData";

            /**
             * @return The full path of the endpoint.
             */
            public static String getFullPath() {
                // Gives "/api/gcm/send". The "/" prefix here is the only slash added to Gcm.PATH.
                return "/" + Gcm.PATH + "/" + Send.SUB_PATH;
            }
        }
    }

    /**
     * Interface with all the public constants related to the GCM messages sent / received by the
     * S-map app.
     */
    public interface GcmMessage {
        String CONTENT_SIGNIN_DATA_CHANGED = "signin_data_changed";
        String SONYMAP_DATA_JSON = "sonymap_data";
    }

    /**
     * Interface with all the constants used to build the URL for App endpoints
     */
    public static interface App {
        String PATH = CloudApi.API_PATH + "/app";

        /**
         * Interface with all the constants used to build the URL for the version endpoint.
         */
        public interface ApplicationVersion {
            String SUB_PATH = "smapversion";
        }
    }

    /**
     * Builds the path for the API endpoint. The debug endpoint is a localhost port, which won't
     * work on devices without additional configuration.
     *
     * @param production if true, the production endpoint is used, otherwise the debug endpoint.
     * @return The path to the API endpoint, with trailing slash.
     */
    public static String getApiPath(boolean production) {
        // Both results end in "/". Pass them to UrlBuilder, which strips that slash before
        // appending path segments.
        if (!production) {
            return APP_ENGINE_DEBUG_URL;
        } else {
            return APP_ENGINE_BASE_URL;
        }
    }
}
