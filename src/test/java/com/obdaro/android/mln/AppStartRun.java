/*
 * Drives the app in Robolectric against the stub server, one screen at a time. Each pass builds
 * the activity named by the current intent, lets the main looper run until that screen starts
 * another one or goes quiet, then writes the screen's visible text and a rendered PNG. The intent
 * the screen started becomes the next pass's input. The server is started before the application
 * reads mln.server and stopped once at the end.
 */
package com.obdaro.android.mln;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.application.loading.AppLoadingActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the launcher against the stubs' server and follows the app
 * from screen to screen, writing each screen's shown text and a PNG to target/screens.
 * Not part of the test suite (its name does not end in Test).
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartRun {
    /**
     * Caps the walk, so screens that keep starting one another still end the run.
     */
    private static final int MAX_SCREENS = 6;
    /**
     * Upper bound on how long one screen may take to settle.
     */
    private static final long SETTLE_MS = 30_000;

    private static StubServer server;

    /** Before the application is created: it reads mln.server when it builds its HTTP client. */
    @BeforeClass
    public static void startServer() {
        server = SampleApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        SampleApp.stopServer(server);
    }

    @Test
    public void run() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), AppLoadingActivity.class);
        // Ends when a screen settles without starting another activity (a null intent) or after
        // MAX_SCREENS passes.
        for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
            // Looks up the activity class from the intent's component so the next pass builds
            // whatever screen the previous one asked for.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, resume and visible, so the layout exists before settle
            // and write look at it.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Settling comes before writing, so the files show the screen after its loading has
            // finished.
            intent = settle(activity);
            // Zero-padded numbers keep the files in visit order, for example
            // "01-AppLoadingActivity".
            String name = String.format("%02d-%s", n, type.getSimpleName());
            write(activity, new File(dir, name));
            System.out.println("screen " + name + (intent == null ? "" : " -> " + intent.getComponent().getShortClassName()));
        }
    }

    /** Runs the main looper until the screen starts another one or its work is quiet; returns that one. */
    private static Intent settle(Activity activity) throws InterruptedException {
        // Uses wall-clock time, not the looper's clock, because the loading work runs on real
        // background threads.
        long end = System.currentTimeMillis() + SETTLE_MS;
        int quiet = 0;
        // Needs 20 polls in a row without the progress view showing, about one second at 50 ms
        // each, before the screen counts as quiet.
        while (System.currentTimeMillis() < end && quiet < 20) {
            // Runs every task queued on the main looper, including results that background threads
            // have posted back.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Any poll that sees the progress view resets the count, so a brief pause between
            // loads is not taken for the end.
            quiet = isLoading(activity) ? 0 : quiet + 1;
            // Gives background threads real time to finish and post back before the next idle.
            Thread.sleep(50);
        }
        return null;
    }

    private static boolean isLoading(Activity activity) {
        // A screen without this view never counts as loading, so it settles after the quiet polls
        // alone.
        View progress = activity.findViewById(R.id.loading_progress);
        return progress != null && progress.isShown();
    }

    private static void write(Activity activity, File base) throws Exception {
        View decor = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(decor, text);
        Files.write(new File(base.getPath() + ".txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        // Bitmap.createBitmap rejects a width or height of zero, so a view that was never laid out
        // still gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        // Draws the whole window, including the decor and the content, into the bitmap.
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(base.getPath() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectText(View view, StringBuilder text) {
        // A hidden view hides its whole subtree, so the text matches what is on screen.
        if (!view.isShown()) {
            return;
        }
        // Visits depth-first in child order, which is roughly top to bottom for simple layouts.
        // Buttons are TextViews, so their labels are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
