/*
 * Checks two helpers on their own: the task repeater timed by the main looper, and the progress
 * scaling of a course entry.
 */
package se.zalvetix.protracer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class HelpersTest extends AppTestBase {

    @Test
    public void taskRepeaterRunsNowThenEveryIntervalUntilStopped() {
        AtomicInteger runs = new AtomicInteger();
        // The interval is in milliseconds: startUpdates runs the task at once, then once per 1000
        // ms of looper time, and never again after stopUpdates.
        TaskRepeater repeater = new TaskRepeater(runs::incrementAndGet, 1000);
        repeater.startUpdates();
        assertEquals(1, runs.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, runs.get());
        repeater.stopUpdates();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(2, runs.get());
    }

    @Test
    public void normalizedProgressScalesAndClamps() {
        CourseInfo course = new CourseInfo(0.5f, "Green Hills", "Green_Hills.zip", 397);
        // Progress is a fraction scaled to the given maximum and clamped to 0 to max, so 0.5 gives
        // 50, 1.7 gives 100 and -0.2 gives 0.
        assertEquals(50, course.GetNormalizedProgress(100));
        course.SetProgress(1.7f);
        assertEquals(100, course.GetNormalizedProgress(100));
        course.SetProgress(-0.2f);
        assertEquals(0, course.GetNormalizedProgress(100));
    }
}
