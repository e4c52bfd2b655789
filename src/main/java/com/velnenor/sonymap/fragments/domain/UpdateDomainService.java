/*
 * Runs domain-data jobs (update, clear and prune) one Intent at a time on the IntentService worker
 * thread. The static entry points only build an Intent and start the service. An update with a
 * listener first files that listener in a shared static map under a fresh sequence number, which
 * onHandleIntent later removes to build a Progress. An update fetches the domain list for the
 * channel and, for each domain, writes a beacon file, downloads floorplans, stores the entity
 * tree, builds the aux index and then records the domain id and version in shared preferences.
 * Those two preference keys ("DomainId", "DomainVersionId") are the shared state that update,
 * clear and prune all read or change.
 */
package com.velnenor.sonymap.fragments.domain;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.Credentials;
import com.velnenor.sonymap.cloud.DomainService;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.DomainDataStore;
import com.velnenor.sonymap.domain.DomainFiles;
import com.velnenor.sonymap.domain.entity.AuxDomainEntity;
import com.velnenor.sonymap.domain.entity.AuxFloorEntity;
import com.velnenor.sonymap.domain.entity.BuildingEntity;
import com.velnenor.sonymap.domain.entity.DomainEntity;
import com.velnenor.sonymap.domain.entity.FloorEntity;
import com.velnenor.sonymap.domain.entity.RoomEntity;
import com.velnenor.sonymap.domain.graphql.BeaconNode;
import com.velnenor.sonymap.domain.graphql.BuildingNode;
import com.velnenor.sonymap.domain.graphql.DomainNode;
import com.velnenor.sonymap.domain.graphql.FloorNode;
import com.velnenor.sonymap.domain.graphql.ResponseNode;
import com.velnenor.sonymap.domain.graphql.RoomNode;
import com.velnenor.sonymap.domain.index.AuxParser;
import com.velnenor.sonymap.utils.DevDomainHelper;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import io.requery.PersistenceException;
import io.requery.query.Scalar;
import io.requery.sql.EntityDataStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

public class UpdateDomainService extends IntentService {

    private static Class<?> TAG = UpdateDomainService.class;

    /**
     * Marks an update that has no listener, so getProgress skips the map lookup. nextSequence
     * starts at 1 and counts up, so it does not produce -1 in normal use.
     */
    private static final long NO_SEQUENCE = -1L;

    private static final String ACTION_UPDATE = "UPDATE";
    private static final String ACTION_CLEAR = "CLEAR";
    private static final String ACTION_PRUNE = "PRUNE";

    private static final String EXTRA_SEQUENCE = "extra-sequence";

    /**
     * Number of leading positions in doPrune's newest-first list that survive even when they are
     * not the current version. The current version still takes up a position: with IDs 5,4,3 and
     * ID 5 current, IDs 5 and 4 are kept and 3 is pruned.
     */
    private static final int PRUNE_KEEP = 2;

    /**
     * Both fields are touched from the caller's thread and from the worker thread. The counter is
     * atomic, and the map is only accessed while synchronized on itself.
     */
    private static final AtomicLong sSequence = new AtomicLong();
    private static final Map<Long, ListenerData> sListeners = new HashMap<Long, ListenerData>();

    /**
     * Carries one domain through the steps of doDomain. entity is filled by storeDomainIfNeeded,
     * either loaded from an existing row or newly created, and hasAuxIndex and buildAuxDomain
     * depend on it being set first.
     */
    private static class DomainContext {
        DomainNode node;
        DomainEntity entity;
        Progress progress;
    }

    /**
     * The name given to IntentService labels its worker thread. Android needs this public
     * no-argument constructor to create the service.
     */
    public UpdateDomainService() {
        super(UpdateDomainService.class.getSimpleName());
    }

    /**
     * Updates the domain to the latest version.
     *
     * @param context an Android Context.
     */
    public static void update(Context context) {
        updateInternal(context, NO_SEQUENCE);
    }

    /**
     * Updates the domain to the latest version. The listener is only notified if this exact update
     * is done, it does not listen to other updates.
     *
     * @param context an Android Context.
     * @param listener to be notified when the update is done
     */
    public static void update(Context context, OnUpdateDomainListener listener) {
        // The listener is registered before startService, so the worker finds it when it handles
        // the Intent. The no-argument Handler binds to the calling thread's Looper, so this must
        // be called from a thread that has one.
        long sequence = nextSequence();
        ListenerData listenerData = new ListenerData(listener, new Handler());
        addListener(sequence, listenerData);

        updateInternal(context, sequence);
    }

    private static void updateInternal(Context context, long sequence) {
        Intent intent = new Intent(context, UpdateDomainService.class);
        intent.setAction(ACTION_UPDATE);
        intent.putExtra(EXTRA_SEQUENCE, sequence);
        context.startService(intent);
    }

    private static void addListener(long sequence, ListenerData listenerData) {
        synchronized (sListeners) {
            sListeners.put(sequence, listenerData);
        }
    }

    private static ListenerData removeListener(long sequence) {
        synchronized (sListeners) {
            return sListeners.remove(sequence);
        }
    }

    private static long nextSequence() {
        return sSequence.incrementAndGet();
    }

    /**
     * Removing the entry means each listener is used by at most one update. An unknown sequence or
     * NO_SEQUENCE gives a Progress built with null.
     */
    private static Progress getProgress(long sequence) {
        ListenerData listenerData = sequence == NO_SEQUENCE ? null : removeListener(sequence);
        return new Progress(listenerData);
    }

    /**
     * Clears all data.
     *
     * @param context an Android Context.
     */
    public static void clear(Context context) {
        Intent intent = new Intent(context, UpdateDomainService.class);
        intent.setAction(ACTION_CLEAR);
        context.startService(intent);
    }

    /**
     * Prunes out old data, keeping the current domain version and the most recent versions.
     *
     * @param context an Android Context.
     */
    public static void prune(Context context) {
        Intent intent = new Intent(context, UpdateDomainService.class);
        intent.setAction(ACTION_PRUNE);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An action other than the three known ones runs nothing, but the timer is still created
        // and completed.
        String action = intent.getAction();

        Debug.Timer timer = new Debug.Timer(TAG, "action=" + action);

        if (ACTION_UPDATE.equals(action)) {
            long sequence = intent.getLongExtra(EXTRA_SEQUENCE, NO_SEQUENCE);
            Progress progress = getProgress(sequence);
            doUpdate(progress);
        }
        else if (ACTION_CLEAR.equals(action)) {
            doClear();
        }
        else if (ACTION_PRUNE.equals(action)) {
            doPrune();
        }

        timer.complete();
    }

    private void doClear() {
        ApplicationContext context = new ApplicationContext(this);

        // The Result of setNoDomain is ignored here: the files and rows are cleared even when no
        // domain was recorded.
        setNoDomain();
        DomainCacheHandler.refresh(context);

        DomainFiles.clear(context);

        EntityDataStore<Object> dataStore = DomainDataStore.getInstance(this);
        // Deletes every DomainEntity row. The count is used only for the debug log.
        Scalar<Integer> delete = dataStore.delete(DomainEntity.class).get();
        int count = delete.value();
        if (Debug.DEBUGMODE) {
            Debug.D.logD(TAG, "clear: count=" + count);
        }
    }

    private void doPrune() {
        ApplicationContext context = new ApplicationContext(this);

        SharedPreferences sharedPreferences = SharedPrefsUtils.getPrefs(this);
        String currentDomainId = sharedPreferences.getString("DomainId", null);
        String currentDomainVersionId = sharedPreferences.getString("DomainVersionId", null);

        EntityDataStore<Object> dataStore = DomainDataStore.getInstance(this);

        // Ordering by ID descending puts the newest rows first, so the index i below ranks rows by
        // age.
        io.requery.query.Result<DomainEntity> result = dataStore.select(DomainEntity.class)
                .orderBy(DomainEntity.ID.desc()).get();

        List<DomainEntity> entities = result.toList();

        if (Debug.DEBUGMODE) {
            Debug.D.logD(TAG, "prune: candidates=" + entities.size());
        }

        for (int i = 0; i < entities.size(); i++) {
            DomainEntity entity = entities.get(i);
            // The row named by the preferences is always kept, whatever its position.
            if (entity.getDomainId().equals(currentDomainId)
                    && entity.getVersion().equals(currentDomainVersionId)) {

                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TAG, "prune: kept current domain version");
                }
            }
            else {
                if (i < PRUNE_KEEP) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(TAG, "prune: kept " + entity);
                    }
                }
                else {
                    // The files for this id and version are removed before the row itself is
                    // deleted.
                    DomainFiles.delete(context, entity.getDomainId(), entity.getVersion());

                    Scalar<Integer> delete = dataStore.delete(DomainEntity.class)
                            .where(DomainEntity.ID.eq(entity.getId()))
                            .get();
                    int count = delete.value();
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(TAG, "prune: pruned " + entity + ", count=" + count);
                    }
                }
            }
        }
    }

    /**
     * Returns the stored version only when the node's id is the stored domain id, and null
     * otherwise. For example, with stored "A"/"v2", node "A" gives "v2" and node "B" gives null.
     */
    private String getDomainVersionId(DomainNode node) {
        SharedPreferences sharedPreferences = SharedPrefsUtils.getPrefs(this);
        String currentDomainId = sharedPreferences.getString("DomainId", null);
        String currentDomainVersionId = sharedPreferences.getString("DomainVersionId", null);

        String nodeVersionId = TextUtils.equals(node.id, currentDomainId)
                ? currentDomainVersionId
                : null;

        return nodeVersionId;
    }

    private boolean isCurrentDomainVersion(DomainNode node) {
        // True when the preferences name this node's id and versionId. TextUtils.equals treats two
        // nulls as equal.
        return TextUtils.equals(getDomainVersionId(node), node.versionId);
    }

    private boolean hasDomainDataVersion(DomainNode node, EntityDataStore<Object> dataStore) {
        // Counts rows matching both id and version. The DomainContext overload below answers the
        // same question but also loads the row.
        Scalar<Integer> count = dataStore.count(DomainEntity.class)
                .where(DomainEntity.DOMAIN_ID.eq(node.id)
                        .and(DomainEntity.VERSION.eq(node.versionId)))
                .get();
        return count.value() > 0;
    }

    private void setDomainVersion(DomainNode node) {
        // commit writes synchronously. This runs only from doDomain after every step has
        // succeeded, so the keys name a version whose files and rows were written.
        SharedPrefsUtils.getPrefs(this).edit()
                .putString("DomainId", node.id)
                .putString("DomainVersionId", node.versionId)
                .commit();
    }

    private boolean hasAnyDomainVersion() {
        SharedPreferences sharedPreferences = SharedPrefsUtils.getPrefs(this);
        String currentDomainId = sharedPreferences.getString("DomainId", null);
        String currentDomainVersionId = sharedPreferences.getString("DomainVersionId", null);

        // Both keys must be present. clear and setNoDomain remove them together.
        return currentDomainId != null && currentDomainVersionId != null;
    }

    private void doUpdate(Progress progress) {
        ApplicationContext context = new ApplicationContext(this);

        DomainService service = DomainService.getInstance(context);

        String channel = DevDomainHelper.getChannel(this);

        // Starts as UNCHANGED and is folded with each domain's result through Result.combine.
        Result result = Result.UNCHANGED;
        // Without an access token nothing is fetched. setNoDomain drops the recorded domain, which
        // gives UPDATED if one existed and UNCHANGED otherwise.
        if (hasAccessToken(context)) {
            ResponseNode response = service.getDomains(channel);
            if (ResponseNode.isSuccessful(response)) {
                // Each domain in the response is processed in turn. A domain that fails does not
                // stop the ones after it.
                for (DomainNode node : response.data.me.domains) {
                    Result nodeResult = doDomain(progress, service, node);
                    result = Result.combine(result, nodeResult);
                }
                progress.onLast();
            }
            else {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TAG, "Failed to download domain for channel=" + channel);
                }

                // A null response is treated as a network failure. If a version is already
                // recorded, the update reports UNCHANGED and the old data stays in use. With no
                // recorded version, or with a non-null unsuccessful response, it reports ERROR.
                boolean isNetworkError = response == null;
                if (isNetworkError && hasAnyDomainVersion()) {
                    result = Result.UNCHANGED;
                }
                else {
                    result = Result.ERROR;
                }
            }
        }
        else {
            // Has no access token, clear domain
            result = setNoDomain();
        }

        // Only UPDATED refreshes DomainCacheHandler, and it does so before the listener hears
        // onComplete(true). Any other value throws.
        switch (result) {
            case UNCHANGED: {
                progress.onComplete(false);
                break;
            }

            case UPDATED: {
                DomainCacheHandler.refresh(context);
                progress.onComplete(true);
                break;
            }

            case ERROR: {
                progress.onError();
                break;
            }

            default: {
                throw new IllegalStateException("unknown result=" + result);
            }
        }
    }

    private boolean hasAccessToken(ApplicationContext context) {
        // The update path depends on this check to choose between fetching domains and clearing
        // the recorded one.
        Credentials cred = Credentials.getCredentials(context);
        return cred.hasAccessToken();
    }

    private Result setNoDomain() {
        SharedPreferences sharedPreferences = SharedPrefsUtils.getPrefs(this);
        String currentDomainId = sharedPreferences.getString("DomainId", null);
        String currentDomainVersionId = sharedPreferences.getString("DomainVersionId", null);

        Result result;
        // Reports UPDATED when either key was present, and removes both in one commit.
        if (currentDomainId == null && currentDomainVersionId == null) {
            result = Result.UNCHANGED;
        }
        else {
            sharedPreferences.edit()
                    .remove("DomainId")
                    .remove("DomainVersionId")
                    .commit();

            result = Result.UPDATED;
        }

        return result;
    }

    private Result doDomain(Progress progress, DomainService service, DomainNode node) {
        EntityDataStore<Object> dataStore = DomainDataStore.getInstance(this);

        Result result;
        // A domain is skipped only when the preferences already name this version and its rows
        // exist. If the rows are missing, the whole chain runs again.
        if (isCurrentDomainVersion(node) && hasDomainDataVersion(node, dataStore)) {
            result = Result.UNCHANGED;
            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "Already has domain=" + node);
            }
            progress.onLast();
        }
        else {
            DomainContext domainContext = new DomainContext();
            domainContext.node = node;
            domainContext.progress = progress;

            progress.onDownload();

            int count = countFloors(node);
            // Each floor advances progress twice, once after its floorplan downloads and once
            // after its aux parse. Buildings with 3 and 4 floors give 7 floors and 14 steps.
            int unit = count * 2;
            progress.setFloorSteps(unit);

            // The steps run in order and the first failure skips the rest. The aux index needs the
            // floorplan files and node.entity from the earlier steps. Preferences change only when
            // all of them succeed, so a failed update leaves the previous version current.
            if (!writeBeaconFile(node)) {
                result = Result.ERROR;
            }
            else if (!downloadFloorplans(domainContext, service)) {
                result = Result.ERROR;
            }

            else if (!storeDomainIfNeeded(domainContext, dataStore)) {
                result = Result.ERROR;
            }

            else if (!buildAuxIndexIfNeeded(domainContext, dataStore)) {
                result = Result.ERROR;
            }

            else {
                // Success, updated to new domain

                setDomainVersion(node);
                result = Result.UPDATED;
            }
        }

        progress.onLast();

        return result;
    }

    private boolean downloadFloorplans(DomainContext domainContext, DomainService service) {
        // Files are keyed by domain id, version and floor id. The loop stops at the first failed
        // download, and files already written for earlier floors are left in place.
        for (BuildingNode building : domainContext.node.buildings) {
            for (FloorNode floor : building.floors) {

                File file = DomainFiles.getFloorplanFile(this, domainContext.node.id,
                        domainContext.node.versionId, floor.id);

                if (!service.downloadFloorPlan(floor.floorplanUrl, file)) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(TAG, "Failed to download floorplan floorNode=" + floor);
                    }
                    return false;
                }

                domainContext.progress.onFloorStep();
            }
        }

        return true;
    }

    /**
     * Sums the floors of all buildings, for example 3 + 4 = 7.
     */
    private int countFloors(DomainNode node) {
        int count = 0;

        for (BuildingNode building : node.buildings) {
            count += building.floors.size();
        }

        return count;
    }

    private boolean buildAuxIndexIfNeeded(final DomainContext node,
            final EntityDataStore<Object> dataStore) {
        boolean success;

        // Skips work when an AuxDomainEntity already references node.entity, such as when a
        // previous run stored the aux index but failed before recording the version.
        if (hasAuxIndex(node, dataStore)) {
            success = true;
            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "Already has auxIndex");
            }
        }
        else {
            final AuxDomainEntity auxDomainEntity = buildAuxDomain(node);
            if (auxDomainEntity != null) {
                try {
                    // The insert runs in a transaction. A PersistenceException turns into false
                    // rather than escaping onHandleIntent.
                    dataStore.runInTransaction(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            dataStore.insert(auxDomainEntity);
                            return null;
                        }
                    });
                    success = true;
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(TAG, "Added auxDomainEntity=" + node.node);
                    }
                }
                catch (PersistenceException e) {
                    success = false;
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(TAG, "Failed to add auxDomainEntity=" + node.node, e);
                    }
                }
            }
            else {
                success = false;
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TAG, "Failed to parse auxDomainEntity=" + node.node);
                }
            }
        }

        return success;
    }

    private boolean hasAuxIndex(DomainContext node, EntityDataStore<Object> dataStore) {
        // Filters on node.entity, so this must run after storeDomainIfNeeded has set it.
        Scalar<Integer> count = dataStore.count(AuxDomainEntity.class)
                .where(AuxDomainEntity.DOMAIN.eq(node.entity))
                .get();
        return count.value() > 0;
    }

    /**
     * Parses each floor's downloaded floorplan into an AuxFloorEntity. Once a parse fails, the
     * later floors are neither parsed nor counted as progress, and null is returned. With floors
     * A, B and C where B fails, A and B are parsed, C is skipped, and the result is null.
     */
    private AuxDomainEntity buildAuxDomain(DomainContext node) {
        AuxDomainEntity result = new AuxDomainEntity();
        result.setDomain(node.entity);

        boolean success = true;
        for (BuildingNode building : node.node.buildings) {
            for (FloorNode floor : building.floors) {
                if (success) {
                    AuxFloorEntity auxFloor = new AuxFloorEntity();
                    auxFloor.setFloorId(floor.id);

                    File file = DomainFiles.getFloorplanFile(this, node.node.id,
                            node.node.versionId, floor.id);

                    success = AuxParser.parseFloor(file, auxFloor);
                    node.progress.onFloorStep();

                    result.getAuxFloors().add(auxFloor);
                }
            }
        }

        if (!success) {
            result = null;
        }

        return result;
    }

    /**
     * Loads the existing row into node.entity when the version is already stored. Otherwise it
     * builds the full entity tree, assigns it to node.entity and inserts it in a transaction. A
     * PersistenceException gives false.
     */
    private boolean storeDomainIfNeeded(final DomainContext node,
            final EntityDataStore<Object> dataStore) {
        boolean result;

        if (hasDomainDataVersion(node, dataStore)) {
            result = true;
            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "Already has stored domain");
            }
        }
        else {
            try {
                final DomainEntity domain = createDomain(node.node);
                node.entity = domain;

                dataStore.runInTransaction(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        dataStore.insert(domain);
                        return null;
                    }
                });

                result = true;
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TAG, "Added domain=" + node.node);
                }
            }
            catch (PersistenceException e) {
                result = false;
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(TAG, "Failed to add domain=" + node.node, e);
                }
            }
        }

        return result;
    }

    private boolean hasDomainDataVersion(DomainContext node, EntityDataStore<Object> dataStore) {
        // Takes the first row with this id and version. The Result is closed in finally even when
        // firstOrNull throws.
        io.requery.query.Result<DomainEntity> result = dataStore.select(DomainEntity.class)
                .where(DomainEntity.VERSION.eq(node.node.versionId)
                        .and(DomainEntity.DOMAIN_ID.eq(node.node.id)))
                .get();
        try {
            // This side effect sets node.entity, or sets it to null when no row exists, which
            // storeDomainIfNeeded relies on.
            node.entity = result.firstOrNull();
            return node.entity != null;
        }
        finally {
            result.close();
        }
    }

    /**
     * Writes one CRLF-terminated line per beacon, UTF-8 encoded, to the per-version BLE data file.
     * With no beacons the file is created empty.
     */
    private boolean writeBeaconFile(DomainNode node) {
        File file = DomainFiles.getBleDataFile(this, node.id, node.versionId);

        boolean success;
        PrintWriter writer = null;
        try {
            // An IOException here comes from opening the file or choosing the charset. In that
            // case writer stays null and the finally block skips closing it.
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

            for (BeaconNode beacon : node.beacons) {
                // Doubles go through Double.toString and %s rather than %f, so they keep full
                // precision and always use a dot regardless of locale. A null proximityId is
                // written as an empty quoted field.
                writer.printf("ble=%s,\"\",,,%s,%s,,,%s,%s,\"%s\",\"%s\",\"%s\",%d,%d," +
                                "%s,%d,\r\n",
                        beacon.macAddress,
                        Double.toString(beacon.latitude),
                        Double.toString(beacon.longitude),
                        beacon.buildingId,
                        beacon.floorId,
                        beacon.proximityId == null ? "" : beacon.proximityId,
                        beacon.typeName, beacon.typeUuid, beacon.major, beacon.minor,
                        Double.toString(beacon.mountHeight),
                        beacon.txPower);
            }

            writer.close();

            success = true;
        }
        catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(TAG, "Failed to write beacon file", e);
            }
            success = false;
        }
        finally {
            if (writer != null) {
                // Reached on both paths. Closing an already closed PrintWriter has no effect.
                writer.close();
            }
        }

        if (!success) {
            // On failure the partial file is removed, so a retry starts with a fresh file.
            if (!file.delete()) {
                // A failure to remove the incomplete file is ignored
            }
        }

        return success;
    }

    /**
     * Copies the node tree into entities: domain, then buildings, then floors, then rooms. Each
     * level is stamped with the domain's versionId, so rows from different versions are told
     * apart.
     */
    private static DomainEntity createDomain(DomainNode node) {
        String domainVersionId = node.versionId;

        DomainEntity domain = new DomainEntity();
        domain.setDomainId(node.id);
        domain.setVersion(domainVersionId);
        domain.setFeatures(featureSet(node.features));
        domain.setName(node.name);

        for (BuildingNode buildingNode : node.buildings) {
            BuildingEntity building = new BuildingEntity();
            building.setBuildingId(buildingNode.id);
            building.setVersion(domainVersionId);
            building.setName(buildingNode.name);
            building.setDescription(buildingNode.description);
            building.setLatitude(buildingNode.latitude);
            building.setLongitude(buildingNode.longitude);
            building.setDefaultLevel(buildingNode.defaultLevel);

            for (FloorNode floorNode : buildingNode.floors) {
                FloorEntity floor = new FloorEntity();
                floor.setFloorId(floorNode.id);
                floor.setVersion(domainVersionId);
                floor.setName(floorNode.name);
                floor.setShortName(floorNode.shortName);
                floor.setLevel(floorNode.level);
                floor.setFloorplanUrl(floorNode.floorplanUrl);

                for (RoomNode roomNode : floorNode.rooms) {
                    RoomEntity room = new RoomEntity();
                    room.setRoomId(roomNode.id);
                    room.setVersion(domainVersionId);
                    room.setName(roomNode.name);
                    room.setType(roomNode.type);
                    room.setSize(roomNode.size);
                    room.setBookable(roomNode.bookable);
                    room.setAccessibility(roomNode.accessibility);
                    room.setCalendarName(roomNode.calendarName);
                    floor.getRooms().add(room);
                }

                building.getFloors().add(floor);
            }

            domain.getBuildings().add(building);
        }

        return domain;
    }

    private static Set<String> featureSet(List<String> features) {
        // Duplicate feature names collapse, so ["a","b","a"] gives {a,b}, and the list order is
        // not kept.
        Set<String> set = new HashSet<String>(features.size());
        for (String feature : features) {
            set.add(feature);
        }

        return set;
    }
}
