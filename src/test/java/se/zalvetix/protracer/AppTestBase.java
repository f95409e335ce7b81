package se.zalvetix.protracer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ShadowZalvetixLib;

/** Starts the app as its launcher does and waits on the main looper, as the engine would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<ZalvetixActivity> controller;
    protected ZalvetixActivity activity;

    @Before
    public void resetEngine() {
        // The shadow keeps recorded engine calls in static state, so each test starts with none.
        ShadowZalvetixLib.reset();
    }

    /** Launches the activity and waits until the app has started. */
    protected ZalvetixActivity startApp() {
        controller = Robolectric.buildActivity(ZalvetixActivity.class).setup();
        activity = controller.get();
        // Setup returns before start-up ends; the createAssetManager call marks that the app has
        // started.
        await(() -> !ShadowZalvetixLib.callsOf("createAssetManager").isEmpty());
        return activity;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    protected static void await(BooleanSupplier condition) {
        // Wall-clock deadline, 20 s from now.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; engine calls: " + ShadowZalvetixLib.calls);
            }
            // Runs tasks already posted to the main looper. The sleep lets background threads post
            // theirs.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs anything posted by the work that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected DialogFragment dialog(String tag) {
        // Showing a DialogFragment commits on the looper; without this idle, a dialog that was
        // just shown is not found.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    protected AlertDialog alert(String tag) {
        return (AlertDialog) dialog(tag).getDialog();
    }

    /** Clicks a dialog button and runs the click, which the dialog posts to the main looper. */
    protected static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static File coursesDir() {
        // The courses folder under the app's external files directory.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "courses");
    }

    /** Puts the sample range course on the device as the app lists it, with the given size. */
    protected static void installRangeCourse(long size) throws IOException {
        touch(new File(coursesDir(), "Sample_Range/course.xml"));
        // Example: size 397 writes {"courses":[{"name":"Sample_Range","size":397}]}.
        write(new File(coursesDir(), "courses.txt"), "{\"courses\":[{\"name\":\"Sample_Range\",\"size\":" + size + "}]}");
    }

    protected static void touch(File file) throws IOException {
        write(file, "<course/>");
    }

    protected static void write(File file, String text) throws IOException {
        // Creates missing parent folders; the result is ignored because they may exist already.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected static String last(String name) {
        java.util.List<String> found = ShadowZalvetixLib.callsOf(name);
        // Null when no call of that name has been recorded.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
