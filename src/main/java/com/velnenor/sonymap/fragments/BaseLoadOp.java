/*
 * Loads everything needed to draw one floor: the floor plan, its building's campus map, a
 * geographic projection and the render nodes, all packed into a FloorPlanData. Subclasses choose
 * the floor through getFloorId. loadMap looks the floor up in the DomainCache and then runs
 * loadFloor. Parsed floor plans and campus maps are kept in two static caches shared by every
 * instance, each holding at most two entries. The projection decides whether the floor plan is
 * placed with its reference points next to the campus map or drawn alone with a Y-flipped fallback
 * transform. The onLoaded, onLoadFailed and onCancelled hooks default to doing nothing.
 */
package com.velnenor.sonymap.fragments;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.data.FloorPlanData;
import com.velnenor.sonymap.data.LoadOp;
import com.velnenor.sonymap.domain.BuildingFloors;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.DomainFiles;
import com.velnenor.sonymap.domain.frozen.Building;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.floorplan.CampusMap;
import com.velnenor.sonymap.floorplan.CampusMapParser;
import com.velnenor.sonymap.floorplan.FloorPlan;
import com.velnenor.sonymap.floorplan.FloorPlanParser;
import com.velnenor.sonymap.floorplan.RefPoint;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.geo.GeoProjection;
import com.velnenor.sonymap.geo.GeoUtils;
import com.velnenor.sonymap.mapview.SceneBuilder;
import com.velnenor.sonymap.renderer.M;
import com.velnenor.sonymap.renderer.MapScene;
import com.velnenor.sonymap.renderer.RenderData;
import com.velnenor.sonymap.renderer.RenderNode;
import com.velnenor.sonymap.renderer.RenderNodeBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A base implementation of {@link LoadOp} for loading
 * a floor plan and campus map.
 */
public abstract class BaseLoadOp implements LoadOp {

    private static final Class<?> TAG = BaseLoadOp.class;

    /**
     * Keyed by floor id; the capacity of 2 keeps the current and one other floor plan in memory.
     */
    private static final LruCache<String, FloorPlan> mFloorPlanCache =
            new LruCache<>(2);

    /**
     * Keyed by building id, with the same capacity of two entries.
     */
    private static final LruCache<String, CampusMap> mCampusMapCache =
            new LruCache<>(2);

    /**
     * Static, so calling it empties the caches for every loader, not just this instance.
     */
    public static void clearCaches() {
        mFloorPlanCache.evictAll();
        mCampusMapCache.evictAll();
    }

    private M fallbackTransform;

    @Override
    public FloorPlanData loadMap(ApplicationContext appContext, DomainCache cache) {
        // Stays null when the subclass gives no floor id or the cache has no floor for it.
        FloorPlanData data = null;
        String floorId = getFloorId(appContext, cache);
        if (floorId != null) {
            Floor floor = cache.floorById(floorId);
            if (floor != null) {
                data = loadFloor(appContext, cache, floor);
            }
        }
        return data;
    }

    /**
     * The steps run in this order because the projection needs both parsed maps, and the render
     * data needs the projection.
     */
    private FloorPlanData loadFloor(ApplicationContext appContext,
                                    DomainCache cache,
                                    Floor floor) {
        FloorPlan floorPlan = loadFloorPlanCached(appContext, cache, floor);
        CampusMap campusMap = loadCampusMapCached(appContext, cache, floor.getBuilding());
        GeoProjection proj = getProjection(floorPlan, campusMap, floor.getBuilding());
        RenderData renderData = setupRenderData(appContext, floorPlan, campusMap, proj);
        BuildingFloors buildingFloors = cache.buildingFloorsById(floor.getBuilding().getBuildingId());
        // A building with no floor list gets the shared EMPTY value, so FloorPlanData never holds
        // null here.
        if (buildingFloors == null) {
            buildingFloors = BuildingFloors.EMPTY;
        }

        return new FloorPlanData(floor, floorPlan, campusMap, buildingFloors, renderData, proj);
    }

    private GeoProjection getProjection(FloorPlan floorPlan, CampusMap campusMap, Building building) {
        // Two reference points are the minimum; getTransformAtCenter reads exactly indices 0 and
        // 1.
        boolean hasRefPoints = floorPlan.getRefPoints().size() >= 2;
        // A coordinate of exactly 0.0 counts as missing. For example, latitude 0.0 with longitude
        // 12.5 gives false, so no projection is built.
        boolean buildingPos = building.getLatitude() != 0.0 && building.getLongitude() != 0.0;
        boolean canProject = hasRefPoints && buildingPos;
        boolean hasCampusMap = !campusMap.isEmpty();

        GeoProjection projection;

        if (canProject) {
            // The projection is centred on the campus map when there is one, otherwise on the
            // building's own position.
            projection = hasCampusMap ? new GeoProjection(campusMap.getCenter())
                    : new GeoProjection(building.getLatitude(), building.getLongitude());
        } else {
            if (Debug.DEBUGMODE) {
                Debug.D.logW(TAG, "no projection available: "
                        + "refPoints=" + hasRefPoints
                        + ", buildingPos=" + buildingPos);
            }
            // A null projection makes setupRenderData skip the campus map and use the fallback
            // transform.
            projection = null;
        }

        return projection;
    }

    /*
     * Floor plan loader, adds floor plan to cache and returns existing entry if possible.
     */
    private FloorPlan loadFloorPlanCached(ApplicationContext appContext, DomainCache cache, Floor floor) {
        // The cache never stores null, so null here always means a miss.
        FloorPlan floorPlan = mFloorPlanCache.get(floor.getFloorId());
        if (floorPlan == null) {
            floorPlan = loadFloorPlan(appContext, cache, floor);
            if (floorPlan != null) {
                mFloorPlanCache.put(floor.getFloorId(), floorPlan);
            } else {
                // Failed loads are not cached, so the next call tries to parse again. Callers get
                // EMPTY instead of null.
                floorPlan = FloorPlan.EMPTY;
            }
        }
        return floorPlan;
    }

    @Nullable
    private FloorPlan loadFloorPlan(ApplicationContext appContext, DomainCache cache, Floor floor) {
        String domainId = floor.getDomain().getDomainId();
        String versionId = floor.getVersion();
        String floorId = floor.getFloorId();

        // The file path depends on domain, version and floor. The cache key uses only the floor
        // id.
        File file = DomainFiles.getFloorplanFile(appContext, domainId, versionId, floorId);

        FloorPlan floorPlan = FloorPlanParser.parseFloor(file, floor, cache);
        return floorPlan;
    }

    /*
     * Campus map loader, adds campus map to cache and returns existing entry if possible.
     * Returns EMPTY when nothing is found.
     */
    private CampusMap loadCampusMapCached(ApplicationContext appContext,
                                          DomainCache cache,
                                          Building building) {
        // Same pattern as the floor plan cache: a miss loads the map, a failure returns EMPTY, and
        // a failure is never cached.
        CampusMap campusMap = mCampusMapCache.get(building.getBuildingId());
        if (campusMap == null) {
            campusMap = loadCampusMap(appContext, cache, building);
            if (campusMap != null) {
                mCampusMapCache.put(building.getBuildingId(), campusMap);
            } else {
                campusMap = CampusMap.EMPTY;
            }
        }
        return campusMap;
    }

    @Nullable
    private CampusMap loadCampusMap(ApplicationContext appContext,
                                    DomainCache cache,
                                    Building building) {
        String domainId = building.getDomain().getDomainId();
        String versionId = building.getVersion();
        String buildingId = building.getBuildingId();

        InputStream is = DomainFiles.getCampusMapXML(appContext, domainId, versionId, buildingId);
        CampusMap campusMap = null;
        // A null stream means there is no campus map file, which ends as EMPTY in the caller.
        if (is != null) {
            try {
                campusMap = CampusMapParser.parseCampusMap(is, cache);
            } finally {
                try {
                    // Closed in finally, so the stream is released even if parsing throws. A
                    // failure on close is ignored, and any parse result is kept.
                    is.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return campusMap;
    }

    private RenderData setupRenderData(ApplicationContext appContext,
                                       FloorPlan floorPlan,
                                       CampusMap campus,
                                       GeoProjection proj) {
        // A LinkedHashMap keeps insertion order: the campus node, if any, comes before the floor
        // plan node.
        Map<Object, RenderNode> renderNodes = new LinkedHashMap<Object, RenderNode>();

        boolean hasProjection = proj != null;
        // The campus map is drawn only together with a projection, because without one the floor
        // plan cannot be placed relative to it.
        boolean drawCampusMap = !campus.isEmpty() && hasProjection;

        if (drawCampusMap) {
            M campusToWorld = new M();
            MapScene campusScene = SceneBuilder.ofCampusMap(campus);
            RenderNode campusNode = RenderNodeBuilder.createRenderNode(appContext.getResources(),
                    campusScene, campusToWorld);
            renderNodes.put(campus, campusNode);
        }

        // Transform for the floor plan
        M floorPlanToWorld;
        if (proj != null) {
            // Safe to index here, since a non-null projection implies at least two reference
            // points.
            floorPlanToWorld = getTransformAtCenter(floorPlan.getRefPoints(), proj);
        } else {
            floorPlanToWorld = getFallbackTransform();
        }
        MapScene floorPlanScene = SceneBuilder.ofFloorPlan(floorPlan);
        RenderNode floorPlanNode = RenderNodeBuilder.createRenderNode(appContext.getResources(),
                floorPlanScene, floorPlanToWorld);
        renderNodes.put(floorPlan, floorPlanNode);

        int backgroundColor;
        // The background comes from the campus style whenever the campus is drawn, otherwise from
        // the floor plan style.
        if (drawCampusMap) {
            backgroundColor = campus.getStyle().getBackgroundColor();
        } else {
            backgroundColor = floorPlan.getStyle().getBackgroundColor();
        }
        return new RenderData(renderNodes, backgroundColor);
    }

    /*
     * Builds the model-to-world transform from the first two reference points.
     */
    private M getTransformAtCenter(List<RefPoint> refPoints, GeoProjection proj) {
        M modelToWorld = new M();

        RefPoint ref1 = refPoints.get(0);
        RefPoint ref2 = refPoints.get(1);

        GeoPoint gp1 = ref1.getGeoPoint();
        GeoPoint gp2 = ref2.getGeoPoint();

        PointF world1 = proj.project(gp1);
        PointF world2 = proj.project(gp2);

        PointF model1 = ref1.getPoint();
        PointF model2 = ref2.getPoint();

        // Fits a 2D transform that maps the two model points onto their projected world points.
        Matrix m2d = GeoUtils.createMapToWorldTransform(model1, model2, world1, world2, true);

        float[] values2d = new float[9];
        m2d.getValues(values2d);

        // Expands the 3x3 Android matrix into a 4x4 array. Each group of four holds one column:
        // scale and skew first, Z untouched, and translation in the last group.
        float[] values3d = {
                values2d[Matrix.MSCALE_X], values2d[Matrix.MSKEW_Y], 0.f, 0.f,
                values2d[Matrix.MSKEW_X], values2d[Matrix.MSCALE_Y], 0.f, 0.f,
                0.f, 0.f, 1.f, 0.f,
                values2d[Matrix.MTRANS_X], values2d[Matrix.MTRANS_Y], 0.f, 1.f
        };
        modelToWorld.set(values3d);
        return modelToWorld;
    }

    /**
     * Used when no geographic placement exists: model coordinates pass through unchanged except
     * that Y is negated, so a point (3, 5) maps to (3, -5).
     */
    private M getFallbackTransform() {
        M m = new M();

        // Identity with a flipped Y axis
        m.set(new float[]{
                1.f, 0.f, 0.f, 0f,
                0.f, -1.f, 0.f, 0f,
                0.f, 0.f, 1.f, 0f,
                0.f, 0.f, 0.f, 1f
        });

        return m;
    }

    /**
     * Returning null makes loadMap return null.
     */
    public abstract String getFloorId(ApplicationContext appContext, DomainCache cache);

    /**
     * Called when map data has been loaded.
     * @param loadedMapData the loaded data
     */
    protected void onLoaded(MapViewFragment fragment, FloorPlanData loadedMapData) {}

    /**
     * Called when map data loading has failed.
     */
    protected void onLoadFailed(MapViewFragment fragment) {}

    protected void onCancelled(MapViewFragment fragment) {}

}
