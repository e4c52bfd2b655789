package backend;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.content.FileProvider;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.DomainService;
import com.velnenor.sonymap.cloud.RegisterEmailResult;
import com.velnenor.sonymap.cloud.TokenManager;
import com.velnenor.sonymap.cloud.TokenResult;
import com.velnenor.sonymap.cloud.UserService;
import com.velnenor.sonymap.profile.ProfileStore;
import com.velnenor.sonymap.utils.InstanceHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/**
 * The replacement backend for the tests: started once per Robolectric sandbox, with the app's
 * setting "smartoffice.backend" pointing at it.
 */
public final class TestBackend {

    private static BackendServer sServer;

    private TestBackend() {
    }

    public static synchronized BackendServer get() throws Exception {
        if (sServer == null) {
            sServer = new BackendServer(new File("stubs/backend/data"));
            sServer.start(0);
            System.setProperty("smartoffice.backend", sServer.getBaseUrl());
        }
        return sServer;
    }

    /**
     * The app's clients are process-wide and keep the first context they get; each test has its
     * own application, so they are made anew for it.
     */
    public static TokenManager newClients(Context context) throws Exception {
        get();
        Field tokenManager = TokenManager.class.getDeclaredField("sInstance");
        tokenManager.setAccessible(true);
        tokenManager.set(null, null);
        Field instance = InstanceHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        for (Class<?> service : new Class<?>[] {DomainService.class, UserService.class}) {
            Field helper = service.getDeclaredField("sInstanceHelper");
            helper.setAccessible(true);
            instance.set(helper.get(null), null);
        }
        // Listeners of an earlier test's screens would otherwise still get this test's messages
        // and profile changes, and file links would point into the earlier test's files.
        TestApp.dropListeners();
        ReflectionHelpers.setStaticField(ProfileStore.class, "sInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return TokenManager.getInstance(new ApplicationContext(context));
    }

    /**
     * Signs in with the email and the PIN the backend "sent", as the email and key pages do.
     */
    public static TokenManager signIn(Context context, String email) throws Exception {
        TokenManager tokenManager = newClients(context);
        assertEquals(RegisterEmailResult.OK, tokenManager.requestEmailCodeWithPin(email));
        assertEquals(TokenResult.OK, tokenManager.convertEmailCodeWithPin(get().getPin(email)));
        return tokenManager;
    }
}
