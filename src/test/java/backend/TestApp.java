package backend;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.nlp.NlpService;
import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.Credentials;
import com.velnenor.sonymap.cloud.DomainService;
import com.velnenor.sonymap.domain.graphql.ResponseNode;
import com.velnenor.sonymap.fragments.MapViewFragment;
import com.velnenor.sonymap.fragments.FragmentUtil;
import com.velnenor.sonymap.fragments.domain.OnUpdateDomainListener;
import com.velnenor.sonymap.fragments.domain.UpdateDomainService;
import com.velnenor.sonymap.location.HistoryUploadService;
import com.velnenor.sonymap.location.ObservedBeaconUploadService;
import com.velnenor.sonymap.location.floorplan.TriggerFloorplanService;
import com.velnenor.sonymap.profile.ProfileStore;
import com.velnenor.sonymap.profile.UpdateProfileService;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.utils.DevDomainHelper;

import io.incubation.smartoffice.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app signed in against the replacement backend and started at its map screen, for tests of
 * what the map screen offers:
 * <pre>
 *     SonyMapActivity activity = TestApp.startSignedIn("bo@office.example");
 *     MapViewFragment map = TestApp.getMapViewFragment(activity); // showing the default floor
 * </pre>
 * It signs in the way the email and key pages do (/auth, the PIN the backend "sent", /token,
 * GraphQL me for the user id), runs the domain download of UpdateDomainService, then starts
 * SonyMapActivity from the manifest's MAIN/LAUNCHER intent and idles the main looper, with the
 * activity's background wait, until the map fragment shows a floor. It does the host's part as
 * Android would: binds the app's NlpService, and runs the service intents and jobs the app starts
 * (see {@link #startRequestedServices}). {@link #idleUntil} waits likewise for later
 * background work (network calls, services) in a test.
 */
public final class TestApp {

    private static final long TIMEOUT_MILLIS = 20000L;

    private static final List<Class<? extends Service>> STARTED_SERVICES = Arrays.asList(
            UpdateDomainService.class, UpdateProfileService.class, HistoryUploadService.class,
            ObservedBeaconUploadService.class, TriggerFloorplanService.class);

    private static NlpService sNlpService;
    private static boolean sPositioningCommands;

    private TestApp() {
    }

    public static SonyMapActivity startSignedIn(String email) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn(app, email);
        downloadDomain(app);
        bindServices(app);
        return launch(launcherIntent(app)).get();
    }

    /** Starts SonyMapActivity from the intent and waits until its map fragment shows a floor. */
    public static ActivityController<SonyMapActivity> launch(Intent intent) {
        final ActivityController<SonyMapActivity> controller =
                Robolectric.buildActivity(SonyMapActivity.class, intent).setup();
        idleUntil(new Condition() {
            @Override
            public boolean done() {
                MapViewFragment map = getMapViewFragment(controller.get());
                return map != null && map.getCurrentFloor() != null;
            }
        });
        return controller;
    }

    /** Signs in as the email and key pages do, and stores the user id as they do. */
    public static void signIn(Application app, String email) throws Exception {
        ApplicationContext context = new ApplicationContext(app);
        TestBackend.signIn(app, email);
        ResponseNode me = DomainService.getInstance(context)
                .getCurrentUser(DevDomainHelper.getChannel(context));
        Credentials.getCredentials(context).buildUpon().setUserId(me.data.me.id).build()
                .storeCredentials(context);
    }

    /** Runs the domain download as UpdateDomainService does it for the app. */
    public static void downloadDomain(Application app) {
        final boolean[] done = new boolean[1];
        UpdateDomainService.update(app, new OnUpdateDomainListener() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onComplete(boolean updated) {
                done[0] = true;
            }

            @Override
            public void onError() {
                throw new AssertionError("domain download failed");
            }
        });
        idleUntil(new Condition() {
            @Override
            public boolean done() {
                return done[0];
            }
        });
    }

    /**
     * Starts the services the app has asked for, as Android would: the domain, profile and upload
     * services handle their intents on their own worker threads, and the bound positioning
     * service gets its start commands after {@link #deliverPositioningCommands}. Other services'
     * intents are dropped. Then runs the jobs
     * scheduled with JobScheduler (the uploads), as Android would with a network.
     */
    public static void startRequestedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(NlpService.class.getName()) && sPositioningCommands
                    && sNlpService.getApplication() == app) {
                sNlpService.onStartCommand(intent, 0, 1);
            }
            for (Class<? extends Service> service : STARTED_SERVICES) {
                if (name.equals(service.getName())) {
                    Robolectric.buildService(service, intent).create().startCommand(0, 1);
                }
            }
        }
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        for (JobInfo job : jobs.getAllPendingJobs()) {
            jobs.cancel(job.getId());
            try {
                Robolectric.buildService(Class.forName(job.getService().getClassName())
                        .asSubclass(JobService.class)).create().get().onStartJob(null);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * From now on the bound positioning service gets the start commands the app sends it (history
     * logging, its alarms), as Android would. Without them, as in most tests, it does no work of
     * its own by the wall clock that could reach into the next test. Call before the app starts.
     */
    public static void deliverPositioningCommands() {
        sPositioningCommands = true;
    }

    /**
     * A test's map may get its domain update after the test ends; called after each test, this
     * drops the map's listeners, so that they do not run in the next test, where they would bind
     * a positioning service that that test has not set up.
     */
    public static void dropListeners() {
        ReflectionHelpers.<Map<?, ?>>getField(PubSubMessenger.getInstance(), "mListenerMap")
                .clear();
    }

    /** Taps the row of the activity's drawer that shows the text. */
    public static void clickDrawerRow(Activity activity, String text) {
        android.support.v7.widget.RecyclerView list =
                (android.support.v7.widget.RecyclerView) activity.findViewById(R.id.drawer_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (hasText(row, text)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What Android does on bindService: the app's positioning service is created and bound. */
    public static void bindServices(Application app) {
        NlpService service = Robolectric.buildService(NlpService.class).create().get();
        sNlpService = service;
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NlpService.class), service.onBind(new Intent()));
    }

    /**
     * Starts the activity that the given one has started, as Android would, or returns null.
     */
    public static Activity startNextActivity(Activity activity) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Drops the profile store, which keeps the first test's preferences; call it after a test that
     * ran the profile service, so later tests start with no profile.
     */
    public static void dropProfileStore() throws Exception {
        Field instance = ProfileStore.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The intent Android starts the app with: the manifest's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent(Application app) {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public static MapViewFragment getMapViewFragment(SonyMapActivity activity) {
        return FragmentUtil.getFragmentWithTag(activity, MapViewFragment.class);
    }

    /** Idles the main looper, giving background threads time, until the condition holds. */
    public static void idleUntil(Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            startRequestedServices();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.done()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            SystemClock.sleep(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Like idleUntil, but frames come only as the clock moves: a pulsing pin (a person's, or the
     * one that picks a place) animates without end, so the looper is never idle.
     */
    public static void waitUntil(Condition condition) {
        ShadowChoreographer.setPaused(true);
        try {
            for (int i = 0; i < 2000 && !condition.done(); i++) {
                startRequestedServices();
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            ShadowChoreographer.setPaused(false);
        }
        if (!condition.done()) {
            throw new AssertionError("timed out waiting for the app");
        }
    }

    public interface Condition {
        boolean done();
    }
}
