package se.zalvetix.protracer;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ShadowZalvetixLib;

/** Starts the app as its launcher does and waits on the main looper, as the engine would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<ZalvetixActivity> controller;
    protected ZalvetixActivity activity;

    @Before
    public void resetEngine() {
        ShadowZalvetixLib.reset();
    }

    /** Launches the activity and waits until the app has started. */
    protected ZalvetixActivity startApp() {
        controller = Robolectric.buildActivity(ZalvetixActivity.class).setup();
        activity = controller.get();
        await(() -> !ShadowZalvetixLib.callsOf("createAssetManager").isEmpty());
        return activity;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; engine calls: " + ShadowZalvetixLib.calls);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected DialogFragment dialog(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    protected static String last(String name) {
        java.util.List<String> found = ShadowZalvetixLib.callsOf(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
