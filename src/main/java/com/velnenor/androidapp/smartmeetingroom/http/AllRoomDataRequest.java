/*
 * Downloads the whole room catalogue in one blocking request and rebuilds the local room tables
 * from it inside one database transaction. execute fetches a JSON array of six arrays and passes
 * it to insertToDatabase. That method clears the room-related tables and hands each sub-array to a
 * parser. Each parser turns every element into a model object, collects them in a list and passes
 * the list to that table's model singleton in one call. Missing or JSON-null keys fall back to
 * defaults through jsonValueExists. Gson type errors, parse errors and bad numbers are turned into
 * InsertionException, which execute reports as its error code.
 */
package com.velnenor.androidapp.smartmeetingroom.http;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velnenor.androidapp.smartmeetingroom.database.BeaconModel;
import com.velnenor.androidapp.smartmeetingroom.database.BookableRoomModel;
import com.velnenor.androidapp.smartmeetingroom.database.BuildingModel;
import com.velnenor.androidapp.smartmeetingroom.database.DatabaseHelper;
import com.velnenor.androidapp.smartmeetingroom.database.EquipmentModel;
import com.velnenor.androidapp.smartmeetingroom.database.FloorModel;
import com.velnenor.androidapp.smartmeetingroom.database.FreeRoomModel;
import com.velnenor.androidapp.smartmeetingroom.database.NonBookableRoomModel;
import com.velnenor.androidapp.smartmeetingroom.database.RoomEquipmentModel;
import com.velnenor.androidapp.smartmeetingroom.database.RoomModel;
import com.velnenor.androidapp.smartmeetingroom.database.RoomSetUpModel;
import com.velnenor.androidapp.smartmeetingroom.model.Beacon;
import com.velnenor.androidapp.smartmeetingroom.model.Building;
import com.velnenor.androidapp.smartmeetingroom.model.Equipment;
import com.velnenor.androidapp.smartmeetingroom.model.Floor;
import com.velnenor.androidapp.smartmeetingroom.model.Room;
import com.velnenor.androidapp.smartmeetingroom.model.RoomSetUp;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.List;

public class AllRoomDataRequest {

    /**
     * The response must hold exactly this many top-level arrays. With any other size every insert
     * is skipped, and so is the call to setTransactionSuccessful, but insertToDatabase still
     * returns normally.
     */
    private static final int JSON_INDEX_SIZE = 6;

    /**
     * These are the positions of each entity array inside the top-level response. insertToDatabase
     * picks arrays by these constants in its own order, not in index order, so the room array at
     * position 0 is processed last.
     */
    public static final int JSON_ROOM_ARRAY_INDEX = 0;
    public static final int JSON_BUILDING_ARRAY_INDEX = 1;
    public static final int JSON_FLOOR_ARRAY_INDEX = 2;
    public static final int JSON_BEACON_ARRAY_INDEX = 3;
    public static final int JSON_EQUIPMENT_ARRAY_INDEX = 4;
    public static final int JSON_SETUP_ARRAY_INDEX = 5;

    private static final String LOG_TAG = AllRoomDataRequest.class.getSimpleName();
    /**
     * Set by execute to the application context and passed to every model's getInstance by the
     * helpers. The public helpers therefore depend on execute having run on this instance first.
     */
    private Context mContext;

    /**
     * Returns 0 on success and 1 when the response is null or a field has the wrong JSON type or
     * number format. The codes are the reverse of BookableRoomsRequest's constants.
     */
    public int execute(Context context, final String accessToken) {

        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "Performing AllRoomDataRequest");
        }

        // First check for blocking operations triggered from the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // getJsonRequestSynchronous blocks until the server answers, so a call from the main
            // thread is rejected before any network or database work starts.
            throw new IllegalStateException(
                    "Blocking method invoked from the main thread.");
        }

        mContext = context.getApplicationContext();

        // 1 = error, 0 = success
        int result = 1;

        String endpoint =
                "https://smr-server.example:8080/smr-webservices/api/protected/room/rooms_data";

        // A null array leaves result at 1 and skips the database entirely, so the existing tables
        // keep their content.
        JsonArray response =
                WebserviceHelper.getInstance(mContext).getJsonRequestSynchronous(endpoint, accessToken);

        if (response != null) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "response is not null, trying to insert on database");
            }
            try {
                insertToDatabase(response);
                // result becomes 0 whenever insertToDatabase returns normally. That includes a
                // response of the wrong size, where nothing was inserted and
                // setTransactionSuccessful was not called.
                result = 0;
            } catch (InsertionException e) {
                // InsertionException from a parser or from insertToDatabase itself is only logged
                // in debug builds, leaving result at 1.
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(), e);
                }
            }
        } else {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "return error");
            }
        }

        return result;
    }

    /**
     * Inserts all buildings, floors, equipments, beacons, setups and rooms into the local database
     * @param response the json response from the request
     * @throws InsertionException if inserting fails
     */
    private void insertToDatabase(JsonArray response) throws InsertionException {

        // The drops and every insert below share this one DbCtx and the transaction opened on it.
        // endTransaction in the finally block closes the transaction on every exit path.
        DbCtx dbCtx = DbCtx.createCtx(DatabaseHelper.getInstance(mContext));
        try {
            dbCtx.beginTransaction();

            // The deletions run inside the same transaction as the inserts and happen before the
            // size check, so they run even when the response has the wrong size.
            dropTablesContent(dbCtx);

            if (response.size() == JSON_INDEX_SIZE) {
                // Buildings, floors, equipment, beacons and setups are inserted before rooms,
                // whose Room objects hold floors, beacons and setups. The rooms array, although at
                // index 0, goes last.
                insertBuildingsIntoDatabase(dbCtx, response.get(JSON_BUILDING_ARRAY_INDEX)
                        .getAsJsonArray());
                insertFloorsIntoDatabase(dbCtx, response.get(JSON_FLOOR_ARRAY_INDEX)
                        .getAsJsonArray());
                insertEquipmentIntoDatabase(dbCtx, response.get(JSON_EQUIPMENT_ARRAY_INDEX)
                        .getAsJsonArray());
                insertBeaconsIntoDatabase(dbCtx, response.get(JSON_BEACON_ARRAY_INDEX)
                        .getAsJsonArray());
                insertSetupIntoDatabase(dbCtx, response.get(JSON_SETUP_ARRAY_INDEX)
                        .getAsJsonArray());
                insertRoomsIntoDatabase(dbCtx, response.get(JSON_ROOM_ARRAY_INDEX)
                        .getAsJsonArray());
                // This line is reached only when the size matched and all six parsers returned
                // without throwing. It is the single place the transaction is marked successful.
                dbCtx.setTransactionSuccessful();
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                | NumberFormatException ex) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(),
                        "error trying to get json array from json array of arrays",
                        ex);
            }
            // getAsJsonArray on a non-array entry throws IllegalStateException, and a bad seats
            // value reaches here as NumberFormatException from the room parser. All four types are
            // rewrapped so execute handles one type. InsertionException thrown by the parsers is
            // not in this list; it passes through after the finally block.
            throw new InsertionException(ex);

        } finally {
            // Runs after success, after a wrapped error and after an InsertionException from a
            // parser alike.
            dbCtx.endTransaction();
        }
    }

    /**
     * Inserts all buildings into the local database
     * @param response the json response with all the buildings
     * @throws InsertionException if inserting fails
     */
    private void insertBuildingsIntoDatabase(DbCtx dbCtx, JsonArray response)
            throws InsertionException {

        // Buildings are collected first and written in one insertAllBuildings call after the loop,
        // so a bad element throws before anything from this array is written.
        List<Building> listOfBuildings = new ArrayList<>();

        for (int i = 0; i < response.size(); i++) {

            try {
                // getAsJsonObject throws IllegalStateException for an element that is not an
                // object. That exception is not caught by this loop's handler but by the one in
                // insertToDatabase.
                JsonObject obj = response.get(i).getAsJsonObject();

                // These are the defaults when a key is absent or JSON null: id 0 and empty
                // strings. Example: {"id":7,"name":null} becomes Building(7, "", "", "").
                long id = 0;
                String name = "";
                String crPrefix = "";
                String description = "";

                if (jsonValueExists(obj, "id")) {
                    id = obj.get("id").getAsLong();
                }

                if (jsonValueExists(obj, "name")) {
                    name = obj.get("name").getAsString();
                }

                if (jsonValueExists(obj, "crPrefix")) {
                    crPrefix = obj.get("crPrefix").getAsString();
                }

                if (jsonValueExists(obj, "description")) {
                    description = obj.get("description").getAsString();
                }

                Building building = new Building(id, name, crPrefix, description);
                listOfBuildings.add(building);
            } catch (JsonParseException ex) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(),
                            "insertBuildingsIntoDatabase: error trying to get json " +
                                    "object from json array",
                            ex);
                }
                throw new InsertionException(ex);
            }
        }
        //insert into database
        BuildingModel bd = BuildingModel.getInstance(mContext);
        bd.insertAllBuildings(dbCtx, listOfBuildings);
    }

    /**
     * Inserts all floors into the local database
     * @param response the json response with all the floors
     * @throws InsertionException if inserting fails
     */
    private void insertFloorsIntoDatabase(DbCtx dbCtx, JsonArray response)
            throws InsertionException {

        List<Floor> listOfFloors = new ArrayList<>();

        for (int i = 0; i < response.size(); i++) {

            try {
                JsonObject obj = response.get(i).getAsJsonObject();

                // The nested building fields start at id 0 and empty strings. A floor without a
                // "building" object still gets a Building(0, "", "", ""), unlike the room parser,
                // which leaves floor and building null when they are absent.
                long id = 0;
                long building_id = 0;
                String building_name = "";
                String building_crPrefix = "";
                String building_description = "";
                String name = "";
                String crPrefix = "";
                String description = "";

                if (jsonValueExists(obj, "id")) {
                    id = obj.get("id").getAsLong();
                }

                // The nested object is fetched again with getAsJsonObject for each field; if
                // "building" is present but not an object, the first call throws
                // IllegalStateException. Example: {"id":2,"building":{"id":3,"name":"B"}} yields
                // Floor 2 holding Building(3, "B", "", "").
                if (jsonValueExists(obj, "building")) {

                    if (jsonValueExists(obj.get("building").getAsJsonObject(), "id")) {
                        // A nested id given as a non-numeric string such as "x" makes getAsLong
                        // throw NumberFormatException, which insertToDatabase wraps.
                        building_id = obj.get("building").getAsJsonObject().get("id").getAsLong();
                    }

                    if (jsonValueExists(obj.get("building").getAsJsonObject(), "name")) {
                        building_name =
                                obj.get("building").getAsJsonObject().get("name").getAsString();
                    }

                    if (jsonValueExists(obj.get("building").getAsJsonObject(), "crPrefix")) {
                        building_crPrefix =
                                obj.get("building").getAsJsonObject().get("crPrefix").getAsString();
                    }

                    if (jsonValueExists(obj.get("building").getAsJsonObject(), "description")) {
                        building_description =
                                obj.get("building").getAsJsonObject().get("description")
                                        .getAsString();
                    }
                }

                if (jsonValueExists(obj, "name")) {
                    name = obj.get("name").getAsString();
                }

                if (jsonValueExists(obj, "crPrefix")) {
                    crPrefix = obj.get("crPrefix").getAsString();
                }

                if (jsonValueExists(obj, "description")) {
                    description = obj.get("description").getAsString();
                }

                Building building =
                        new Building(building_id, building_name, building_crPrefix,
                                building_description);

                // The floor embeds a new Building built from its own nested JSON, not a row
                // written by insertBuildingsIntoDatabase.
                Floor floor = new Floor(id, building, name, crPrefix, description);
                listOfFloors.add(floor);

            } catch (JsonParseException ex) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(), "insertFloorsToDatabase: error trying to get json " +
                            "object from json array", ex);
                }
                throw new InsertionException(ex);
            }
        }
        //insert into database
        FloorModel fm = FloorModel.getInstance(mContext);
        fm.insertAllFloors(dbCtx, listOfFloors);
    }

    /**
     * Inserts all equipments into the local database
     * @param response the json response with all the equipments
     * @throws InsertionException if inserting fails
     */
    private void insertEquipmentIntoDatabase(DbCtx dbCtx, JsonArray response)
            throws InsertionException {

        List<Equipment> listOfEquipments = new ArrayList<>();

        for (int i = 0; i < response.size(); i++) {

            try {
                JsonObject obj = response.get(i).getAsJsonObject();

                // Missing or null keys leave id 0 and empty strings, as in the building parser.
                long id = 0;
                String typeOfEquipment = "";
                String equipmentDescription = "";

                if (jsonValueExists(obj, "id")) {
                    id = obj.get("id").getAsLong();
                }

                if (jsonValueExists(obj, "typeOfEquipment")) {
                    typeOfEquipment = obj.get("typeOfEquipment").getAsString();
                }

                if (jsonValueExists(obj, "equipmentDescription")) {
                    equipmentDescription = obj.get("equipmentDescription").getAsString();
                }

                Equipment equipment = new Equipment(id, typeOfEquipment, equipmentDescription);
                listOfEquipments.add(equipment);

            } catch (JsonParseException ex) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(),
                            "insertEquipmentsToDatabase: error trying to get json " +
                                    "object from json array",
                            ex);
                }
                throw new InsertionException(ex);
            }

        }

        //insert into the database
        EquipmentModel em = EquipmentModel.getInstance(mContext);
        em.insertAllEquipments(dbCtx, listOfEquipments);
    }

    /**
     * Inserts all beacons into the local database
     * @param response the json response with all the beacons
     * @throws InsertionException if inserting fails
     */
    public void insertBeaconsIntoDatabase(DbCtx dbCtx, JsonArray response)
            throws InsertionException {

        // Unlike the three parsers above this one is public, but it still passes mContext to
        // BeaconModel.getInstance.
        List<Beacon> listOfBeacons = new ArrayList<>();

        for (int i = 0; i < response.size(); i++) {

            try {
                JsonObject obj = response.get(i).getAsJsonObject();

                long id = 0;
                // rssi is not read from the JSON, so every beacon built here carries 0.
                int rssi = 0;
                String macId = "";
                String uuid = "";
                int uuidMajor = 0;
                int uuidMinor = 0;

                if (jsonValueExists(obj, "id")) {
                    id = obj.get("id").getAsLong();
                }

                // Beacon keys use underscores (mac_id, uuid_major, uuid_minor), unlike the
                // camelCase keys of the other arrays. The room parser reads the same names from
                // its nested beacon object.
                if (jsonValueExists(obj, "mac_id")) {
                    macId = obj.get("mac_id").getAsString();
                }

                if (jsonValueExists(obj, "uuid")) {
                    uuid = obj.get("uuid").getAsString();
                }

                if (jsonValueExists(obj, "uuid_major")) {
                    // getAsInt on a value such as "abc" throws NumberFormatException. That escapes
                    // this loop's JsonParseException handler and is wrapped by insertToDatabase.
                    uuidMajor = obj.get("uuid_major").getAsInt();
                }

                if (jsonValueExists(obj, "uuid_minor")) {
                    uuidMinor = obj.get("uuid_minor").getAsInt();
                }

                Beacon beacon = new Beacon(id, rssi, macId, uuid, uuidMajor, uuidMinor);
                listOfBeacons.add(beacon);

            } catch (JsonParseException ex) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(),
                            "insertBeaconsToDatabase: error trying to get json " +
                                    "object from json array",
                            ex);
                }
                throw new InsertionException(ex);
            }
        }
        //insert into the database
        BeaconModel bd = BeaconModel.getInstance(mContext);
        bd.insertAllBeacons(dbCtx, listOfBeacons);
    }

    /**
     * Inserts all setups into the local database
     * @param response the json response with all the room setups types
     * @throws InsertionException if inserting fails
     */
    public void insertSetupIntoDatabase(DbCtx dbCtx, JsonArray response)
            throws InsertionException {

        List<RoomSetUp> listOfSetups = new ArrayList<>();

        for (int i = 0; i < response.size(); i++) {

            try {
                JsonObject obj = response.get(i).getAsJsonObject();

                // Missing keys give id 0 and an empty description.
                long id = 0;
                String description = "";

                if (jsonValueExists(obj, "id")) {
                    id = obj.get("id").getAsLong();
                }

                if (jsonValueExists(obj, "description")) {
                    description = obj.get("description").getAsString();
                }

                RoomSetUp roomSetup = new RoomSetUp(id, description);
                listOfSetups.add(roomSetup);

            } catch (JsonParseException ex) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(),
                            "insertSetupsToDatabase: error trying to get json " +
                                    "object from json array",
                            ex);
                }
                throw new InsertionException(ex);
            }
        }
        //insert into the database
        RoomSetUpModel rsu = RoomSetUpModel.getInstance(mContext);
        rsu.insertAllRoomSetUp(dbCtx, listOfSetups);
    }

    /**
     * Inserts all rooms into the local database
     * @param response the json response with all rooms
     * @throws InsertionException if inserting fails
     */
    public void insertRoomsIntoDatabase(DbCtx dbCtx, JsonArray response)
            throws InsertionException {

        // Rooms are collected and written in one call at the end, but each room's equipment links
        // are written as soon as that room is parsed. If a later room fails, links for earlier
        // rooms are already in the transaction.
        List<Room> listOfRooms = new ArrayList<>();

        for (int i = 0; i < response.size(); i++) {

            try {
                JsonObject obj = response.get(i).getAsJsonObject();

                long id = 0;
                String name = "";
                String outlookName = "";
                String email = "";
                // seats stays a string until Integer.parseInt at the end; the default "0" gives 0
                // seats.
                String seats = "0";

                // -1 marks a nested object as absent. If floorId is still -1 after parsing, the
                // room gets no floor, even when other floor fields were read. Example:
                // "floor":{"name":"F1"} with no id gives a null floor. The same holds for
                // building, beacon and setup.
                long floorId = -1;
                String floorName = "";
                String floorCrPrefix = "";
                String floorDescription = "";

                long buildingId = -1;
                String buildingName = "";
                String buildingCrPrefix = "";
                String buildingDescription = "";

                long beaconId = -1;
                int rssi = 0;
                String macId = "";
                String uuid = "";
                int uuidMajor = 0;
                int uuidMinor = 0;

                long setupId = -1;
                String setupDescription = "";

                // The id is read before the equipment list because the room-equipment links are
                // written with it. Reading it later would write the links with id 0.
                if (jsonValueExists(obj, "id")) {
                    id = obj.get("id").getAsLong();
                }

                List<Equipment> listOfEquipments = new ArrayList<>();
                if (jsonValueExists(obj, "listOfEquipments")) {
                    // Each nested element is converted by Equipment.fromJsonObject. A non-array
                    // value or a non-object element throws IllegalStateException, which
                    // insertToDatabase catches.
                    JsonArray equipments = obj.get("listOfEquipments").getAsJsonArray();

                    for (int j = 0; j < equipments.size(); j++) {
                        listOfEquipments.add(Equipment.fromJsonObject(equipments.get(j)
                                .getAsJsonObject()));
                    }
                }

                // Only rooms with at least one equipment entry touch RoomEquipmentModel; an empty
                // or missing list writes nothing.
                if (listOfEquipments.size() > 0) {
                    RoomEquipmentModel bdRoomEquip = RoomEquipmentModel.getInstance(mContext);
                    bdRoomEquip.insertAllEquipmentsFromRoom(dbCtx, id, listOfEquipments);
                }

                if (jsonValueExists(obj, "name")) {
                    name = obj.get("name").getAsString();
                }

                if (jsonValueExists(obj, "outlookName")) {
                    outlookName = obj.get("outlookName").getAsString();
                }

                if (jsonValueExists(obj, "email")) {
                    email = obj.get("email").getAsString();
                }

                if (jsonValueExists(obj, "seats")) {
                    // getAsString also accepts a JSON number, so 12 and "12" both become "12". A
                    // value such as 12.5 becomes "12.5" and later fails Integer.parseInt.
                    seats = obj.get("seats").getAsString();
                }

                // The building inside the floor is looked at only when the floor key itself is
                // present and non-null. Each nested field fetches the floor object again.
                if (jsonValueExists(obj, "floor")) {

                    if (jsonValueExists(obj.get("floor").getAsJsonObject(), "id")) {
                        floorId = obj.get("floor").getAsJsonObject().get("id").getAsLong();
                    }

                    if (jsonValueExists(obj.get("floor").getAsJsonObject(), "name")) {
                        floorName = obj.get("floor").getAsJsonObject().get("name").getAsString();
                    }

                    if (jsonValueExists(obj.get("floor").getAsJsonObject(), "crPrefix")) {
                        floorCrPrefix =
                                obj.get("floor").getAsJsonObject().get("crPrefix").getAsString();
                    }

                    if (jsonValueExists(obj.get("floor").getAsJsonObject(), "description")) {
                        floorDescription =
                                obj.get("floor").getAsJsonObject().get("description").getAsString();
                    }

                    if (jsonValueExists(obj.get("floor").getAsJsonObject(), "building")) {

                        if (jsonValueExists(obj.get("floor").getAsJsonObject().get("building")
                                .getAsJsonObject(), "id")) {
                            buildingId =
                                    obj.get("floor").getAsJsonObject().get("building")
                                            .getAsJsonObject()
                                            .get("id").getAsLong();
                        }

                        if (jsonValueExists(obj.get("floor").getAsJsonObject().get("building")
                                .getAsJsonObject(), "name")) {
                            buildingName =
                                    obj.get("floor").getAsJsonObject().get("building")
                                            .getAsJsonObject()
                                            .get("name").getAsString();
                        }

                        if (jsonValueExists(obj.get("floor").getAsJsonObject().get("building")
                                .getAsJsonObject(), "crPrefix")) {
                            buildingCrPrefix =
                                    obj.get("floor").getAsJsonObject().get("building")
                                            .getAsJsonObject()
                                            .get("crPrefix").getAsString();
                        }

                        if (jsonValueExists(obj.get("floor").getAsJsonObject().get("building")
                                .getAsJsonObject(), "description")) {
                            buildingDescription =
                                    obj.get("floor").getAsJsonObject().get("building")
                                            .getAsJsonObject()
                                            .get("description").getAsString();
                        }
                    }
                }

                // The beacon fields mirror insertBeaconsIntoDatabase, with rssi again left at 0.
                if (jsonValueExists(obj, "beacon")) {

                    if (jsonValueExists(obj.get("beacon").getAsJsonObject(), "id")) {
                        beaconId = obj.get("beacon").getAsJsonObject().get("id").getAsLong();
                    }

                    if (jsonValueExists(obj.get("beacon").getAsJsonObject(), "mac_id")) {
                        macId = obj.get("beacon").getAsJsonObject().get("mac_id").getAsString();
                    }

                    if (jsonValueExists(obj.get("beacon").getAsJsonObject(), "uuid")) {
                        uuid = obj.get("beacon").getAsJsonObject().get("uuid").getAsString();
                    }

                    if (jsonValueExists(obj.get("beacon").getAsJsonObject(), "uuid_major")) {
                        uuidMajor = obj.get("beacon").getAsJsonObject().get("uuid_major").getAsInt();
                    }

                    if (jsonValueExists(obj.get("beacon").getAsJsonObject(), "uuid_minor")) {
                        uuidMinor = obj.get("beacon").getAsJsonObject().get("uuid_minor").getAsInt();
                    }

                }

                if (jsonValueExists(obj, "setup")) {

                    if (jsonValueExists(obj.get("setup").getAsJsonObject(), "id")) {
                        setupId = obj.get("setup").getAsJsonObject().get("id").getAsLong();
                    }

                    if (jsonValueExists(obj.get("setup").getAsJsonObject(), "description")) {
                        setupDescription =
                                obj.get("setup").getAsJsonObject().get("description").getAsString();
                    }
                }

                Building building = null;
                // Objects are built from the inside out: a building only when its id was found,
                // then a floor holding that building, which may be null. Example: floor {"id":4}
                // with no building gives Floor(4, null, "", "", "").
                if (buildingId != -1) {
                    building = new Building(buildingId, buildingName, buildingCrPrefix,
                            buildingDescription);
                }

                Floor floor = null;
                if (floorId != -1) {
                    floor = new Floor(floorId, building, floorName, floorCrPrefix,
                            floorDescription);
                }

                Beacon beacon = null;
                if (beaconId != -1) {
                    beacon = new Beacon(beaconId, rssi, macId, uuid, uuidMajor, uuidMinor);
                }

                RoomSetUp roomSetup = null;
                // A setup object without an id is dropped here even if its description was read.
                if (setupId != -1) {
                    roomSetup = new RoomSetUp(setupId, setupDescription);
                }

                // Integer.parseInt throws NumberFormatException for a non-integer seats value.
                // That is not a JsonParseException, so it skips the handler below, and
                // insertToDatabase wraps it, failing the whole refresh.
                Room room = new Room(id, Integer.parseInt(seats), name, outlookName, email,
                        beacon, floor, roomSetup);
                listOfRooms.add(room);
            } catch (JsonParseException ex) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(),
                            "insertRoomsToDatabase: error trying to get json " +
                                    "object from json array",
                            ex);
                }
                throw new InsertionException(ex);
            }
        }
        //insert into database
        RoomModel rm = RoomModel.getInstance(mContext);
        rm.insertAllRooms(dbCtx, listOfRooms);
    }

    /**
     * Verify if the json object contains some value
     * @param obj a json object
     * @param value the value to look for on the json object
     * @return true if the json object contains the specified value, false otherwise
     */
    public boolean jsonValueExists(JsonObject obj, String value) {

        // has() is true for an explicit null, so the isJsonNull check is what sends {"name":null}
        // to the caller's default. Without it, getAsString would be called on JsonNull and throw
        // UnsupportedOperationException.
        return obj.has(value) && !obj.get(value).isJsonNull();

    }

    /**
     * Deletes all the content from all tables of the database
     */
    public void dropTablesContent(DbCtx dbCtx) {

        //drop non bookable rooms tables content
        NonBookableRoomModel mNonBookableRoomModel = NonBookableRoomModel.getInstance(mContext);
        // The tables that hold rooms are cleared first: non-bookable, bookable, free and plain
        // rooms. The supporting tables follow, ending with floors and buildings, the first ones
        // refilled by insertToDatabase.
        mNonBookableRoomModel.dropNonBookableRoomContent(dbCtx);

        //drop bookable rooms tables content
        BookableRoomModel mBookableRoomModel = BookableRoomModel.getInstance(mContext);
        mBookableRoomModel.dropBookableRoomContent(dbCtx);

        //drop free rooms tables content
        FreeRoomModel mFreeRoomModel = FreeRoomModel.getInstance(mContext);
        mFreeRoomModel.dropFreeRoomContent(dbCtx);

        //drop rooms tables content
        RoomModel mRoomModel = RoomModel.getInstance(mContext);
        mRoomModel.dropRoomContent(dbCtx);

        //drop room setup table content
        RoomSetUpModel mRoomSetupModel = RoomSetUpModel.getInstance(mContext);
        mRoomSetupModel.dropRoomSetUpContent(dbCtx);

        //drop equipments table content
        EquipmentModel mEquipmentModel = EquipmentModel.getInstance(mContext);
        mEquipmentModel.dropEquipmentContent(dbCtx);

        //drop beacons table content
        BeaconModel mBeaconModel = BeaconModel.getInstance(mContext);
        mBeaconModel.dropBeaconContent(dbCtx);

        //drop floor table content
        FloorModel mFloorModel = FloorModel.getInstance(mContext);
        mFloorModel.dropFloorContent(dbCtx);

        //drop building table content
        BuildingModel mBuildingModel = BuildingModel.getInstance(mContext);
        mBuildingModel.dropBuildingContent(dbCtx);
    }

    /**
     * Wraps the parse error. It is private and always caught in execute, so it never leaves this
     * class.
     */
    private static class InsertionException extends Exception {
        /**
         * Keeps the caught exception as its cause, so logE in execute prints the underlying Gson
         * or number error.
         */
        public InsertionException(Throwable cause) {
            super(cause);
        }
    }

}
