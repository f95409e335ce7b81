/*
 * Checks what the activity does at start with the range course folder, against the listing that
 * CourseServer's JDK HttpServer serves on port 7080. It installs the listed course and records its
 * name and zip size in courses.txt, and deletes unlisted courses but keeps virtual_golf. It skips
 * the download when the recorded size matches, and it still starts when the answer is not JSON or
 * the download is cancelled. Each test starts its own server and stopServer stops it, because only
 * one server at a time can bind the fixed port.
 */
package se.zalvetix.protracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.CourseServer;
import stubs.ShadowCopyingDownloadManager;

public class RangeCourseTest extends AppTestBase {
    /**
     * CourseServer lists each zip's size as its byte length, so this length is the size the app
     * should store and compare against.
     */
    private static final File RANGE_ZIP = new File(CourseServer.SAMPLE_CATALOGUE, "courses/Course_Ver_6/all/range/Sample_Range.zip");
    private HttpServer server;

    @After
    public void stopServer() {
        // The flag is static and shared by every test, so one left true would keep later downloads
        // RUNNING.
        ShadowCopyingDownloadManager.holdDownloads = false;
        // Null when a test failed before starting its server.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void installsListedCourseAndDeletesOthers() throws Exception {
        server = CourseServer.start(CourseServer.SAMPLE_CATALOGUE);
        File courses = coursesDir();
        // Old_Range is not in the catalogue's range listing, so start should delete it, while
        // virtual_golf must be left alone.
        touch(new File(courses, "Old_Range/course.xml"));
        touch(new File(courses, "virtual_golf/courses.txt"));

        startApp();

        assertTrue(new File(courses, "Sample_Range/course.xml").isFile());
        assertFalse(new File(courses, "Old_Range").exists());
        assertTrue(new File(courses, "virtual_golf/courses.txt").exists());
        // The zip is unpacked and then removed.
        assertFalse(new File(courses, "Sample_Range.zip").exists());
        JSONArray list = new JSONObject(read(new File(courses, "courses.txt"))).getJSONArray("courses");
        assertEquals(1, list.length());
        assertEquals("Sample_Range", list.getJSONObject(0).getString("name"));
        assertEquals(RANGE_ZIP.length(), list.getJSONObject(0).getLong("size"));
        // The range course name is expected as the last argument of createAssetManager.
        assertTrue(last("createAssetManager").endsWith(", Sample_Range)"));
    }

    @Test
    public void startsAtOnceWhenCourseIsInstalled() throws Exception {
        server = CourseServer.start(CourseServer.SAMPLE_CATALOGUE);
        installRangeCourse(RANGE_ZIP.length());

        startApp();

        assertNull(dialog("dlrangecoursedialog"));
        assertTrue(last("createAssetManager").endsWith(", Sample_Range)"));
    }

    @Test
    public void installsAgainWhenSizeDiffers() throws Exception {
        server = CourseServer.start(CourseServer.SAMPLE_CATALOGUE);
        // A recorded size of 1 never matches the real zip, which forces a fresh install.
        installRangeCourse(1);

        startApp();

        String list = read(new File(coursesDir(), "courses.txt"));
        assertTrue(list, list.contains("\"size\":" + RANGE_ZIP.length()));
    }

    @Test
    public void emptyListDeletesCoursesButVirtualGolf() throws Exception {
        // An empty range folder makes the server answer with an empty courses array.
        File root = Files.createTempDirectory("catalogue").toFile();
        new File(root, "courses/Course_Ver_6/all/range").mkdirs();
        server = CourseServer.start(root);
        installRangeCourse(RANGE_ZIP.length());
        touch(new File(coursesDir(), "virtual_golf/Green_Hills/course.xml"));

        startApp();

        assertFalse(new File(coursesDir(), "Sample_Range").exists());
        assertFalse(new File(coursesDir(), "courses.txt").exists());
        assertTrue(new File(coursesDir(), "virtual_golf/Green_Hills/course.xml").exists());
        // virtual_golf holds a course.xml only one level down, so no range course is found
        assertTrue(last("createAssetManager").endsWith(", )"));
    }

    @Test
    public void answerThatIsNotJsonStartsTheApp() throws Exception {
        // This root has no courses folder, so the server answers 404 with a plain text body that
        // is not JSON, and the installed course must be kept and used.
        File root = Files.createTempDirectory("catalogue").toFile();
        server = CourseServer.start(root);
        installRangeCourse(RANGE_ZIP.length());

        startApp();

        assertTrue(new File(coursesDir(), "Sample_Range/course.xml").exists());
        assertTrue(last("createAssetManager").endsWith(", Sample_Range)"));
    }

    @Test
    public void cancelStartsTheAppWithoutTheCourse() throws Exception {
        server = CourseServer.start(CourseServer.SAMPLE_CATALOGUE);
        // Held downloads stay RUNNING, so the download dialog stays open until the test cancels
        // it.
        ShadowCopyingDownloadManager.holdDownloads = true;
        controller = Robolectric.buildActivity(ZalvetixActivity.class).setup();
        activity = controller.get();
        await(() -> dialog("dlrangecoursedialog") != null);
        AlertDialog download = alert("dlrangecoursedialog");
        assertNotNull(download);

        click(download, Dialog.BUTTON_NEGATIVE);

        // The app still starts after the cancel, with an empty range course name.
        await(() -> last("createAssetManager") != null);
        assertTrue(last("createAssetManager").endsWith(", )"));
        assertFalse(new File(coursesDir(), "Sample_Range").exists());
        assertFalse(download.isShowing());
    }
}
