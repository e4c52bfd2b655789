/*
 * Stores a small domain in the domain database, points the preferences at it and refreshes the
 * domain cache, then checks what the cache reads back and how its searches match names. The domain
 * has one building with two floors, levels 1 and 2, and three meeting rooms. The two search
 * methods differ on a miss: one returns null, the other an empty list.
 */
package com.velnenor.sonymap.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.domain.entity.BuildingEntity;
import com.velnenor.sonymap.domain.entity.DomainEntity;
import com.velnenor.sonymap.domain.entity.FloorEntity;
import com.velnenor.sonymap.domain.entity.RoomEntity;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A domain stored in domain.db, read back by DomainCacheHandler and searched in its cache. */
@RunWith(RobolectricTestRunner.class)
public class DomainCacheTest {

    private DomainCache mCache;

    @Before
    public void storeAndRefresh() {
        DomainEntity domain = new DomainEntity();
        domain.setDomainId("d1");
        domain.setVersion("v1");
        domain.setName("Office");
        domain.setFeatures(Collections.singleton("locateUsers"));
        BuildingEntity building = new BuildingEntity();
        building.setBuildingId("b1");
        building.setVersion("v1");
        building.setName("House");
        building.setDescription("");
        // Level 1 makes ground floor f1 the building's default floor.
        building.setDefaultLevel(1);
        domain.getBuildings().add(building);
        FloorEntity ground = floor(building, "f1", 1);
        FloorEntity top = floor(building, "f2", 2);
        room(ground, "r1", "Aurora");
        room(ground, "r2", "Borealis");
        room(top, "r3", "Södra");
        // The domain must be stored before the refresh below, which reads it from the store.
        DomainDataStore.getInstance(RuntimeEnvironment.getApplication()).insert(domain);

        // commit() writes synchronously, so the refresh sees these ids and loads domain d1 at
        // version v1.
        SharedPrefsUtils.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("DomainId", "d1").putString("DomainVersionId", "v1").commit();
        DomainCacheHandler.refresh(new ApplicationContext(RuntimeEnvironment.getApplication()));
        mCache = DomainCacheHandler.getCurrent();
    }

    private static FloorEntity floor(BuildingEntity building, String id, int level) {
        FloorEntity floor = new FloorEntity();
        floor.setFloorId(id);
        floor.setVersion("v1");
        floor.setName("Level " + level);
        // The short name is the level as text, so floor f2 has the short name "2".
        floor.setShortName(String.valueOf(level));
        floor.setLevel(level);
        building.getFloors().add(floor);
        return floor;
    }

    private static void room(FloorEntity floor, String id, String name) {
        RoomEntity room = new RoomEntity();
        room.setRoomId(id);
        room.setVersion("v1");
        room.setName(name);
        room.setType("meeting");
        room.setAccessibility(Accessibility.FULL);
        // The room is attached to its floor's list; the cache later links the room back to that
        // floor.
        floor.getRooms().add(room);
    }

    @Test
    public void storedDomainIsReadBack() {
        assertTrue(mCache.isFeatureEnabled("locateUsers"));
        assertEquals("House", mCache.buildingById("b1").getName());
        // Floors come highest level first; the building's default level picks the default floor.
        assertEquals("2", mCache.buildingFloorsById("b1").floorShortNameByPosition(0));
        // An id not in the domain still yields f1, the floor at the building's default level 1.
        assertEquals("f1", mCache.getDefaultFloorId("gone"));
        assertEquals("f2", mCache.roomById("r3").getFloor().getFloorId());
        assertEquals("Level 2", mCache.roomById("r3").getFloor().getName());
    }

    @Test
    public void searchFindsExactPrefixAccentedAndMisspelledNames() {
        assertEquals("r1", mCache.simpleDistinctSearch("Aurora").getRoom().getRoomId());
        // The lower-case prefix "bor" finds Borealis, so matching ignores case and accepts a
        // prefix.
        assertEquals("r2", mCache.simpleSearch("bor").get(0).getRoom().getRoomId());
        // "sodra" finds "Södra", so the accent is ignored.
        assertEquals("r3", mCache.simpleDistinctSearch("sodra").getRoom().getRoomId());
        // "borealsi" has two letters swapped and still finds Borealis.
        assertEquals("r2", mCache.simpleDistinctSearch("borealsi").getRoom().getRoomId());

        assertNull(mCache.simpleDistinctSearch("xyzzy"));
        assertEquals(Collections.<Place>emptyList(), mCache.simpleSearch("xyzzy"));
    }
}
