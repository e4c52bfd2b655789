package com.velnenor.sonymap.cloudapi;

/**
 * Public interface to API endpoints for the Backend module.
 *
 */
public class BackendEndpoints {

    /**
     * The Backend path as "backend/"
     */
    public static final String PATH = "backend";

    /**
     * The uploadapk servlet
     */
    public static class UploadApk {
        public static final String SUB_PATH = "uploadapk";

        /**
         * @return The full path of the endpoint.
         */
        public static String getFullPath() {
            // The leading slash makes this a host-relative path: "/backend/uploadapk". WebPages
            // paths have no leading slash.
            return "/" + PATH + "/" + SUB_PATH;
        }

        public static final String PARAM_APK_VERSION = "apkVersion";
        public static final String PARAM_BETA = "beta";

        public static final String DATA_PARAM_FILE = "file";

        /**
         * The apkversion servlet
         */
        public static class ApkVersionSetting {
            /**
             * This SUB_PATH hides UploadApk.SUB_PATH, so inside this class SUB_PATH means
             * "apkversion". No full path is built here, so the caller joins it to the parent path.
             */
            public static final String SUB_PATH = "apkversion";
            public static final String PARAM_VERSION = "version";
        }

        /**
         * The apkdownload servlet
         */
        public static class ApkDownload {
            public static final String SUB_PATH = "apkdownload";

            public static final String PARAM_FILE_NAME = "fileName";
        }

        /**
         * The apklist servlet
         */
        public static class ApkList {
            /**
             * "list" is relative to its enclosing servlet and is reused by several classes here,
             * so always qualify it, e.g. UploadApk.ApkList.SUB_PATH.
             */
            public static final String SUB_PATH = "list";
        }

    }

    /**
     * The downloadmaps servlet
     */
    public static class DownloadMaps {
        public static final String SUB_PATH = "downloadmaps";

        /**
         * @return The full path of the endpoint.
         */
        public static String getFullPath() {
            // Gives "/backend/downloadmaps".
            return "/" + PATH + "/" + SUB_PATH;
        }

        public static final String PARAM_DOMAIN_NAME = "domainName";
        public static final String PARAM_MAP_VERSION = "mapVersion";

        /**
         * The mapsVersionList servlet
         */
        public static class DownloadMapsList {
            public static final String SUB_PATH = "list";
            /**
             * This has the same value as DownloadMaps.PARAM_DOMAIN_NAME. It is declared again, not
             * inherited, so the two are separate constants.
             */
            public static final String PARAM_DOMAIN_NAME = "domainName";
        }
    }

    /**
     * For handling actions regarding existing domains.
     */
    public static class DomainAdmin {
        public static final String SUB_PATH = "domain";
        public static final String PATH_PARAM_DOMAIN_NAME = "domainName";

        /**
         * The domainList action on the domain servlet
         */
        public interface DomainList extends PagedLink {
            /**
             * An interface extending PagedLink works like the classes below that implement it:
             * DomainList.PARAM_QUERY_CURSOR resolves to "cursor" either way.
             */
            public static final String SUB_PATH = "list";
        }
    }

    /**
     * The UserAccounts servlet
     */
    public static class UserAccounts {
        public static final String SUB_PATH = "useraccounts";

        /**
         * The userAccountsList action on the useraccount servlet
         */
        public static class UserAccountsList implements PagedLink {
            public static final String SUB_PATH = "list";
        }
    }

    /**
     * The InactiveUsers backend task sevlet
     */
    public static class InactiveUsers {
        public static final String SUB_PATH = "inactiveusers";

        /**
         * @return The full path of the endpoint.
         */
        public static String getFullPath() {
            // Gives "/backend/inactiveusers".
            return "/" + PATH + "/" + SUB_PATH;
        }
    }

    /**
     * The Expired Sessions backend task servlet
     */
    public static class ExpiredSessions {
        public static final String SUB_PATH = "expiredsessions";

        /**
         * @return The full path of the endpoint.
         */
        public static String getFullPath() {
            // Gives "/backend/expiredsessions".
            return "/" + PATH + "/" + SUB_PATH;
        }
    }

    /**
     * The workBackend servlet
     */
    public static class Work {
        public static final String SUB_PATH = "work";
        public static final String PARAM_METHOD = "method";

        /**
         * @return The full path of the endpoint.
         */
        public static String getFullPath() {
            // Gives "/backend/work". The method name travels in PARAM_METHOD, not in the path.
            return "/" + PATH + "/" + SUB_PATH;
        }
    }

    /**
     * The upgradebackend servlet
     */
    public static class Upgrade {
        public static final String SUB_PATH = "upgrade";
        public static final String PARAM_METHOD = "method";

        /**
         * The upgradeBackend-upgradeList action on the upgrade servlet
         */
        public static class UpgradeList {
            public static final String SUB_PATH = "list";
        }
    }


    /**
     * The Administrator servlet
     */
    public static class Administrator {
        public static final String SUB_PATH = "administrator";

        public static final String PARAM_ADMIN_USER = "adminUser";

        /**
         * The administratorBackend-administratorList action on the administrator
         * servlet
         */
        public static class AdministratorList implements PagedLink {
            public static final String SUB_PATH = "list";
        }
    }

    /**
     * The Experiment servlet
     */
    public static class Experiment {
        /**
         * This refers forward to SUB_PATH on the next line. That is legal because both are
         * compile-time constants, and the value is "backend/experiment". Inside Experiment, PATH
         * now means this field and hides BackendEndpoints.PATH.
         */
        public static final String PATH = BackendEndpoints.PATH + "/" + Experiment.SUB_PATH;
        public static final String SUB_PATH = "experiment";

        public static final String PARAM_EXPERIMENT_NAME = "name";

        /**
         * The experimentBackend-experimentList action on the experiment servlet
         */
        public static class ExperimentList implements PagedLink {
            public static final String SUB_PATH = "list";

            /**
             * @return The full path of the endpoint.
             */
            public static String getFullPath() {
                // Experiment.PATH has no leading slash, so one is added here:
                // "/backend/experiment/list".
                return "/" + Experiment.PATH + "/" + SUB_PATH;
            }

            /**
             * The experimentBackend-experimentListUser action on the experiment
             * servlet
             */
            public static class ExperimentListUser {
                public static final String SUB_PATH = "user";
                public static final String PARAM_EXPERIMENT_LIST_USER_NAME = "userName";

                /**
                 * @return The full path of the endpoint.
                 */
                public static String getFullPath() {
                    // Gives "/backend/experiment/list/user". The user name goes in
                    // PARAM_EXPERIMENT_LIST_USER_NAME, not in the path.
                    return "/" + Experiment.PATH + "/" + ExperimentList.SUB_PATH + "/" + SUB_PATH;
                }
            }
        }
    }
}
