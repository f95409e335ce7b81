/*
 * Stand-in for starting the app on a device: a Robolectric-run class that the README's start
 * command runs (the normal test run leaves it out). It starts the course server stand-in on the
 * sample catalogue, puts the device on a range Wi-Fi network, launches ZalvetixActivity, runs the
 * main looper until the app has started (or 60 s), and prints the dialogs shown, the content view,
 * the course files installed and the engine's record.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import se.zalvetix.protracer.ZalvetixActivity;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        HttpServer server = CourseServer.start(CourseServer.SAMPLE_CATALOGUE);
        try {
            ActivityController<ZalvetixActivity> controller = Robolectric.buildActivity(ZalvetixActivity.class);
            ZalvetixActivity activity = controller.get();
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setSSID("PROTRACER_BAY");
            shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            controller.setup();

            Set<String> dialogs = new LinkedHashSet<>();
            long end = System.currentTimeMillis() + 60000;
            while (ShadowZalvetixLib.callsOf("createAssetManager").isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Fragment fragment : activity.getFragmentManager().getFragments()) {
                    dialogs.add(fragment.getClass().getSimpleName() + " (" + fragment.getTag() + ")");
                }
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Dialogs shown: " + dialogs);
            ViewGroup content = activity.findViewById(android.R.id.content);
            System.out.println("Content view: "
                    + (content.getChildCount() > 0 ? content.getChildAt(0).getClass().getSimpleName() : "none"));
            System.out.println("Course files installed:");
            Path courses = new File(activity.getExternalFilesDir(null), "courses").toPath();
            if (Files.isDirectory(courses)) {
                try (Stream<Path> files = Files.walk(courses)) {
                    files.filter(Files::isRegularFile).forEach(f -> System.out.println("  " + courses.relativize(f)));
                }
            }
            System.out.println("Engine calls:");
            for (String call : ShadowZalvetixLib.calls) {
                System.out.println("  " + call);
            }
        } finally {
            server.stop(0);
        }
    }
}
