/*
 * Drives the activity through Robolectric and reads the engine's call record from
 * ShadowZalvetixLib. The tests cover back and exit handling, kiosk mode with its password, the
 * on-screen text field, device and network facts, restart and store relaunch through AlarmManager,
 * orientation changes, and the GL renderer and touch path. Most tests call startApp first and then
 * act on the activity directly. Key presses go through press(), which runs queued main-looper work
 * so toasts, dialogs and finish() are visible to the asserts.
 */
package se.zalvetix.protracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowZalvetixLib;

/** What the activity does for the user and the engine besides courses, HTTP and dialogs. */
public class ZalvetixActivityTest extends AppTestBase {

    /**
     * Returns whether the activity consumed the key; idling the main looper afterwards lets posted
     * work run before the caller checks.
     */
    private boolean press(int action, int keyCode) {
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private void back() {
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    }

    @Test
    public void backGoesToTheEngineThenExitsOnSecondPress() {
        startApp();
        // When the engine takes the back key, the activity neither toasts nor finishes.
        ShadowZalvetixLib.backButtonTaken = true;
        back();
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());

        ShadowZalvetixLib.backButtonTaken = false;
        back();
        // The first press the engine does not take only warns.
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        // Letting 2100 ms pass ends the double-press window, so the next press counts as a first
        // press again and the one after it exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back();
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void kioskModeAsksPasswordBeforeExit() {
        startApp();
        activity.EnableKioskMode("4321");
        // In kiosk mode the second press opens the password dialog instead of finishing.
        back();
        back();
        AlertDialog d = alert("passworddialog");
        ((EditText) d.findViewById(R.id.password)).setText("1111");
        // A wrong password keeps the app running.
        click(d, Dialog.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());

        // The clock has not moved, so one more press opens the dialog again.
        back();
        d = alert("passworddialog");
        ((EditText) d.findViewById(R.id.password)).setText("4321");
        click(d, Dialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Exiting by password does not report back to the engine.
        assertTrue(ShadowZalvetixLib.callsOf("passwordDialogCallback").isEmpty());
    }

    @Test
    public void kioskModeSwallowsVolumeKeysAndClosesSystemDialogs() {
        startApp();
        activity.EnableKioskMode("4321");
        // Volume keys are consumed while kiosk mode is on.
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Losing window focus in kiosk mode broadcasts a request to close system dialogs.
        activity.onWindowFocusChanged(false);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, sent.getAction());

        activity.DisableKioskMode();
        assertFalse(activity.isKioskModeActive());
        // After DisableKioskMode the key is no longer consumed.
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void keyboardTextReachesTheEngine() {
        startApp();
        EditText field = ZalvetixActivity.mEditText;
        // The field is shown through the main looper, so it is idled before checking; setting the
        // text already forwards it to the engine.
        activity.OpenKeyboard("abc");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals("abc", field.getText().toString());
        assertEquals("InputTextField(abc)", last("InputTextField"));

        // Each later edit is forwarded with the whole text.
        field.append("d");
        assertEquals("InputTextField(abcd)", last("InputTextField"));
        // Enter on key up finishes the input.
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        assertEquals("InputTextFieldDone()", last("InputTextFieldDone"));

        activity.CloseKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing hides the field with INVISIBLE, so it keeps its layout space.
        assertEquals(View.INVISIBLE, field.getVisibility());
    }

    @Test
    public void deviceFacts() {
        startApp();
        // Words are capitalised, and the manufacturer is put in front only when the model does not
        // already start with it: "acme bay x1" gives "Acme Bay X1", and "X1" gives "Acme X1".
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("acme bay x1");
        assertEquals("Acme Bay X1", activity.GetDeviceName());
        ShadowBuild.setModel("X1");
        assertEquals("Acme X1", activity.GetDeviceName());

        // No active network gives Unknown.
        assertEquals("Unknown", activity.GetConnectionType());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("Ethernet", activity.GetConnectionType());
        // Once Wi-Fi connection info is set, it wins over the Ethernet network that is still
        // active.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("range__5");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("Wifi", activity.GetConnectionType());

        activity.showToast("Hole in one");
        assertEquals("Hole in one", ShadowToast.getTextOfLatestToast());
        // The version text carries the API level the test runs on.
        assertTrue(activity.GetVersionInfo().contains("(API Level: 35)"));
    }

    @Test
    public void restartLeavesCrashMarkerAndSchedulesRelaunch() throws Exception {
        startApp();
        File marker = new File(activity.getExternalFilesDir(null), "app_crashed.dat");
        File state = new File(activity.getExternalFilesDir(null), "state.dat");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // RestartApp writes the crash marker and schedules the activity's relaunch through
        // AlarmManager.
        activity.RestartApp();
        assertTrue(marker.exists());
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ZalvetixActivity.class.getName(), relaunch.getComponent().getClassName());

        touch(state);
        ShadowZalvetixLib.reset();
        // The start after a crash removes the marker but keeps state.dat, and the next normal
        // start removes state.dat.
        startApp();
        assertFalse(marker.exists());
        assertTrue(state.exists());
        ShadowZalvetixLib.reset();
        startApp();
        assertFalse(state.exists());

        activity.KillAppAndStartMarketPlace();
        // getNextScheduledAlarm above removed the relaunch alarm, so peeking now finds the store
        // alarm.
        Intent store = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("market://details?id=se.zalvetix.protracer", store.getDataString());
    }

    @Test
    public void orientationReachesTheEngine() {
        startApp();
        // The startup configuration reports 0, landscape reports 2 and undefined reports -1.
        assertEquals("onOrientationChanged(0)", last("onOrientationChanged"));
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(config);
        assertEquals("onOrientationChanged(2)", last("onOrientationChanged"));
        config.orientation = Configuration.ORIENTATION_UNDEFINED;
        activity.onConfigurationChanged(config);
        assertEquals("onOrientationChanged(-1)", last("onOrientationChanged"));
    }

    @Test
    public void surfaceViewDrivesTheEngine() {
        startApp();
        MyGLSurfaceView view = (MyGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The renderer is a private field, so it is read by reflection to call it without a GL
        // context.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.onDrawFrame(null);
        // Only the first onSurfaceChanged calls init, and later ones call surfaceChanged.
        assertEquals("init(800, 480)", last("init"));
        assertEquals("surfaceChanged(480, 800)", last("surfaceChanged"));
        assertEquals("step()", last("step"));

        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        // The touch reaches the engine later on the GL thread, so the test waits for it.
        await(() -> last("touch") != null);
        assertTrue(last("touch"), last("touch").startsWith("touch(0, 0, 10.0, 20.0, GLThread"));
    }
}
