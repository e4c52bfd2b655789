package com.velnenor.sonymap;

import static org.junit.Assert.assertEquals;

import backend.TestApp;

import com.velnenor.sonymap.domain.frozen.Floor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher activity of a signed-in user with the domain downloaded. */
@RunWith(RobolectricTestRunner.class)
public class SonyMapActivityTest {

    @Test
    public void startsAtTheMapShowingTheDefaultFloor() throws Exception {
        SonyMapActivity activity = TestApp.startSignedIn("bo@office.example");

        Floor floor = TestApp.getMapViewFragment(activity).getCurrentFloor();
        assertEquals("Floor 1", floor.getName());
        assertEquals("Building A", floor.getBuilding().getName());
    }
}
