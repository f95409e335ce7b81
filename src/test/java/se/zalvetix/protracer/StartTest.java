/*
 * Starts the activity with no course server running and checks that the engine gets the activity
 * and an asset manager for the external files folder with no range course. It also checks that the
 * content view holds the GL surface followed by the shared text field.
 */
package se.zalvetix.protracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;

import stubs.ShadowZalvetixLib;

public class StartTest extends AppTestBase {

    @Test
    public void startsWithoutCourseServer() {
        startApp();
        assertTrue(ShadowZalvetixLib.calls.contains("setActivity(ZalvetixActivity)"));
        String dir = activity.getExternalFilesDir(null).getAbsolutePath();
        assertEquals("createAssetManager(AssetManager, " + dir + ", )", last("createAssetManager"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof MyGLSurfaceView);
        assertEquals(ZalvetixActivity.mEditText, content.getChildAt(1));
    }
}
