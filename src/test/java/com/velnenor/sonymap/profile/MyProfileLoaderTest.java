/*
 * Verifies that MyProfileLoader delivers once when started and again after the process-wide
 * ProfileStore changes. A listener appends each delivered MyProfileData to mDelivered, and
 * awaitDeliveries polls until the expected count is there.
 */
package com.velnenor.sonymap.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The profile loader delivers the stored profile again whenever the profile store changes. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileLoaderTest {

    private final List<ProfileStore.MyProfileData> mDelivered = new ArrayList<>();

    @Test
    public void storeChangeReloadsTheProfile() throws Exception {
        // The store is process-wide; earlier tests' profiles are not this test's.
        ReflectionHelpers.setStaticField(ProfileStore.class, "sInstance", null);
        MyProfileLoader loader = new MyProfileLoader(RuntimeEnvironment.getApplication());
        loader.registerListener(0, new Loader.OnLoadCompleteListener<ProfileStore.MyProfileData>() {
            @Override
            public void onLoadComplete(Loader<ProfileStore.MyProfileData> l,
                                       ProfileStore.MyProfileData data) {
                mDelivered.add(data);
            }
        });
        loader.startLoading();
        awaitDeliveries(1);
        // After the store reset, the first delivery is expected to carry no user name.
        assertNull(mDelivered.get(0).getMyProfile().userName());

        ProfileStore.getInstance(RuntimeEnvironment.getApplication())
                .putUserName("Ann Lee", ProfileStore.PutMode.PENDING);
        awaitDeliveries(2);
        assertEquals("Ann Lee", mDelivered.get(1).getMyProfile().userName());
    }

    /**
     * Runs up to 500 rounds of a 10 ms real sleep followed by a main-looper idle, about 5 s in
     * all. The loop stops as soon as the count is reached. The final assertEquals fails on too few
     * deliveries, and also when extra ones arrived before the check.
     */
    private void awaitDeliveries(int count) throws InterruptedException {
        for (int i = 0; i < 500 && mDelivered.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, mDelivered.size());
    }
}
