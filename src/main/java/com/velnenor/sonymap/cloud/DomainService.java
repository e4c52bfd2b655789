/*
 * Fetches building, floor, room, user and location data from a GraphQL backend and downloads
 * floor-plan files, through one Retrofit DomainApi built per service instance. The constructor
 * wires an OkHttp client with token authentication, a user-agent header, connectivity tracking,
 * certificate pinning and a disk cache, then points Retrofit at the dev or production base. Each
 * query method formats a whitespace-free query string and executes the call synchronously. It
 * returns the parsed ResponseNode, or null when the call throws or returns a non-success status.
 */
package com.velnenor.sonymap.cloud;

import static com.velnenor.debug.Debug.D;
import static com.velnenor.debug.Debug.DEBUGMODE;

import android.content.Context;

import com.velnenor.sonymap.connectivity.ConnectivityTracker;
import com.velnenor.sonymap.domain.graphql.DomainApi;
import com.velnenor.sonymap.domain.graphql.DomainGson;
import com.velnenor.sonymap.domain.graphql.ResponseNode;
import com.velnenor.sonymap.utils.DevDomainHelper;
import com.velnenor.sonymap.utils.InstanceHelper;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DomainService {

    /**
     * Responses are cached in a "domain" subdirectory of the cache dir, capped at 5 MB (5 * 1024 *
     * 1024 = 5,242,880 bytes).
     */
    private static final String CACHE_DIR = "domain";
    private static final long CACHE_SIZE = 5 * 1024 * 1024; // 5 MB

    /**
     * Instances are obtained through this helper, which hands newInstance a Context that is
     * wrapped in ApplicationContext before the constructor runs.
     */
    private static final InstanceHelper<DomainService> sInstanceHelper =
            new InstanceHelper<DomainService>() {
        @Override
        protected DomainService newInstance(Context applicationContext) {
            return new DomainService(new ApplicationContext(applicationContext));
        }
    };

    private DomainApi mDomainApi;

    private DomainService(ApplicationContext context) {
        mDomainApi = createService(context);
    }

    private DomainApi createService(ApplicationContext context) {
        TokenManager manager = TokenManager.getInstance(context);

        // The same TokenAuthenticator is registered both as the authenticator OkHttp consults on
        // 401 responses and as an application interceptor, so it sees every outgoing request as
        // well as retries after a challenge.
        TokenAuthenticator authenticator = new TokenAuthenticator(manager);
        ConnectivityTracker tracker = ConnectivityTracker.getInstance(context);

        // Application interceptors run in the order added (authenticator, user agent, connectivity
        // tracker), while the BASIC logger is a network interceptor and so sees each request as it
        // is sent on the wire.
        OkHttpClient client = new OkHttpClient.Builder()
                .authenticator(authenticator)
                .addInterceptor(authenticator)
                .addInterceptor(new UserAgentInterceptor())
                .addNetworkInterceptor(OkUtils.debugInterceptor(HttpLoggingInterceptor.Level.BASIC))
                .addInterceptor(tracker.createInterceptor("domain",
                                        ConnectivityTracker.RequestFormatter.DEFAULT))
                .certificatePinner(PinUtils.createCertificatePinner())
                .cache(new Cache(new File(context.getCacheDir(), CACHE_DIR), CACHE_SIZE))
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl(context))
                .addConverterFactory(GsonConverterFactory.create(DomainGson.gsonInstance()))
                .client(client)
                .build();

        return retrofit.create(DomainApi.class);
    }

    private String baseUrl(ApplicationContext context) {
        // The "DevDomain" flag checked through DevDomainHelper picks the dev host over the
        // production host, and the chosen host is then passed through backendUrl.
        boolean overrideUrl = DevDomainHelper.isDev(context, "DevDomain");
        return DevDomainHelper.backendUrl(
                overrideUrl ? "https://maps-dev.example" : "https://maps.example");
    }

    public static DomainService getInstance(ApplicationContext context) {
        return sInstanceHelper.getHelper(context);
    }

    /**
     * Returns true only after the whole body has been copied to destination; an HTTP error or an
     * IOException yields false, and a partly written destination file is not deleted.
     */
    public boolean downloadFloorPlan(String url, File destination) {
        try {
            Response<ResponseBody> resp = mDomainApi.getFloorPlan(url).execute();
            if (resp.isSuccessful()) {
                BufferedSource src = resp.body().source();
                BufferedSink dst = null;
                try {
                    dst = Okio.buffer(Okio.sink(destination));
                    dst.writeAll(src);
                } finally {
                    src.close();
                    if (dst != null) {
                        dst.close();
                    }
                }
                return true;
            } else {
                // The error body is closed explicitly because nothing else reads it, which
                // releases the connection.
                resp.errorBody().close(); // Make sure to close the error body source
            }
        } catch (IOException e) {
            if (DEBUGMODE) {
                D.logE(getClass(), e);
            }
        }
        return false;
    }

    /**
     * Whitespace is stripped before formatting, so any spaces inside the building id inserted
     * later are kept, and the id is placed between the quotes as it is.
     */
    private static final String ROOM_STATUS_QUERY_TEMPLATE = (""
            + " { "
            + "   building(id:\"%s\") { "
            + "    floors { "
            + "      rooms { "
            + "        id, "
            + "        availability, "
            + "        occupied, "
            + "        bookable, "
            + "        booked, "
            + "        bookedChangesAt "
            + "      } "
            + "    } "
            + "  } "
            + "}").replaceAll("\\s", "");

    /**
     * Runs the room status query for one building on the given channel; the result holds each
     * room's availability and booking state, grouped by floor.
     */
    public ResponseNode getRoomStatus(String buildingId, String channel) {
        try {
            String query = String.format(Locale.US, ROOM_STATUS_QUERY_TEMPLATE, buildingId);
            Response<ResponseNode> resp = mDomainApi.graphql(query, channel).execute();
            if (resp.isSuccessful()) {
                return resp.body();
            }
        } catch (IOException e) {
            if (DEBUGMODE) {
                D.logE(getClass(), e);
            }
        }
        return null;
    }

    /**
     * Stripping \s+ removes every whitespace run, so the query sent is one compact line beginning
     * {me{domains{id,name,...
     */
    private static final String DOMAIN_QUERY = (""
            + " { "
            + "   me { "
            + "    domains { "
            + "      id, "
            + "      name, "
            + "      versionId, "
            + "      features, "
            + "      buildings { "
            + "        id, "
            + "        name, "
            + "        description, "
            + "        latitude, "
            + "        longitude, "
            + "        defaultLevel, "
            + "        floors { "
            + "          id, "
            + "          name, "
            + "          shortName, "
            + "          level, "
            + "          floorplanUrl, "
            + "          rooms { "
            + "            id, "
            + "            name, "
            + "            type, "
            + "            size, "
            + "            bookable, "
            + "            accessibility, "
            + "            calendarName "
            + "          } "
            + "        } "
            + "      } "
            + "      beacons { "
            + "        typeUuid, "
            + "        typeName, "
            + "        major, "
            + "        minor, "
            + "        macAddress, "
            + "        latitude, "
            + "        longitude, "
            + "        mountHeight, "
            + "        txPower, "
            + "        proximityId, "
            + "        domainId, "
            + "        buildingId, "
            + "        floorId, "
            + "      } "
            + "    } "
            + "  } "
            + "}").replaceAll("\\s+", "");

    /**
     * Loads every domain of the current user, with its buildings, floors, rooms and beacons, in a
     * single request; nothing is substituted into DOMAIN_QUERY.
     */
    public ResponseNode getDomains(String channel) {
        try {
            Response<ResponseNode> resp = mDomainApi.graphql(DOMAIN_QUERY, channel).execute();
            if (resp.isSuccessful()) {
                return resp.body();
            }
        } catch (IOException e) {
            if (DEBUGMODE) {
                D.logE(getClass(), e);
            }
        }
        return null;
    }

    /**
     * The %s sits inside a quoted string and is filled in after whitespace removal, so the user id
     * is sent exactly as given.
     */
    private static final String LOCATION_STATUS_QUERY_TEMPLATE = (""
            + " { "
            + "   user(id:\"%s\") { "
            + "    locationStatus { "
            + "      latitude, "
            + "      longitude, "
            + "      timestamp, "
            + "      floor { "
            + "        id, "
            + "        buildingId, "
            + "      } "
            + "    } "
            + "  } "
            + "}").replaceAll("\\s", "");

    /**
     * Returns the last reported position and floor of the user with the given id, or null on
     * failure.
     */
    public ResponseNode getLocationStatus(String channel, String userId) {
        try {
            String query = String.format(Locale.US, LOCATION_STATUS_QUERY_TEMPLATE, userId);
            Response<ResponseNode> resp = mDomainApi.graphql(query, channel).execute();
            if (resp.isSuccessful()) {
                return resp.body();
            }
        } catch (IOException e) {
            if (DEBUGMODE) {
                D.logE(getClass(), e);
            }
        }
        return null;
    }

    private static final String SEARCH_USERS_QUERY_TEMPLATE = (""
            + "{ "
            + " autocomplete(query:\"%s\") { "
            + "   users { "
            + "     id, "
            + "     email, "
            + "     fullname, "
            + "     avatarUrl, "
            + "     domainIds, "
            + "     locationVisible, "
            + "     locationStatus { "
            + "       latitude, "
            + "       longitude, "
            + "       timestamp, "
            + "       floor { "
            + "         id "
            + "       } "
            + "     } "
            + " }"
            + " } "
            + "}")
            .replaceAll("\\s", "");

    // Escapes a value for use inside a quoted GraphQL string literal.
    private static String escapeGraphQlString(String value) {
        // Backslashes are doubled first and quotes escaped second, so the newly added backslashes
        // are not doubled again; for example a"b\c becomes a\"b\\c.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Autocompletes users matching the search text; escaping lets quotes and backslashes in the
     * text reach the server without ending the string literal, and a null query is formatted as
     * the text null.
     */
    public ResponseNode searchUsers(String channel, String searchQuery) {
        try {
            String query = String.format(Locale.US, SEARCH_USERS_QUERY_TEMPLATE,
                    escapeGraphQlString(searchQuery));
            Response<ResponseNode> resp = mDomainApi.graphql(query, channel).execute();
            if (resp.isSuccessful()) {
                return resp.body();
            }
        } catch (IOException e) {
            if (DEBUGMODE) {
                D.logE(getClass(), e);
            }
        }
        return null;
    }

    private static final String CURRENT_USER_QUERY = (""
            + "{ "
            + "  me { "
            + "    id, "
            + "    fullname, "
            + "    avatarUrl, "
            + "    locationVisible"
            + "  } "
            + "}")
            .replaceAll("\\s", "");

    /**
     * Returns the user object for the current user.
     *
     * @param channel channel passed to the service
     * @return the response in a {@link ResponseNode}
     */
    public ResponseNode getCurrentUser(String channel) {
        try {
            // CURRENT_USER_QUERY has no format specifiers, so String.format returns it unchanged.
            String searchQuery = String.format(Locale.US, CURRENT_USER_QUERY);
            Response<ResponseNode> resp = mDomainApi.graphql(searchQuery, channel).execute();
            if (resp.isSuccessful()) {
                return resp.body();
            }
        } catch (IOException e) {
            if (DEBUGMODE) {
                D.logE(getClass(), e);
            }
        }
        return null;
    }
}
