/*
 * Stand-in for the native engine (libProtracer), which this project does not build: a Robolectric
 * shadow of ZalvetixLib. Each native call is recorded in order as text, "name(arg, arg, ...)",
 * with byte arrays read as UTF-8 and arrays of them as [a, b]. backButton() answers backButtonTaken;
 * other results are plain defaults. Tests call reset() in their set-up.
 */
package stubs;

import android.content.res.AssetManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import se.zalvetix.protracer.ZalvetixActivity;
import se.zalvetix.protracer.ZalvetixLib;

@Implements(value = ZalvetixLib.class, isInAndroidSdk = false)
public class ShadowZalvetixLib {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public static volatile boolean backButtonTaken = false;

    public static void reset() {
        calls.clear();
        backButtonTaken = false;
    }

    /** The recorded calls of that name, oldest first. */
    public static List<String> callsOf(String name) {
        List<String> found = new ArrayList<>();
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(name + "(")) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    private static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(text(args[i]));
        }
        calls.add(sb.append(')').toString());
    }

    private static String text(Object arg) {
        if (arg instanceof byte[]) {
            return new String((byte[]) arg, StandardCharsets.UTF_8);
        }
        if (arg instanceof Object[]) {
            List<String> items = new ArrayList<>();
            for (Object item : (Object[]) arg) {
                items.add(text(item));
            }
            return items.toString();
        }
        if (arg instanceof AssetManager || arg instanceof ZalvetixActivity) {
            return arg.getClass().getSimpleName();
        }
        return String.valueOf(arg);
    }

    /**
     * Robolectric runs this empty body in place of the real ZalvetixLib's static initializer, so
     * nothing in that static block runs under these tests.
     */
    @Implementation protected static void __staticInitializer__() { }
    @Implementation protected static void init(int width, int height) { record("init", width, height); }
    @Implementation protected static void step() { record("step"); }
    @Implementation protected static void surfaceChanged(int width, int height) { record("surfaceChanged", width, height); }
    @Implementation protected static void touch(int finger, int action, float x, float y) {
        record("touch", finger, action, x, y, Thread.currentThread().getName());
    }
    @Implementation protected static boolean backButton() { record("backButton"); return backButtonTaken; }
    @Implementation protected static void setInternalFilePath(String path) { record("setInternalFilePath", path); }
    @Implementation protected static void createAssetManager(AssetManager assetManager, String assetPackage, String courseName) {
        record("createAssetManager", assetManager, assetPackage, courseName);
    }
    @Implementation protected static void setDeviceID(String deviceID) { record("setDeviceID", deviceID); }
    @Implementation protected static void InputTextField(String text) { record("InputTextField", text); }
    @Implementation protected static void InputTextFieldDone() { record("InputTextFieldDone"); }
    @Implementation protected static void onOrientationChanged(int orientation) { record("onOrientationChanged", orientation); }
    @Implementation protected static void receiveMultiplayerNames(boolean ok, byte[][] names, byte[][] emails) {
        record("receiveMultiplayerNames", ok, names, emails);
    }
    @Implementation protected static void sendScorecard(String mail, int shots, long time, boolean isShots) {
        record("sendScorecard", mail, shots, time, isShots);
    }
    @Implementation protected static void receiveNameEmail(byte[] name, byte[] email) { record("receiveNameEmail", name, email); }
    @Implementation protected static void receiveLongDrivePlayers(boolean ok, int bayId, boolean metric, byte[][] names, byte[][] emails) {
        record("receiveLongDrivePlayers", ok, bayId, metric, names, emails);
    }
    @Implementation protected static void httpGetOkCallback(int requestId, String result) { record("httpGetOkCallback", requestId, result); }
    @Implementation protected static void httpGetFailedCallback(int requestId, int requestType, String error) {
        record("httpGetFailedCallback", requestId, requestType, error);
    }
    @Implementation protected static void httpPostOkCallback(int requestId, String result) { record("httpPostOkCallback", requestId, result); }
    @Implementation protected static void httpPostFailedCallback(int requestId, int requestType, String error) {
        record("httpPostFailedCallback", requestId, requestType, error);
    }
    @Implementation protected static void receiveRegisterDeviceInfo(boolean ok, byte[] deviceName, int bayId) {
        record("receiveRegisterDeviceInfo", ok, deviceName, bayId);
    }
    @Implementation protected static void setActivity(ZalvetixActivity activity) { record("setActivity", activity); }
    @Implementation protected static void receiveAdminMenuChoice(boolean ok, String choice) { record("receiveAdminMenuChoice", ok, choice); }
    @Implementation protected static void passwordDialogCallback(boolean ok) { record("passwordDialogCallback", ok); }
    @Implementation protected static void updateVirtualGolfCourseList(byte[][] names) { record("updateVirtualGolfCourseList", (Object) names); }
    @Implementation protected static void downloadCourseCallback(boolean ok, byte[] name, byte[] path) {
        record("downloadCourseCallback", ok, name, path);
    }
    @Implementation protected static void checkCourseCallback(int result, String name, String path) {
        record("checkCourseCallback", result, name, path);
    }
}
