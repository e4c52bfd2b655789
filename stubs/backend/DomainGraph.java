package backend;

import com.google.gson.Gson;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the domain server's GraphQL endpoint, part of the replacement backend
 * (BackendServer). Runs the app's queries (me, me.domains, building with its rooms' status, user's
 * locationStatus, autocomplete) with graphql-java against domain.json and users.json of the data
 * folder.
 */
class DomainGraph {

    /**
     * The fields the app's queries ask for, typed as its domain.graphql nodes read them.
     */
    private static final String SCHEMA = ""
            + "type Query { me: User, user(id: ID!): User, building(id: ID!): Building,"
            + "  autocomplete(query: String!): SearchResults }\n"
            + "type User { id: ID!, email: String, fullname: String, avatarUrl: String,"
            + "  locationVisible: Boolean!, locationStatus: LocationStatus, domainIds: [ID!]!,"
            + "  domains: [Domain!]! }\n"
            + "type LocationStatus { latitude: Float!, longitude: Float!, timestamp: String!,"
            + "  floor: Floor! }\n"
            + "type Domain { id: ID!, name: String, versionId: String!, features: [String!]!,"
            + "  buildings: [Building!]!, beacons: [Beacon!]! }\n"
            + "type Building { id: ID!, domainId: ID!, name: String, description: String,"
            + "  latitude: Float!, longitude: Float!, defaultLevel: Int!, floors: [Floor!]! }\n"
            + "type Floor { id: ID!, buildingId: ID!, name: String, shortName: String, level: Int!,"
            + "  floorplanUrl: String!, rooms: [Room!]! }\n"
            + "enum Availability { free, freeBookedSoon, freeBooked, busy }\n"
            + "enum Accessibility { full, restricted, none }\n"
            + "type Room { id: ID!, name: String, type: String, size: Int, bookable: Boolean,"
            + "  accessibility: Accessibility, calendarName: String, availability: Availability,"
            + "  occupied: Boolean, booked: Boolean, bookedChangesAt: String }\n"
            + "type Beacon { typeUuid: String, typeName: String, major: Int!, minor: Int!,"
            + "  macAddress: String!, latitude: Float!, longitude: Float!, mountHeight: Float,"
            + "  txPower: Int, proximityId: String, domainId: ID!, buildingId: ID!, floorId: ID! }\n"
            + "type SearchResults { users: [User!]! }\n";

    private final Map<String, Map<String, Object>> mDomains = new HashMap<>();
    private final Map<String, Map<String, Object>> mBuildings = new HashMap<>();
    private final Map<String, Map<String, Object>> mFloors = new HashMap<>();
    private final Map<String, Map<String, Object>> mUsers = new HashMap<>();
    private final GraphQL mGraphQL;

    DomainGraph(File dataDir) throws IOException {
        for (Map<String, Object> domain : list(read(new File(dataDir, "domain.json")).get("domains"))) {
            mDomains.put(id(domain), domain);
            for (Map<String, Object> building : list(domain.get("buildings"))) {
                building.put("domainId", id(domain));
                mBuildings.put(id(building), building);
                for (Map<String, Object> floor : list(building.get("floors"))) {
                    floor.put("buildingId", id(building));
                    mFloors.put(id(floor), floor);
                }
            }
            for (Map<String, Object> beacon : list(domain.get("beacons"))) {
                beacon.put("domainId", id(domain));
            }
        }
        for (Map<String, Object> user : list(read(new File(dataDir, "users.json")).get("users"))) {
            mUsers.put(id(user), user);
        }

        RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
                .type("Query", b -> b
                        .dataFetcher("me", env -> mUsers.get(callerId(env)))
                        .dataFetcher("user", env -> mUsers.get(env.<String>getArgument("id")))
                        .dataFetcher("building", env -> mBuildings.get(env.<String>getArgument("id")))
                        .dataFetcher("autocomplete", env -> Collections.singletonMap("users",
                                search(callerId(env), env.<String>getArgument("query")))))
                .type("User", b -> b
                        .dataFetcher("domains", env -> {
                            List<Object> result = new ArrayList<>();
                            for (Object domainId : (List<?>) source(env).get("domainIds")) {
                                result.add(mDomains.get(domainId));
                            }
                            return result;
                        })
                        .dataFetcher("locationStatus", locationStatus()))
                .type("LocationStatus", b -> b
                        .dataFetcher("floor", env -> mFloors.get(source(env).get("floorId"))))
                .build();
        mGraphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(
                new SchemaParser().parse(SCHEMA), wiring)).build();
    }

    /**
     * Another user's location is hidden while that user has locationVisible off.
     */
    private DataFetcher<Object> locationStatus() {
        return env -> {
            Map<String, Object> user = source(env);
            boolean visible = Boolean.TRUE.equals(user.get("locationVisible"))
                    || user.get("id").equals(callerId(env));
            return visible ? user.get("locationStatus") : null;
        };
    }

    /**
     * Users sharing a domain with the caller whose name or email contains the text.
     */
    private List<Map<String, Object>> search(String callerId, String text) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Object> caller = mUsers.get(callerId);
        String needle = text.toLowerCase(Locale.ROOT);
        for (Map<String, Object> user : mUsers.values()) {
            String names = (user.get("fullname") + " " + user.get("email")).toLowerCase(Locale.ROOT);
            if (caller != null && names.contains(needle)
                    && !Collections.disjoint((List<?>) user.get("domainIds"),
                            (List<?>) caller.get("domainIds"))) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * The GraphQL response (data, errors) for the query, asked by the signed-in user callerId.
     */
    synchronized Map<String, Object> execute(String query, String callerId) {
        ExecutionResult result = mGraphQL.execute(ExecutionInput.newExecutionInput()
                .query(query)
                .graphQLContext(Collections.singletonMap("callerId", callerId))
                .build());
        return result.toSpecification();
    }

    synchronized Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> user : mUsers.values()) {
            if (email.equalsIgnoreCase((String) user.get("email"))) {
                return user;
            }
        }
        return null;
    }

    synchronized Map<String, Object> user(String id) {
        return mUsers.get(id);
    }

    private static String callerId(DataFetchingEnvironment env) {
        return env.getGraphQlContext().get("callerId");
    }

    private static Map<String, Object> source(DataFetchingEnvironment env) {
        return env.getSource();
    }

    private static String id(Map<String, Object> item) {
        return (String) item.get("id");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value == null ? Collections.<Map<String, Object>>emptyList()
                : (List<Map<String, Object>>) value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(File file) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Map.class);
        }
    }
}
