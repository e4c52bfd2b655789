package backend;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.sonymap.SonyMapActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the replacement backend, then the app as Android starts it (the application's
 * onCreate, the manifest's MAIN/LAUNCHER activity, the main looper running, each activity the app
 * starts). It saves what the screen shows to target/start/screen.png and its visible texts to
 * target/start/screen.txt. Not a test (the surefire pattern leaves it out); run it with
 * <pre>
 *     mvn -B test -Dtest=StartApp -Dstart.seconds=10
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = TestBackend.get();
        System.out.println("Backend listening on " + server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        TestApp.bindServices(app);

        Activity activity = Robolectric.buildActivity(SonyMapActivity.class,
                TestApp.launcherIntent(app)).setup().get();
        // The main looper runs for start.seconds of the app's time, a tenth of a second a step.
        long steps = 10L * Long.parseLong(System.getProperty("start.seconds", "10"));
        for (long i = 0; i < steps; i++) {
            TestApp.startRequestedServices();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Activity started = TestApp.startNextActivity(activity);
            if (started != null) {
                activity = started;
            }
        }
        save(activity, new File("target/start"));
    }

    private static void save(Activity activity, File dir) throws Exception {
        dir.mkdirs();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(dir, "screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File txt = new File(dir, "screen.txt");
        try (PrintWriter out = new PrintWriter(txt, "UTF-8")) {
            out.println(activity.getClass().getName());
            writeTexts(decor, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved to "
                + png.getAbsolutePath() + ", its texts to " + txt.getAbsolutePath());
    }

    private static void writeTexts(View view, PrintWriter out) {
        if (!view.isShown() || view.getAlpha() == 0f) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                writeTexts(group.getChildAt(i), out);
            }
        }
    }
}
