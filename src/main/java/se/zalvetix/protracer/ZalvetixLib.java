/*
 * Declares the static native entry points of the Protracer library and loads that library when the
 * class is first initialised. Java code passes lifecycle events, sizes, touches, text input, user
 * data and HTTP or download results into native code through these methods, and a few of them
 * return state from it. If loading fails, the error is only logged, and any later call to one of
 * these methods throws UnsatisfiedLinkError.
 */
package se.zalvetix.protracer;

import android.content.res.AssetManager;
import android.util.Log;

public class ZalvetixLib {
    private static String TAG = "Zalvetix";

	public static native void init(int width, int height);

	public static native void step();

    public static native void surfaceChanged(int width, int height);

	public static native void touch(int finger, int action, float mouseX, float mouseY);

	public static native boolean backButton();

	public static native void setInternalFilePath(String path);

	public static native void createAssetManager(AssetManager assetManager, String assetPackage, String courseName);
	public static native void setDeviceID(String deviceID);
	public static native void InputTextField(String text);
	public static native void InputTextFieldDone();
    public static native void onOrientationChanged(int screenOrientation);

	// JNI only supports byte[][] for the name and email arrays
	public static native void receiveMultiplayerNames(boolean ok, byte[][] scornames, byte[][] scoremails);
	/**
	 * The scorecard dialog passes the seek bar progress as both the count and the time, and the
	 * switch state as isShots.
	 */
	public static native void sendScorecard(String mail, int numberofshots, long averagetime, boolean isShots);
	/**
	 * Takes UTF-8 bytes rather than Strings; the user dialog encodes the name and email before
	 * calling.
	 */
	public static native void receiveNameEmail(byte[] scorename, byte[] scoreemail);
    public static native void receiveLongDrivePlayers(boolean ok, int bayId, boolean metric, byte[][] outnames, byte[][] outemails);
    public static native void httpGetOkCallback(int requestIdentifier, String returnStr);

    public static native void httpGetFailedCallback(int requestIdentifier, int requestType, String returnStr);
    public static native void httpPostOkCallback(int requestIdentifier, String returnStr);
    public static native void httpPostFailedCallback(int requestIdentifier, int requestType, String returnStr);
    public static native void reportWifiStatus(String ssid, int level);
    public static native int getCurrentBay();
    public static native boolean isDemoMode();
    public static native void receiveRegisterDeviceInfo(boolean ok, byte[] deviceName, int bay_id);

    public static native void setActivity(ZalvetixActivity activity);

    public static native void receiveAdminMenuChoice(boolean ok, String choice);

    public static native String getServerName();
    public static native void passwordDialogCallback(boolean ok);


    public static native void updateVirtualGolfCourseList(byte[][] courseNames);
    public static native void downloadCourseCallback(boolean ok, byte[] courseId, byte[] courseVer);
    public static native void checkCourseCallback(int requestType, String courseId, String courseVer);

    static {
        try
        {
            // On Android this looks for libProtracer.so in the app's native library directories.
            System.loadLibrary("Protracer");
        } catch( UnsatisfiedLinkError e) {
            // The error is logged at verbose level and not rethrown, so class initialisation still
            // completes.
            Log.v(TAG, "Failed to load so-file");
        }
    }
}
