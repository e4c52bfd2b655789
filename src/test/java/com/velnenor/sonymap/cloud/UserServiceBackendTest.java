/*
 * Changes the signed-in user's name, visibility and photo through UserService, then reads the user
 * back through DomainService to see that the changes took effect. The uploaded photo is downloaded
 * again from the returned avatar URL and compared byte for byte. After the photo is deleted, that
 * URL no longer downloads.
 */
package com.velnenor.sonymap.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.TestBackend;

import com.velnenor.sonymap.domain.graphql.UserNode;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Name, visibility and photo of the signed-in user through UserService. */
@RunWith(RobolectricTestRunner.class)
public class UserServiceBackendTest {

    @Test
    public void profileChangesReachTheUserAndThePhotoIsServed() throws Exception {
        Context context = new ApplicationContext(RuntimeEnvironment.getApplication());
        TestBackend.signIn(context, "cleo@office.example");
        UserService service = UserService.getInstance(new ApplicationContext(context));
        File photo = new File(context.getCacheDir(), "pending");
        // The bytes are compared exactly after the round trip, so any change made in transfer
        // would fail the test.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, '\r', '\n', '-', '-', 0, (byte) 0xff, (byte) 0xd9};
        Files.write(photo.toPath(), jpeg);

        // Each change returns true only when the server accepted it.
        assertTrue(service.setMyName("Cleo C"));
        assertTrue(service.setMyLocationVisible(true));
        assertTrue(service.putMyAvatar(photo));

        // The user is read back from the server, not from what UserService keeps, so the asserts
        // check what was stored.
        UserNode me = DomainService.getInstance(new ApplicationContext(context))
                .getCurrentUser("beta").data.me;
        assertEquals("Cleo C", me.fullname);
        assertTrue(me.locationVisible);
        File copy = new File(context.getCacheDir(), "cached");
        // Downloads to a separate file, so the comparison cannot read back the upload file itself.
        assertTrue(service.downloadAvatarForceNetwork(me.avatarUrl, copy));
        assertArrayEquals(jpeg, Files.readAllBytes(copy.toPath()));

        assertTrue(service.deleteMyAvatar());
        // After the delete, the same URL no longer downloads, so the method returns false.
        assertFalse(service.downloadAvatarForceNetwork(me.avatarUrl, copy));
    }
}
