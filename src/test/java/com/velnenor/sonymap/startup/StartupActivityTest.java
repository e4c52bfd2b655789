package com.velnenor.sonymap.startup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import backend.TestApp;
import backend.TestBackend;

import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.DomainService;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.utils.DevDomainHelper;

import io.incubation.smartoffice.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new user's way from the launcher through the startup pages, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    private static final String EMAIL = "cleo@office.example";

    private SonyMapActivity mMain;
    private StartupActivity mStartup;

    @Before
    public void launchAndSendTheEmail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBackend.newClients(app);
        TestApp.bindServices(app);
        mMain = Robolectric.buildActivity(SonyMapActivity.class, TestApp.launcherIntent(app))
                .setup().get();
        final StartupActivity[] started = new StartupActivity[1];
        TestApp.idleUntil(() -> (started[0] = (StartupActivity) TestApp.startNextActivity(mMain))
                != null);
        mStartup = started[0];
        awaitPage(StartupData.Page.LEGAL);
        mStartup.findViewById(R.id.startup_sign_in_button).performClick();
        awaitPage(StartupData.Page.EMAIL);
        type(R.id.startup_register_email_edittext, EMAIL);
        mStartup.findViewById(R.id.startup_send_email_button).performClick();
        awaitPage(StartupData.Page.KEY);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.dropProfileStore();
    }

    @Test
    public void theSentPinSignsInAndTheMapShowsAfterTheDomainDownload() throws Exception {
        type(R.id.startup_enter_key_edittext, TestBackend.get().getPin(EMAIL));
        mStartup.findViewById(R.id.startup_enter_key_done).performClick();
        awaitPage(StartupData.Page.PERSONALIZE);

        EditText name = (EditText) mStartup.findViewById(R.id.profile_name);
        name.requestFocus();
        name.setText("Cleo Test");
        mStartup.findViewById(R.id.startup_personalize_done).performClick();
        awaitPage(StartupData.Page.DONE);
        TestApp.idleUntil(() -> mStartup.isFinishing());

        shadowOf(mMain).receiveResult(mStartup.getIntent(), shadowOf(mStartup).getResultCode(),
                null);
        TestApp.idleUntil(() -> TestApp.getMapViewFragment(mMain) != null
                && TestApp.getMapViewFragment(mMain).getCurrentFloor() != null);
        Floor floor = TestApp.getMapViewFragment(mMain).getCurrentFloor();
        assertEquals("Floor 1", floor.getName());
        ApplicationContext context = new ApplicationContext(mMain);
        assertEquals("Cleo Test", DomainService.getInstance(context)
                .getCurrentUser(DevDomainHelper.getChannel(context)).data.me.fullname);
    }

    @Test
    public void aWrongPinShowsTheWrongKeyText() {
        type(R.id.startup_enter_key_edittext, "000000");
        mStartup.findViewById(R.id.startup_enter_key_done).performClick();
        TestApp.idleUntil(() -> ((TextView) mStartup.findViewById(
                com.velnenor.nlp.R.id.snackbar_text)).length() > 0);
        assertEquals(mStartup.getString(R.string.sonymap_startup_wrong_key),
                ((TextView) mStartup.findViewById(com.velnenor.nlp.R.id.snackbar_text))
                        .getText().toString());
        assertEquals(StartupData.Page.KEY, data().getPage());
    }

    private StartupData data() {
        return (StartupData) mStartup.getSupportFragmentManager().findFragmentByTag(StartupData.TAG);
    }

    private void awaitPage(final StartupData.Page page) {
        TestApp.idleUntil(() -> data() != null && data().getPage() == page);
    }

    private void type(int id, String text) {
        ((EditText) mStartup.findViewById(id)).setText(text);
    }
}
