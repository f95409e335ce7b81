/*
 * Tests the virtual golf calls the engine makes on the activity against the virtual_golf_courses
 * listing that CourseServer serves from the sample catalogue. Setup installs a range course whose
 * size matches, so start needs no download, then clears the engine record. Tests write courses.txt
 * entries and course folders under courses/virtual_golf in any mix and call the activity. They
 * then wait for the callback, since answers come after background work.
 * ShadowCopyingDownloadManager runs the downloads, and holdDownloads keeps them RUNNING for the
 * cancel cases.
 */
package se.zalvetix.protracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.CourseServer;
import stubs.ShadowCopyingDownloadManager;
import stubs.ShadowZalvetixLib;

public class VirtualGolfTest extends AppTestBase {
    /**
     * Server path the tests pass; answers that follow a finished or failed download name the local
     * folder courses/virtual_golf instead.
     */
    private static final String PATH = "courses/virtual_golf_courses";
    private static final File CATALOGUE = new File(CourseServer.SAMPLE_CATALOGUE, PATH);
    /**
     * Sizes the server lists for the two sample zips, used to write entries that count as up to
     * date.
     */
    private static final long GREEN_HILLS = new File(CATALOGUE, "Green_Hills.zip").length();
    private static final long SEA_CLIFFS = new File(CATALOGUE, "Sea_Cliffs.zip").length();
    private HttpServer server;
    private File vg;

    @Before
    public void startWithRangeCourse() throws Exception {
        server = CourseServer.start(CourseServer.SAMPLE_CATALOGUE);
        installRangeCourse(new File(CourseServer.SAMPLE_CATALOGUE, "courses/Course_Ver_6/all/range/Sample_Range.zip").length());
        startApp();
        vg = new File(coursesDir(), "virtual_golf");
        // Drops the startup calls so last() and awaitCall see only what the test triggers.
        ShadowZalvetixLib.reset();
    }

    @After
    public void stopServer() {
        ShadowCopyingDownloadManager.holdDownloads = false;
        server.stop(0);
    }

    /**
     * Writes courses.txt with the given entries and creates course.xml in each folder; the two are
     * independent, so a test can make an entry with no folder or a folder with no entry.
     */
    private void installed(String entries, String... folders) throws Exception {
        write(new File(vg, "courses.txt"), "{\"courses\":[" + entries + "]}");
        for (String folder : folders) {
            touch(new File(vg, folder + "/course.xml"));
        }
    }

    /**
     * Builds one entry in the text form the app writes, e.g. entry("Sea_Cliffs", 1) gives
     * {"name":"Sea_Cliffs","file":"Sea_Cliffs.zip","size":1}, so tests can find it in courses.txt
     * with contains().
     */
    private static String entry(String name, long size) {
        return "{\"name\":\"" + name + "\",\"file\":\"" + name + ".zip\",\"size\":" + size + "}";
    }

    /**
     * Polls until the engine has recorded a call of that name, then returns the latest one.
     */
    private String awaitCall(String name) {
        await(() -> last(name) != null);
        return last(name);
    }

    @Test
    public void playableCoursesDropStaleEntriesAndFolders() throws Exception {
        // Sea_Cliffs has a matching entry and folder and stays. Old_Course has an entry but no
        // folder and is not served, so its entry goes. Stray has a folder but no entry, so it is
        // deleted.
        installed(entry("Sea_Cliffs", SEA_CLIFFS) + "," + entry("Old_Course", 5), "Sea_Cliffs", "Stray");

        activity.GetPlayableCourses(PATH);

        // The installed Sea_Cliffs comes first even though the server lists zips sorted by name,
        // as the next test shows.
        assertEquals("updateVirtualGolfCourseList([Sea_Cliffs, Green_Hills])", awaitCall("updateVirtualGolfCourseList"));
        assertTrue(new File(vg, "Sea_Cliffs/course.xml").exists());
        assertFalse(new File(vg, "Stray").exists());
        JSONArray list = new JSONObject(read(new File(vg, "courses.txt"))).getJSONArray("courses");
        assertEquals(1, list.length());
        assertEquals("Sea_Cliffs", list.getJSONObject(0).getString("name"));
    }

    @Test
    public void playableCoursesWithoutCoursesFile() throws Exception {
        touch(new File(vg, "Stray/course.xml"));

        activity.GetPlayableCourses(PATH);

        assertEquals("updateVirtualGolfCourseList([Green_Hills, Sea_Cliffs])", awaitCall("updateVirtualGolfCourseList"));
        assertFalse(new File(vg, "Stray").exists());
        // With no courses.txt to start from, an empty list is written.
        assertEquals("{\"courses\":[]}", read(new File(vg, "courses.txt")));
    }

    @Test
    public void checkCourseAnswersUpToDateMissingOrGone() throws Exception {
        // Green_Hills matches the listed size; Sea_Cliffs records size 1 and so is out of date.
        installed(entry("Green_Hills", GREEN_HILLS) + "," + entry("Sea_Cliffs", 1), "Green_Hills", "Sea_Cliffs");

        activity.CheckCourse("Green_Hills", PATH);
        // Status 0 is up to date; status 1 is served but out of date or not recorded.
        assertEquals("checkCourseCallback(0, Green_Hills, " + PATH + ")", awaitCall("checkCourseCallback"));
        ShadowZalvetixLib.reset();
        activity.CheckCourse("Sea_Cliffs", PATH);
        assertEquals("checkCourseCallback(1, Sea_Cliffs, " + PATH + ")", awaitCall("checkCourseCallback"));
        ShadowZalvetixLib.reset();
        // Without courses.txt, even a course whose folder is present counts as not installed.
        new File(vg, "courses.txt").delete();
        activity.CheckCourse("Green_Hills", PATH);
        assertEquals("checkCourseCallback(1, Green_Hills, " + PATH + ")", awaitCall("checkCourseCallback"));
        ShadowZalvetixLib.reset();
        activity.CheckCourse("Old_Course", PATH);
        // Status 2 is for a course the server no longer lists, with underscores shown as spaces
        // and no path.
        assertEquals("checkCourseCallback(2, Old Course, )", awaitCall("checkCourseCallback"));
    }

    @Test
    public void downloadInstallsCourseAndReplacesItsEntry() throws Exception {
        // The size 1 recorded for Sea_Cliffs makes it need a download.
        installed(entry("Sea_Cliffs", 1) + "," + entry("Green_Hills", GREEN_HILLS), "Sea_Cliffs", "Green_Hills");

        activity.DownloadCourse("Sea_Cliffs", PATH);

        assertEquals("downloadCourseCallback(true, Sea_Cliffs, courses/virtual_golf)", awaitCall("downloadCourseCallback"));
        assertTrue(new File(vg, "Sea_Cliffs/course.xml").exists());
        // The zip downloaded to the external files folder is removed after unpacking.
        assertFalse(new File(activity.getExternalFilesDir(null), "Sea_Cliffs.zip").exists());
        String list = read(new File(vg, "courses.txt"));
        // The new entry replaces the old one rather than adding a third.
        assertEquals(list, 2, new JSONObject(list).getJSONArray("courses").length());
        assertTrue(list, list.contains(entry("Sea_Cliffs", SEA_CLIFFS)));
        assertTrue(activity.IsCourseOnDevice("Sea_Cliffs"));
    }

    @Test
    public void downloadOfUpToDateCourseAnswersAtOnce() throws Exception {
        installed(entry("Green_Hills", GREEN_HILLS), "Green_Hills");

        activity.DownloadCourse("Green_Hills", PATH);

        // Up to date, so the callback comes without a download dialog and names the server path.
        assertEquals("downloadCourseCallback(true, Green_Hills, " + PATH + ")", awaitCall("downloadCourseCallback"));
        assertNull(dialog("dlvgcoursesdialog"));
    }

    @Test
    public void cancelledDownloadAnswersFalse() throws Exception {
        // Keeps the download RUNNING so the dialog stays up for the cancel.
        ShadowCopyingDownloadManager.holdDownloads = true;
        activity.DownloadCourse("Sea_Cliffs", PATH);
        await(() -> dialog("dlvgcoursesdialog") != null);

        activity.CancelVGDownloads();

        assertEquals("downloadCourseCallback(false, Sea_Cliffs, courses/virtual_golf)", awaitCall("downloadCourseCallback"));
        await(() -> dialog("dlvgcoursesdialog") == null);
        assertFalse(activity.IsCourseOnDevice("Sea_Cliffs"));
    }

    @Test
    public void cancelPressedAsDownloadCompletesAnswersFalse() throws Exception {
        ShadowCopyingDownloadManager.holdDownloads = true;
        activity.DownloadCourse("Sea_Cliffs", PATH);
        await(() -> dialog("dlvgcoursesdialog") != null);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Index 0 is the Sea_Cliffs request, as the range course installed in setup needed no
        // download.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(0));

        // The download is marked done and cancel is pressed before the activity sees it, and
        // cancel must win.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        click(alert("dlvgcoursesdialog"), DialogInterface.BUTTON_NEGATIVE);

        assertEquals("downloadCourseCallback(false, Sea_Cliffs, courses/virtual_golf)", awaitCall("downloadCourseCallback"));
        assertFalse(activity.IsCourseOnDevice("Sea_Cliffs"));
    }

    @Test
    public void unreachableServerStillAnswersEachRequest() {
        // With nothing listening, each call still answers: status 2, an empty list, and a failed
        // download with empty name and path.
        server.stop(0);

        activity.CheckCourse("Green_Hills", PATH);
        activity.GetPlayableCourses(PATH);
        activity.DownloadCourse("Green_Hills", PATH);

        assertEquals("checkCourseCallback(2, Green Hills, )", awaitCall("checkCourseCallback"));
        assertEquals("updateVirtualGolfCourseList([])", awaitCall("updateVirtualGolfCourseList"));
        assertEquals("downloadCourseCallback(false, , )", awaitCall("downloadCourseCallback"));
    }

    @Test
    public void failedDownloadAnswersFalse() throws Exception {
        // This catalogue holds only Sea_Cliffs, so the zip can be removed from under the server;
        // the server is restarted on it because the port is fixed.
        File root = Files.createTempDirectory("catalogue").toFile();
        File zip = new File(root, PATH + "/Sea_Cliffs.zip");
        zip.getParentFile().mkdirs();
        Files.copy(new File(CATALOGUE, "Sea_Cliffs.zip").toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server.stop(0);
        server = CourseServer.start(root);

        activity.DownloadCourse("Sea_Cliffs", PATH);
        // The list is fetched in the background; the download starts once the main looper runs.
        Thread.sleep(1500);
        // The server now answers 404 for the zip, which the download manager shadow marks FAILED.
        zip.delete();

        assertEquals("downloadCourseCallback(false, Sea_Cliffs, courses/virtual_golf)", awaitCall("downloadCourseCallback"));
        // A failed download leaves no course folder.
        assertFalse(new File(vg, "Sea_Cliffs").exists());
    }

    @Test
    public void downloadOfCourseGoneFromServerAnswersFalse() {
        // Old_Course is not in the listing, so nothing is downloaded.
        activity.DownloadCourse("Old_Course", PATH);

        assertEquals("downloadCourseCallback(false, , )", awaitCall("downloadCourseCallback"));
    }

    @Test
    public void courseOnDeviceAndDeleteFile() throws Exception {
        installed(entry("Green_Hills", GREEN_HILLS), "Green_Hills");
        touch(new File(vg, "Sea_Cliffs/course.xml"));

        // Only a course with both a folder and a courses.txt entry counts as on the device;
        // Sea_Cliffs has only the folder.
        assertTrue(activity.IsCourseOnDevice("Green_Hills"));
        assertFalse(activity.IsCourseOnDevice("Sea_Cliffs"));

        File file = new File(vg, "Green_Hills/course.xml");
        activity.DeleteFile(file.getPath());
        assertFalse(file.exists());
    }
}
