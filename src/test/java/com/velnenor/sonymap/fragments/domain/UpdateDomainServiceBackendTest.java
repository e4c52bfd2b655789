/*
 * Runs UpdateDomainService's download against the test backend and checks what it leaves behind.
 * It checks the version id in shared preferences, the domain rows in DomainDataStore, and the
 * floor-plan and beacon files located through DomainFiles. update() only records a service intent.
 * The test takes that intent from the shadow application and calls onHandleIntent directly, so the
 * download runs on the test thread. The main looper is idled before the listener's result is read,
 * so anything posted there reaches it first.
 */
package com.velnenor.sonymap.fragments.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import backend.TestBackend;

import com.velnenor.sonymap.domain.DomainDataStore;
import com.velnenor.sonymap.domain.DomainFiles;
import com.velnenor.sonymap.domain.entity.BuildingEntity;
import com.velnenor.sonymap.domain.entity.DomainEntity;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The domain download of UpdateDomainService from the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDomainServiceBackendTest {

    @Test
    public void downloadStoresTheDomainAndItsFloorPlans() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBackend.signIn(app, "bo@office.example");

        // A one-element array lets the anonymous listener store a result that the test method can
        // read afterwards.
        final boolean[] changed = new boolean[1];
        // The application has already started a prune of old domain versions.
        Shadows.shadowOf(app).clearStartedServices();
        UpdateDomainService.update(app, new OnUpdateDomainListener() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onComplete(boolean updated) {
                changed[0] = updated;
            }

            @Override
            public void onError() {
            }
        });
        // Because earlier started services were cleared, the next recorded service is the one
        // update() just asked for.
        Intent intent = Shadows.shadowOf(app).getNextStartedService();
        // create() runs only onCreate; calling onHandleIntent directly makes the whole download
        // finish before the following assertions.
        Robolectric.buildService(UpdateDomainService.class, intent).create().get()
                .onHandleIntent(intent);
        ShadowLooper.idleMainLooper();

        assertTrue(changed[0]);
        // "1" is the same version id passed to DomainFiles below to locate the stored files.
        assertEquals("1", SharedPrefsUtils.getPrefs(app).getString("DomainVersionId", null));
        DomainEntity domain = DomainDataStore.getInstance(app).select(DomainEntity.class)
                .where(DomainEntity.DOMAIN_ID.eq("demo")).get().first();
        // Three buildings are expected, and their floors summed over all of them must come to
        // five.
        assertEquals(3, domain.getBuildings().size());
        int floors = 0;
        for (BuildingEntity building : domain.getBuildings()) {
            floors += building.getFloors().size();
        }
        assertEquals(5, floors);
        File floorplan = DomainFiles.getFloorplanFile(app, "demo", "1", "10202");
        // The floor plan stored for floor "10202" must contain a tag whose id, "1020201", begins
        // with that floor id.
        assertTrue(new String(Files.readAllBytes(floorplan.toPath()), StandardCharsets.UTF_8)
                .contains("<tag k=\"id\" v=\"1020201\"/>"));
        String beacons = new String(Files.readAllBytes(
                DomainFiles.getBleDataFile(app, "demo", "1").toPath()), StandardCharsets.UTF_8);
        // Splitting on CRLF gives nine pieces for nine lines; String.split drops trailing empty
        // strings, so a final CRLF does not add a tenth.
        assertEquals(9, beacons.split("\r\n").length);
    }
}
