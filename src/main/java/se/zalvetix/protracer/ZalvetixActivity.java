/*
 * Sets up a single full-screen activity that links a GL surface view to ZalvetixLib and keeps the
 * locally stored golf courses in step with a course server. onCreate registers paths, the device
 * ID and the orientation with the library, then fetches the range course list on a background
 * thread. Only that response, or its failure, leads to StartApp, which builds the view and a
 * hidden text field, so nothing is on screen until the fetch finishes. The public show and query
 * methods post their UI work with runOnUiThread, and several HTTP helpers read or rewrite JSON
 * courses.txt files under the external files directory. Kiosk mode lives in shared preferences,
 * and a crash marker file links RestartApp to the next onCreate.
 */
package se.zalvetix.protracer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The process is killed in onDestroy, RestartApp and KillAppAndStartMarketPlace, so nothing kept
 * in these fields or statics lasts beyond one activity instance.
 */
public class ZalvetixActivity extends Activity
{

    /**
     * Set once in onCreate from the screen size class. When true, the immersive fullscreen flags
     * are applied in onCreate and again on every onResume, and the value is passed on to the GL
     * view in StartApp.
     */
    private boolean mIsTablet                      = false;
    /**
     * Armed by the first BACK press that the library does not handle. It is cleared by a 2000 ms
     * timer or when the library takes a later BACK press, and a second press while it is set leads
     * to exit.
     */
    private boolean mDoubleBackToExitPressedOnce   = false;
    /**
     * Guards StartApp so the view is built only once. It also tells onResume whether mView exists
     * yet, because the view is created only after the course fetch returns.
     */
    private boolean mAppStarted                    = false;
    private WifiManager mWifi;
    private HttpSender mClient;
    /**
     * Hold one slot per player for the multiplayer flow. showMultiplayerDialog allocates them and
     * pre-fills earlier values, multiplayerDialogCallback writes each answer at index
     * currentPlayer-1, and the two getters read them by index.
     */
    private String[] mMultiplayerNames;
    private String[] mMultiplayerEmails;
    /**
     * Static reference to the asset manager that StartApp hands to ZalvetixLib.createAssetManager.
     */
    static AssetManager sAssetManager;
    /**
     * Single-line field with zero alpha that StartApp lays over the GL view. OpenKeyboard and
     * CloseKeyboard toggle its visibility and the soft keyboard, and every change to its text is
     * forwarded to ZalvetixLib.
     */
    public static EditText mEditText;
    private String mDeviceID;

    /**
     * Named preference file that holds the kiosk flag and password. It is separate from the
     * activity's own preferences read by getSavedUserName and getSavedEmail.
     */
    private final static String MY_PREFERENCES = "MyPrefs";
    private final static String PREF_KIOSK_MODE = "pref_kiosk_mode";
    private final static String PREF_KIOSK_PASSWORD = "pref_kiosk_password";

    /**
     * Volume-up and volume-down key codes that dispatchKeyEvent swallows in kiosk mode. The raw
     * list holds boxed Integers, and contains with the autoboxed key code matches through
     * Integer.equals.
     */
    private final List blockedKeys = new ArrayList (Arrays.asList(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN));

    private static String TAG = "Zalvetix";

    private boolean mKioskMode  = false;
    private String mKioskPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {       
        // Runs before super.onCreate. RestartApp creates app_crashed.dat just before killing the
        // process. If the marker is present, the last exit was such a restart: the marker is
        // deleted and state.dat is left for this run. Otherwise any state.dat is deleted.
        File f = new File(getApplicationContext().getExternalFilesDir(null) + "/app_crashed.dat");
        if(f.exists()) {
            Log.v("Zalvetix", "Crash file exists, means last exit was a crash.");
            f.delete();
        } else {
            File state_file = new File(getApplicationContext().getExternalFilesDir(null) + "/state.dat");
            if(state_file.exists()) {
                //No crash, so the state-file is no longer needed
                Log.v("Zalvetix", "State file exists, removing it because there was no crash.");
                state_file.delete();
            } else {
                Log.v("Zalvetix", "No state file exists, even though there was a crash.");
            }
        }
        Log.v(TAG, " ");
        Log.v(TAG, " ");
        Log.v(TAG, "Activity.onCreate()");
        Log.v(TAG, "SDK: " + Build.VERSION.SDK_INT);
        // Resets the view guard for this instance, so StartApp builds a fresh view even if the
        // field kept an old value.
        mAppStarted = false;
        super.onCreate(savedInstanceState);
        mClient = new HttpSender();
        mIsTablet =  isTablet(this);

        // getDir creates the private "Data" directory if it is missing. The returned File is
        // ignored, so the call only makes sure the directory exists.
        getApplicationContext().getDir("Data", Context.MODE_PRIVATE);

        // Get the Android Device ID
        mDeviceID = android.provider.Settings.Secure.getString(
            getApplicationContext().getContentResolver(),
            android.provider.Settings.Secure.ANDROID_ID);
        // The internal files path, device ID and activity are handed to the library before the
        // first orientation report and before StartApp calls createAssetManager.
        ZalvetixLib.setInternalFilePath(getFilesDir().getAbsolutePath());
        ZalvetixLib.setDeviceID(mDeviceID);
        ZalvetixLib.setActivity(this);
        // Built on the application context and made fully transparent, so it stays invisible even
        // while VISIBLE. It is only placed in the layout later, by addContentView in StartApp.
        mEditText = new EditText(getApplication());
        mEditText.setSingleLine(true);
        mEditText.setAlpha(0f);

        mEditText.addTextChangedListener(new TextWatcher() {
            // Sends the whole current text after each edit, not just the change. Typing "ab" sends
            // "a" and then "ab", and deleting the "b" sends "a" again.
            public void  afterTextChanged(Editable s){
                ZalvetixLib.InputTextField(s.toString());
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            public void  onTextChanged(CharSequence s, int start, int before, int count){
            }
        });

        //Set initial orientation as well (2 = landscape, 0 = portrait, -1 = undefined)
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            ZalvetixLib.onOrientationChanged(2);
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            ZalvetixLib.onOrientationChanged(0);
        }
        else
        {
            ZalvetixLib.onOrientationChanged(-1);
        }

          // Dismiss the keyguard
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Stored for isProtracerNetworkConnected and GetConnectionType; the connection info
        // returned here is thrown away.
        mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifi.getConnectionInfo();
        Configuration config = this.getResources().getConfiguration();
        Log.v(TAG, "config w x h:" + config.screenWidthDp + " x " + config.screenHeightDp);

        // Immersive sticky fullscreen that hides the status and navigation bars on large screens.
        // The same flags are set again in each onResume.
        if (mIsTablet) {
            getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                                               | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                               | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        // Asynchronous: onCreate returns with no content view. StartApp runs later on the UI
        // thread from the response callback or the error callback of this fetch.
        fetchCourseListFromRange();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK is always consumed by returning true, whether or not the library handled it. Every
        // other key returns false, so normal handling goes on.
        boolean returnValue = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // onExitBtn calls backButton again itself before it applies the double-press logic.
            if (ZalvetixLib.backButton() == false) {
                onExitBtn();
            }
        } else {
            returnValue = false;
        }
        return returnValue;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mView stays null until StartApp has run, which can be after the first pause because the
        // course fetch may still be pending.
        if(mView != null) {
            mView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("Zalvetix", "onDestroy() called!");
        // Ends the whole process once the activity is destroyed, so static fields such as
        // sAssetManager and mEditText never carry over to a new instance.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onResume() {

        super.onResume();
        // The activity is registered again with the view class on every resume.
        MyGLSurfaceView.SetActivity(this);
        // On the first resume mView does not exist yet; StartApp calls mView.onResume itself when
        // it builds the view.
        if (mAppStarted)
        {
            mView.onResume();
        }
        if (mIsTablet) {
            getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                                                   | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                   | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // The network check runs on every resume. The Wi-Fi dialog opens whenever neither a
        // matching SSID nor an Ethernet connection is found, including when no connection info is
        // available.
        if (isProtracerNetworkConnected(mWifi) == false)
            displayWifiDialog();
    }

    public void StartApp()
    {

        // Picks the course to load. The first external course wins, and bundled asset courses are
        // used only when no external course exists. "First" is in the order the directory or asset
        // listing returns. An empty name is logged but StartApp still goes on.
        String courseName = "";
        List<String> externalCourses = getExternalCourses();
        if (externalCourses.size() > 0) {
            courseName = externalCourses.get(0);
        } else {
            List<String> internalCourses = getInternalCourses();
            if (internalCourses.size() > 0) {
                courseName = internalCourses.get(0);
            }
        }
        if (courseName.length() == 0) {
            Log.v("Zalvetix", "No course to load!");
        }
        // Later calls only re-run the course lookup above; the view, asset manager and text field
        // are set up once.
        if(!mAppStarted) {
            //Load setup file from assets
            sAssetManager = this.getAssets();
            // The library gets the asset manager, the absolute external files path and the chosen
            // course name before the view is created.
            ZalvetixLib.createAssetManager(sAssetManager, getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), courseName);

            mView = new MyGLSurfaceView(getApplication(), this);

            mView.setFocusable(true);
            mView.setFocusableInTouchMode(true);
            mView.setKeepScreenOn(true);
            mView.setIsTablet(mIsTablet);
            // setContentView must come first: addContentView adds the transparent text field on
            // top of the existing GL view, so the field is layered above it.
            this.setContentView(mView);
            addContentView(mEditText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

            // The activity's own onResume has already run before this view existed, so the view is
            // resumed here by hand.
            mView.onResume();
            mAppStarted = true;
        }
    }

    /**
     * Starts from true. The SSID is stripped of one leading and one trailing double quote and
     * upper-cased before the three substring tests, so "\"my__net\"" becomes MY__NET and matches
     * "__". With no match, the result stays true only if the active network is Ethernet. Any null
     * along the way, such as missing connection info, SSID or active network, raises a
     * NullPointerException that is caught as false.
     */
    private boolean isProtracerNetworkConnected(WifiManager lWifi) {
        boolean wifiConnected = true;
        try {
             WifiInfo info = mWifi.getConnectionInfo();
             if (
                 info.getSSID().toUpperCase().replaceAll("^\"|\"$", "").contains("PROTRACER") == false &&
                 info.getSSID().toUpperCase().replaceAll("^\"|\"$", "").contains("RTAN") == false &&
                 info.getSSID().toUpperCase().replaceAll("^\"|\"$", "").contains("__") == false
             )
             {
                 //Maybe the device is connected via ethernet instead..
                 ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                 NetworkInfo info_eth = conMgr.getActiveNetworkInfo();

                 //Check what type we are connected to
                 if (info_eth.getType() != ConnectivityManager.TYPE_ETHERNET) {
                     wifiConnected = false;
                 }
             }
        } catch (NullPointerException e) {
             wifiConnected = false;
        }
        return wifiConnected;
    }

    private void displayWifiDialog() {

        // Posted to the UI thread so the fragment transaction runs there even when the caller is
        // on another thread.
        runOnUiThread(new Runnable() {
            public void run() {
                WifiDialogFragment mWifiDialog = new WifiDialogFragment();
                mWifiDialog.show(getFragmentManager(), "wifi");
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(TAG, "Activity.onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        // Same mapping as in onCreate: landscape 2, portrait 0, anything else -1.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            ZalvetixLib.onOrientationChanged(2);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            ZalvetixLib.onOrientationChanged(0);
        }
        else
        {
            ZalvetixLib.onOrientationChanged(-1);
        }
        Log.v(TAG, "config w x h:" + newConfig.screenWidthDp + " x " + newConfig.screenHeightDp);
    }

    /**
     * If the library handles BACK, the exit sequence is reset. A second unhandled press within
     * 2000 ms exits, but in kiosk mode only after the stored password is entered. A first press
     * arms the flag and shows a toast.
     */
    public void onExitBtn() {
        if (ZalvetixLib.backButton()) {
            mDoubleBackToExitPressedOnce = false;
        } else if (mDoubleBackToExitPressedOnce) {
            if (isKioskModeActive()) {
                PasswordDialogFragment mPasswordDialog = new PasswordDialogFragment();
                SharedPreferences sp = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
                Bundle args = new Bundle();
                // The password comes from MY_PREFERENCES as saved by EnableKioskMode, or "" if
                // none was ever stored. A wrong entry does nothing and leaves the activity
                // running.
                args.putString("mPassword", sp.getString(PREF_KIOSK_PASSWORD, ""));
                mPasswordDialog.setArguments(args);
                mPasswordDialog.SetCallbacks(new PasswordDialogFragment.CallbackInterface() {
                    @Override
                    public void onCorrectPassword() {
                        finish();
                    }
                    @Override
                    public void OnIncorrectPassword() {
                    }
                });
                mPasswordDialog.show(getFragmentManager(), "passworddialog");
            }
            else
                finish();
        } else {
            mDoubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();

            // After 2000 ms the flag is cleared, so two presses three seconds apart each just show
            // the toast again.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mDoubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * The name arrives as UTF-8 bytes and is decoded here; if decoding fails, the dialog shows an
     * empty name. The email is passed through as is.
     */
    public void showUserDialog(byte[] name, final String email)
    {
        String nstr = "";
        try {
            nstr = new String(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String name_str = nstr;
        runOnUiThread(new Runnable() {
            public void run() {
                UserDialogFragment mUserDialog = new UserDialogFragment();
                mUserDialog.setName(name_str);
                mUserDialog.setEmail(email);
                mUserDialog.show(getFragmentManager(), "userInfo");
            }
        });
    }

    /**
     * The three bucket sizes and three time sizes are handed to the scorecard dialog unchanged.
     */
    public void showScorecardDialog(final int bucketSize1, final int bucketSize2, final int bucketSize3, final int timeSize1, final int timeSize2, final int timeSize3)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                ScorecardDialogFragment mScoreDialog = new ScorecardDialogFragment();
                mScoreDialog.setBucketSizes(bucketSize1, bucketSize2, bucketSize3);
                mScoreDialog.setTimeSizes(timeSize1, timeSize2, timeSize3);
                mScoreDialog.show(getFragmentManager(), "scorecard");
            }
        });
    }

    public void showMultiplayerDialog(final int numPlayers, final String[] prevNames, final String[] prevEmails)
    {
        // Copies at most numPlayers earlier entries. With numPlayers 3 and two previous names,
        // slots 0 and 1 are filled and slot 2 stays null. With five previous names, only the first
        // three are kept.
        final int namesLength = Math.min(numPlayers, prevNames.length);
        final int emailsLength = Math.min(numPlayers, prevEmails.length);
        mMultiplayerNames = new String[numPlayers];
        mMultiplayerEmails = new String[numPlayers];
        for (int i=0; i<namesLength; i++)
        {
            mMultiplayerNames[i] = prevNames[i];
        }
        for (int i=0; i<emailsLength; i++)
        {
            mMultiplayerEmails[i] = prevEmails[i];
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // Starts the chain at player 1 with all players still to enter;
                // multiplayerDialogCallback moves it forward one player at a time.
                showMultiplayerDialogWorker(numPlayers, numPlayers, 1);
            }
        });
    }

    /**
     * Bays and earlier player lists go to the dialog as Bundle arguments, and the result comes
     * back through longDriveDialogCallback.
     */
    public void showLongDriveDialog(final int[] bays, final String[] prevNames, final String[] prevEmails)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                LongDriveDialogFragment longDriveDialog = new LongDriveDialogFragment();
                Bundle args = new Bundle();
                args.putIntArray("mBays", bays);
                args.putStringArray("mPlayerNames", prevNames);
                args.putStringArray("mPlayerEmails", prevEmails);
                longDriveDialog.setArguments(args);
                longDriveDialog.show(getFragmentManager(), "longdrive");
            }
        });
    }

    /**
     * On cancel, the library gets false, bay 0, non-metric and zero-length arrays. Otherwise both
     * arrays are sized from player_names and player_emails is read at the same indices, so it must
     * hold at least as many entries. An encoding failure blanks both the name and the email at
     * that index.
     */
    public void longDriveDialogCallback(boolean ok, int bay_id, boolean metric, ArrayList<String> player_names, ArrayList<String> player_emails)
    {
        if (ok == false)
        {
            byte names[][] = new byte[0][0];
            byte emails[][] = new byte[0][0];
            ZalvetixLib.receiveLongDrivePlayers (false, 0, false, names, emails);
        }
        else
        {
            byte names[][] = new byte[player_names.size()][];
            byte emails[][] = new byte[player_names.size()][];
            for (int i=0; i<player_names.size(); i++)
            {
                try {
                    names[i] = player_names.get(i).getBytes("UTF-8");
                    emails[i] = player_emails.get(i).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    names[i] = new byte[0];
                    emails[i] = new byte[0];
                    e.printStackTrace();
                }
            }

            ZalvetixLib.receiveLongDrivePlayers (true, bay_id, metric, names, emails);
        }
    }

    /**
     * An index at or beyond the array length returns "". Slots never filled by earlier values or
     * callbacks return null.
     */
    public String GetMultiplayerEmail (int index)
    {
      if (index >= mMultiplayerEmails.length)
          return "";

      return mMultiplayerEmails[index];
    }

    public String GetMultiplayerName (int index)
    {
      if (index >= mMultiplayerNames.length)
          return "";

      return mMultiplayerNames[index];
    }

    /**
     * Each call shows one dialog. The next one is opened only from multiplayerDialogCallback, so
     * only one multiplayer dialog is up at a time.
     */
    public void showMultiplayerDialogWorker (int totalPlayers, int numPlayersLeft, int currentPlayer)
    {

        //Shows the dialog for one player; multiplayerDialogCallback opens it again for the next one
        MultiplayerDialogFragment mMultiplayerDialog = MultiplayerDialogFragment.newInstance(totalPlayers, currentPlayer, numPlayersLeft);
        mMultiplayerDialog.show(getFragmentManager(), "multiplayer");

    }

    /**
     * Cancelling at any player sends false with empty arrays and ends the chain. Already stored
     * entries stay in the fields.
     */
    public void multiplayerDialogCallback (int totalPlayers, int currentPlayer, String username, String email, int numPlayersLeft, boolean ok)
    {
        if(ok == false)
        {
            byte names[][] = new byte[0][0];
            byte emails[][] = new byte[0][0];
            ZalvetixLib.receiveMultiplayerNames(false, names, emails);
        }
        else
        {
            // With 2 players, the first callback (currentPlayer 1, left 2) drops to 1 and opens
            // player 2. The second (currentPlayer 2, left 1) drops to 0 and sends both arrays.
            numPlayersLeft--;
            mMultiplayerNames[currentPlayer-1] = username;
            mMultiplayerEmails[currentPlayer-1] = email;
            if (numPlayersLeft<1)
            {
                // Names and emails are UTF-8 encoded for the library. A null slot would have no
                // bytes to encode, so every slot must have been filled by then.
                byte names[][] = new byte[mMultiplayerNames.length][];
                for( int i=0; i<mMultiplayerNames.length; i++)
                {
                    try {
                        names[i] = mMultiplayerNames[i].getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        names[i] = new byte[0];
                        e.printStackTrace();
                    }
                }

                byte emails[][] = new byte[mMultiplayerEmails.length][];
                for( int i=0; i<mMultiplayerEmails.length; i++)
                {
                    try {
                        emails[i] = mMultiplayerEmails[i].getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        emails[i] = new byte[0];
                        e.printStackTrace();
                    }
                }

                ZalvetixLib.receiveMultiplayerNames(true, names, emails);
            }
            else
            {
                showMultiplayerDialogWorker(totalPlayers, numPlayersLeft, currentPlayer+1);
            }

        }
    }

    /**
     * The expected password goes to the admin dialog as the "mPassword" argument.
     */
    public void showAdminDialog(final String password )
    {
        runOnUiThread(new Runnable() {
            public void run() {
                AdminDialogFragment mAdminDialog = new AdminDialogFragment();
                Bundle args = new Bundle();
                args.putString("mPassword", password);
                mAdminDialog.setArguments(args);
                mAdminDialog.show(getFragmentManager(), "admindialog");
            }
        });
    }

    /**
     * Same argument key as the kiosk exit dialog in onExitBtn, but no callbacks are attached here.
     */
    public void showPasswordDialog(final String password )
    {
        runOnUiThread(new Runnable() {
            public void run() {
                PasswordDialogFragment mPasswordDialog = new PasswordDialogFragment();
                Bundle args = new Bundle();
                args.putString("mPassword", password);
                mPasswordDialog.setArguments(args);
                mPasswordDialog.show(getFragmentManager(), "passworddialog");
            }
        });
    }

    public void showAdminMenuDialog()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                AdminMenuDialogFragment mAdminMenuDialog = new AdminMenuDialogFragment();
                mAdminMenuDialog.show(getFragmentManager(), "adminmenudialog");
            }
        });
    }

    /**
     * The bay IDs go to the registration dialog as an int array argument.
     */
    public void showRegDeviceDialog(final int [] bays)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                RegisterDeviceDialogFragment mRegDeviceDialog = new RegisterDeviceDialogFragment();
                Bundle args = new Bundle();
                args.putIntArray("mBays", bays);
                mRegDeviceDialog.setArguments(args);
                mRegDeviceDialog.show(getFragmentManager(), "regdevice");
            }
        });
    }

    /**
     * Returns local time as a 24-hour, zero-padded "HH:MM" string; 9:05 pm gives "21:05".
     */
    public String getSystemTime(int type) {
        Time now = new Time();
        now.setToNow();
        return now.format("%H:%M");
    }


    /**
     * These three each return one zero-padded two-digit field of the current local time, for
     * example "07".
     */
    public String getSystemHour() {
        Time now = new Time();
        now.setToNow();
        return now.format("%H");
    }

    public String getSystemMinute() {
        Time now = new Time();
        now.setToNow();
        return now.format("%M");
    }

    public String getSystemSecond() {
        Time now = new Time();
        now.setToNow();
        return now.format("%S");
    }

    /**
     * Reads the activity's private preferences, not MY_PREFERENCES, under a key taken from a
     * string resource. A missing value becomes a zero-length byte array.
     */
    public byte[] getSavedUserName () {
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        String savedName = sharedPref.getString(getString(R.string.saved_username), "");
        try
         {
          return savedName.getBytes("UTF-8");
         }
         catch(UnsupportedEncodingException e)
         {
            e.printStackTrace();
            return new byte[0];
         }
    }

    public byte[] getSavedEmail () {
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        String savedEmail = sharedPref.getString(getString(R.string.saved_email), "");
        try
         {
          return savedEmail.getBytes("UTF-8");
         }
         catch(UnsupportedEncodingException e)
         {
           e.printStackTrace();
           return new byte[0];
         }
    }

    /**
     * Reads ANDROID_ID fresh on every call, from the same source as mDeviceID in onCreate.
     */
    public String getDeviceId(int foo) {
        return android.provider.Settings.Secure.getString(
            getApplicationContext().getContentResolver(),
            android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Forwards unchanged to the HttpSender built in onCreate; requestId is passed along so replies
     * can be matched to requests.
     */
    public void httpGet(final String http_path, String[] headerFields, String[] headerValues, int numHeaders, float timeout, int requestId) {

        mClient.httpGet(http_path, headerFields, headerValues, numHeaders, timeout, requestId);
    }

    public void httpPost(final String http_path, String body, String[] headerFields, String[] headerValues, int numHeaders, float timeout, int requestId) {

        mClient.httpPost(http_path, body, headerFields, headerValues, numHeaders, timeout, requestId);
    }

    /**
     * The short toast is centered on screen and posted to the UI thread.
     */
    public void showToast(final String text)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(ZalvetixActivity.this, text,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Masks the screen layout down to its size class and accepts large and extra-large, so normal
     * and small screens give false.
     */
    private static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the names of subdirectories of courses/ in external storage that directly contain a
     * course.xml file. Other files and directories without that file are skipped.
     */
    private List<String> getExternalCourses() {
        List<String> retList = new ArrayList<String>();
        File externalDir = new File(getApplicationContext().getExternalFilesDir(null), "courses/");
        if(externalDir.isDirectory()) {
            for(File inFile : externalDir.listFiles()) {
                if(inFile.isDirectory()) {
                    for(String s : inFile.list()) {
                        //We only care if the "course.xml" is found:
                        if(s.equals("course.xml")) {
                            retList.add(inFile.getName());
                            break;
                        }
                    }
                }
            }
        }
        return retList;
    }

    /**
     * Does the same scan on the bundled assets. An IOException stops the scan and returns whatever
     * was collected so far.
     */
    private List<String> getInternalCourses() {
        List<String> retList = new ArrayList<String>();
        String path = "courses";
        try {
            String files[] = getAssets().list(path);
            if(files.length > 0) {
                //At least one course is provided
                for(String inFile : files) {
                    String[] course_content = getAssets().list(path + "/" + inFile);
                    for(String s : course_content) {
                        //We only care if the "course.xml" is found:
                        if(s.equals("course.xml")) {
                            retList.add(inFile);
                            break;
                        }
                    }
                }
            }
        } catch(IOException e) {
            //Do nothing
        }
        return retList;
    }

    /**
     * Reads courses/courses.txt and looks for an entry with the given name whose directory exists.
     * Only the first such entry decides: equal size returns true, any other size breaks out and
     * returns false. A missing file or bad JSON also gives false.
     */
    private boolean isCourseAlreadyOnDevice(String courseName, String courseFile, int courseSize) {
        //First check if the file courses.txt even exists:
        String path = getApplicationContext().getExternalFilesDir(null) + "/courses/";
        File courses_file = new File(path + "courses.txt");
        if(courses_file.exists() && courses_file.isFile()) {
            try {
                Scanner scanner = new Scanner(courses_file);
                // With the \Z delimiter, the whole file is read as a single token.
                String content = scanner.useDelimiter("\\Z").next();
                scanner.close();
                JSONObject root = new JSONObject(content);
                JSONArray courses = root.getJSONArray("courses");
                for(int i = 0; i < courses.length(); i++) {
                    JSONObject course = courses.getJSONObject(i);
                    String name = course.getString("name");
                    File old_course = new File(path + name);
                    if(name.equals(courseName) && old_course.isDirectory()) {
                        int size = course.getInt("size");
                        if(size == courseSize) {
                            //The course already exists!
                            return true;
                        }
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Handles the range course listing on the UI thread, using only the first course in the list.
     */
    private void httpGetMapInfoResponseCallback(String result) {
        try {
            JSONObject root = new JSONObject(result);
            JSONArray courses = root.getJSONArray("courses");
            if(courses.length() > 0) {
                JSONObject course = courses.getJSONObject(0);
                final String name = course.getString("name");
                final String path = course.getString("path");
                final int size = course.getInt("size");
                // An up-to-date course starts the app at once. Otherwise the download dialog gets
                // the path, name and size, and StartApp is not called on that branch here.
                if(isCourseAlreadyOnDevice(name, path, size)) {
                    StartApp();
                } else {
                    //Ask to download the range course
                    DownloadRangeCourse dialog = new DownloadRangeCourse();
                    Bundle args = new Bundle();
                    args.putString("mCoursePath", path);
                    args.putString("mCourseName", name);
                    args.putInt("mCourseSize", size);
                    dialog.setArguments(args);
                    dialog.show(getFragmentManager(), "dlrangecoursedialog");
                }
            } else {
                //Delete any other course on device!
                File externalDir = new File(getApplicationContext().getExternalFilesDir(null), "courses/");
                if(externalDir.isDirectory()) {
                    for(File inFile : externalDir.listFiles()) {
                        if(!inFile.getName().equals("virtual_golf"))
                            deleteRecursiveDirectory(inFile);
                    }
                }

                StartApp();
            }
        } catch(JSONException e) {
            // On bad JSON the app still starts with whatever courses are already on the device.
            Log.v("Zalvetix", "Unable to parse json object when trying to get course info.");
            StartApp();
        }
    }

    private void httpGetMapInfoErrorCallback(int errorCode, String errorDescription) {
        // Any network failure also leads to StartApp, so startup never waits on the server beyond
        // the fetch itself.
        Log.v("Zalvetix", "Error (" + errorCode + ") while trying to get course info. Error message: " + errorDescription);
        StartApp();
    }

    private void fetchCourseListFromRange() {
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... args) {
                HttpClient lClient = new DefaultHttpClient();
                String path = "http://courses.example:7080/courses/Course_Ver_6/all/range";
                URI uri;
                // Only the connection timeout, 5000 ms, is set on the client parameters.
                int timeout = 5000;

                try {
                    uri = new URI(path);
                    HttpParams params = lClient.getParams();
                    HttpConnectionParams.setConnectionTimeout(params, timeout);
                    final HttpGet request = new HttpGet(uri);
                    HttpResponse response = lClient.execute(request);
                    final String result = EntityUtils.toString(response.getEntity());
                    // The result is passed to the UI thread, because the callback may show a
                    // dialog or build views in StartApp.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            httpGetMapInfoResponseCallback(result);
                        }
                    });
                } catch(URISyntaxException ex) {
                    //We sent in an illegal HTTP request format. That's bad:
                    Log.e("Zalvetix", "Illegal HTTP request: " + path);
                    final String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "URISyntaxException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            httpGetMapInfoErrorCallback(2, error_description);
                        }
                    });
                }
                catch(org.apache.http.client.ClientProtocolException ex) {
                    //ClientProtocolException. Was not able to send GET.
                    Log.e("Zalvetix", "ClientProtocolException in HTTP Client execution!");
                    Log.e("Zalvetix", "GET: " + path);
                    // ClientProtocolException is a subclass of IOException, so its catch must come
                    // before the IOException catch, or that later catch would make it unreachable.
                    final String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "ClientProtocolException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            httpGetMapInfoErrorCallback(2, error_description);
                        }
                    });
                }
                catch(java.io.IOException ex) {
                    //IOException. Was not able to send GET.
                    Log.e("Zalvetix", "IOException in HTTP Client execution!");

                    final String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "IOException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // IOException failures report code 0 to the error callback; the URI,
                            // protocol and illegal-state failures report code 2.
                            httpGetMapInfoErrorCallback(0, error_description);
                        }
                    });
                }
                catch(IllegalStateException ex) {
                    //IllegalState in the connection.
                    Log.e("Zalvetix", "IllegalStateException in HTTP Client execution!");
                    final String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "IllegalStateException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            httpGetMapInfoErrorCallback(2, error_description);
                        }
                    });
                }
                finally {
                    // Runs on every path, success or failure, and shuts down the one-off client's
                    // connection manager.
                    lClient.getConnectionManager().shutdown();
                }
                return null;
            }
        };
        // The thread pool executor lets this fetch run in parallel with other AsyncTasks instead
        // of queueing behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setIdleMode(boolean idling)
    {
    }

    /**
     * setText fires the text watcher, so the library receives myText right away. Focus must be
     * granted before showSoftInput; if it is refused, the keyboard is not shown and only a log
     * line is written.
     */
    public void OpenKeyboard(final String myText) {
        Log.v(TAG, "OpenKeyboard()");
        runOnUiThread(new Runnable() {
            public void run() {
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                mEditText.setText(myText);
                mEditText.setVisibility(View.VISIBLE);
                if(mEditText.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEditText, 0);
                } else {
                    Log.v(TAG, "Focus failed");
                }
            }
        });
    }

    /**
     * Hides the field again and closes the soft keyboard using the field's window token.
     */
    public void CloseKeyboard() {
        runOnUiThread(new Runnable() {
            public void run() {
                mEditText.setVisibility(View.INVISIBLE);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // ENTER tells the library the text entry is done. Returning false leaves the key event to
        // normal handling.
        if(keyCode == KeyEvent.KEYCODE_ENTER) {
            ZalvetixLib.InputTextFieldDone();
            Log.v(TAG, "ENTER Up");
        }
        return false;
    }

    /**
     * Reads courses/virtual_golf/courses.txt. The first entry with the same name and an existing
     * directory decides the result: true only when its size equals courseSize. No match, a missing
     * file or bad JSON gives false.
     */
    public boolean VirtualGolfCheckCourseEntry(String courseName, int courseSize) {
        String path = getApplicationContext().getExternalFilesDir(null) + "/courses/virtual_golf/";
        File courses_file = new File(path + "courses.txt");
        if(courses_file.exists() && courses_file.isFile()) {
            try {
                Scanner scanner = new Scanner(courses_file);
                String content = scanner.useDelimiter("\\Z").next();
                scanner.close();
                JSONObject root = new JSONObject(content);
                JSONArray courses = root.getJSONArray("courses");
                for(int i = 0; i < courses.length(); i++) {
                    JSONObject course = courses.getJSONObject(i);
                    String name = course.getString("name");
                    File old_course = new File(path + name);
                    if(name.equals(courseName) && old_course.isDirectory()) {
                        int size = course.getInt("size");
                        return size == courseSize;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    //Get info about the course, are there any updates?
    public void VirtualGolfCoursesResponse(String response, String courseName, String coursePath) {
        // Reports to the library: 0 if a server course with matching name and path is installed at
        // the same size, 1 if it needs a download, and 2 if it is not listed or the JSON fails.
        // For code 2, underscores in the name become spaces, so old_course is reported as "old
        // course".
        try {
            JSONObject root = new JSONObject(response);
            JSONArray courses = root.getJSONArray("courses");
            for(int i = 0; i < courses.length(); i++) {
                JSONObject course = courses.getJSONObject(i);
                String name = course.getString("name");
                String path = course.getString("path");
                int size = course.getInt("size");
                if(name.equals(courseName) && path.equals(coursePath)) {
                    if(VirtualGolfCheckCourseEntry(courseName, size)) {
                        //Course already on the device
                        ZalvetixLib.checkCourseCallback(0, courseName, path);
                    } else {
                        //There's a course that needs to be downloaded
                        ZalvetixLib.checkCourseCallback(1, courseName, path);
                    }
                    return;
                }
            }
            //The chosen course could not be found on the web service:
            ZalvetixLib.checkCourseCallback(2, courseName.replaceAll("_", " "), "");
        } catch(JSONException e) {
            Log.v("Zalvetix", "Unable to parse json object when trying to get course info.");
            ZalvetixLib.checkCourseCallback(2, courseName.replaceAll("_", " "), "");
        }
    }

    /**
     * Fetches the course listing at http_path on a background thread and checks courseName against
     * it through VirtualGolfCoursesResponse.
     */
    public void CheckCourse(final String courseName, final String http_path)
    {
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... args) {
                HttpClient lClient = new DefaultHttpClient();
                // http_path is appended as is to the fixed server base, and the same string is
                // later compared with each course's path field.
                String path = "http://courses.example:7080/" + http_path;
                URI uri;
                int timeout = 5000;

                try {
                    uri = new URI(path);
                    HttpParams params = lClient.getParams();
                    HttpConnectionParams.setConnectionTimeout(params, timeout);
                    final HttpGet request = new HttpGet(uri);
                    HttpResponse response = lClient.execute(request);
                    final String result = EntityUtils.toString(response.getEntity());
                    // A successful reply is handled on the UI thread. Each failure below reports
                    // code 2 straight from this background thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            VirtualGolfCoursesResponse(result, courseName, http_path);
                        }
                    });
                } catch(URISyntaxException ex) {
                    //We sent in an illegal HTTP request format. That's bad:
                    Log.e("Zalvetix", "Illegal HTTP request: " + path);
                    String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "URISyntaxException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    ZalvetixLib.checkCourseCallback(2, courseName.replaceAll("_", " "), "");
                }
                catch(org.apache.http.client.ClientProtocolException ex) {
                    //ClientProtocolException. Was not able to send GET.
                    Log.e("Zalvetix", "ClientProtocolException in HTTP Client execution!");
                    Log.e("Zalvetix", "GET: " + path);
                    String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "ClientProtocolException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    ZalvetixLib.checkCourseCallback(2, courseName.replaceAll("_", " "), "");
                }
                catch(java.io.IOException ex) {
                    //IOException. Was not able to send GET.
                    Log.e("Zalvetix", "IOException in HTTP Client execution!");
                    String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "IOException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    ZalvetixLib.checkCourseCallback(2, courseName.replaceAll("_", " "), "");
                }
                catch(IllegalStateException ex) {
                    //IllegalState in the connection.
                    Log.e("Zalvetix", "IllegalStateException in HTTP Client execution!");
                    String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "IllegalStateException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    ZalvetixLib.checkCourseCallback(2, courseName.replaceAll("_", " "), "");
                }
                finally {
                    lClient.getConnectionManager().shutdown();
                }
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Leaves the crash marker that the next onCreate looks for, schedules this activity to launch
     * again about 1000 ms from now, then kills the process. The relaunch depends entirely on the
     * alarm, since nothing runs after killProcess.
     */
    public void RestartApp() {
        File f = new File(getApplicationContext().getExternalFilesDir(null) + "/app_crashed.dat");
        if(!f.exists()) {
            try {
                f.createNewFile();
            }
            catch (java.io.IOException e) {
                Log.v("Zalvetix", "Could not create crash file!");
            }
        }
        Intent mStartActivity = new Intent(this, this.getClass());
        int mPendingIntentId = 0;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,  0);
        AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        // An RTC alarm fires at that wall-clock time but does not wake a sleeping device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Schedules the store details page for this package about 1000 ms ahead, then kills the
     * process, without writing the crash marker.
     */
    public void KillAppAndStartMarketPlace() {
        Intent mStartActivity = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.zalvetix.protracer"));
        int mPendingIntentId = 0;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,  0);
        AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved first. The trailing
     * separator stops a sibling from matching: with base /x/virtual_golf, the path
     * /x/virtual_golf_old fails the test because it does not start with "/x/virtual_golf/".
     */
    private static boolean isInsideDirectory(File base, File child) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return child.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Deletes children first, because File.delete does not remove a non-empty directory.
     * Individual delete results are not checked.
     */
    private void deleteRecursiveDirectory(File fileOrDirectory) {
        if(fileOrDirectory.isDirectory()) {
            for(File child : fileOrDirectory.listFiles()) {
                deleteRecursiveDirectory(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Returns a new array without the element at pos: [a,b,c] with pos 1 gives [a,c], and a pos
     * outside the range gives a full copy.
     */
    private JSONArray RemoveJSONArray(JSONArray jarray, int pos)
    {
        JSONArray Njarray=new JSONArray();
        try
        {
            for(int i=0;i<jarray.length();i++)
            {
                if(i!=pos)
                    Njarray.put(jarray.get(i));
            }
        }catch (Exception e)
        {
             e.printStackTrace();
        }
        return Njarray;
    }

    /**
     * Syncs virtual_golf with the server listing. Every folder on disk, and every courses.txt
     * entry whose folder is missing, starts on the removal list. Server courses with the same name
     * and size are kept, and all others are queued for download. Example: server A:10 B:20 C:5,
     * file A:10 B:15 D:7, folders A B E. The removal list is B E D, the file keeps only A, and the
     * library gets A, B, C.
     */
    private void CompareCourses(String response) {
        List<String> coursesNeedsDownload = new ArrayList<String>();
        List<String> coursesAlreadyInstalled = new ArrayList<String>();
        List<String> removeCoursesFromDevice = new ArrayList<String>();
        try {
            String courses_path = getApplicationContext().getExternalFilesDir(null) + "/courses/virtual_golf/";
            JSONArray local_courses;

            //Make sure the courses directory exists
            File courses_dir = new File(courses_path);
            // The folder is created first so that the listing below and the later write of
            // courses.txt have a directory to work in.
            if(!courses_dir.exists())
            {
                courses_dir.mkdirs();
            }

            //Add all found directory in the course dir to the list of
            //found courses, in case there is an old directory no longer
            //in the "courses.txt" file.
            FilenameFilter directoryFilter =
                new FilenameFilter() {
                    public boolean accept(File current, String name)
                    {
                        return new File(current, name).isDirectory();
                    }
                };
            // Every folder on disk starts out marked for removal; only courses confirmed at the
            // server's size are taken off this list.
            String [] directories = courses_dir.list(directoryFilter);
            for(int d=0;d<directories.length;d++)
            {
               removeCoursesFromDevice.add(directories[d]);
            }

            File courses_file = new File(courses_path + "courses.txt");
            if(courses_file.exists() && courses_file.isFile()) {
                //There is a courses.txt file containing installed courses, let's parse it and compare!

                //Read the JSON data from the file
                Scanner scanner = new Scanner(courses_file);
                String content = scanner.useDelimiter("\\Z").next();
                scanner.close();
                JSONObject root = new JSONObject(content);
                local_courses = root.getJSONArray("courses");


                //Go through the local course list, for each course, check if its folder is still there.
                //If it is not, add it to a list of courses to delete from "courses.txt" further down in the code.
                for(int n = 0; n < local_courses.length(); n++) {
                    JSONObject local_course = local_courses.getJSONObject(n);
                    String local_course_name = local_course.getString("name");
                    // A courses.txt entry whose folder is missing is marked so that its entry is
                    // dropped from the file below.
                    File course_dir = new File(getApplicationContext().getExternalFilesDir(null) + "/courses/virtual_golf/" + local_course_name);
                    if( !course_dir.exists() || !course_dir.isDirectory() )
                    {
                        //The course is in the list, but the directory does not exist, remove it later.
                        removeCoursesFromDevice.add(local_course_name);
                    }
                }

            } else {
                //courses.txt does not exist, start with an empty list; it is written further down.
                local_courses = new JSONArray();
            }

            //Now, parse the JSON data retrieved from the server
            JSONObject root = new JSONObject(response);
            JSONArray courses = root.getJSONArray("courses");

            //Loop through the courses on the server
            for(int i = 0; i < courses.length(); i++) {
                JSONObject course = courses.getJSONObject(i);
                String name = course.getString("name");
                int size = course.getInt("size");

                boolean course_taken_care_of = false;
                //Loop through the already installed courses
                for(int j = 0; j < local_courses.length(); j++) {
                    JSONObject local_course = local_courses.getJSONObject(j);
                    String local_name = local_course.getString("name");
                    int local_size = local_course.getInt("size");

                    // Names are matched exactly. A size mismatch leaves the old folder on the
                    // removal list, so it is deleted before the new copy is downloaded.
                    if(local_name.equals(name)) {
                        //They have the same name, now compare the size. If the size is different
                        //we must replace the old one, and if it is the same, no need to update.
                        course_taken_care_of = true;
                        if(local_size == size) {
                            //No need to download this course!
                            coursesAlreadyInstalled.add(local_name);

                            // Walks backwards so that remove(k) does not shift entries that are
                            // still to be checked; every copy of the name is taken off.
                            for(int k=removeCoursesFromDevice.size()-1;k>=0;k--)
                            {
                                if(removeCoursesFromDevice.get(k).equals(name))
                                    removeCoursesFromDevice.remove(k);
                            }
                        } else {
                            //The name is equal, but not the size. Add to download list!
                            coursesNeedsDownload.add(local_name);
                        }

                        //We're done
                        break;
                    }
                }

                //If the name could not be found, we need to download this course so add it to that list now.
                if(!course_taken_care_of) {
                    // Server courses missing from courses.txt are downloaded, and any folder of
                    // that name on disk stays marked and is deleted.
                    coursesNeedsDownload.add(name);
                }
            }

            JSONObject new_root = new JSONObject();

            for(int i=0;i<removeCoursesFromDevice.size();i++)
            {
               File dir = new File(getApplicationContext().getExternalFilesDir(null) + "/courses/virtual_golf/" + removeCoursesFromDevice.get(i));
               // Folders are deleted only when they resolve inside courses_dir, so a listed name
               // containing ".." cannot reach outside it.
               if(dir.exists() && dir.isDirectory() && isInsideDirectory(courses_dir, dir)) {
                   deleteRecursiveDirectory(dir);
               }
               // Scans backwards and rebuilds the array with RemoveJSONArray for each matching
               // entry, so every entry with that name is dropped.
               for(int j = local_courses.length()-1; j >= 0; j--) {
                   JSONObject loc_course = local_courses.getJSONObject(j);
                   String loc_course_name = loc_course.getString("name");
                   if(removeCoursesFromDevice.get(i).equals(loc_course_name)) {
                       local_courses = RemoveJSONArray(local_courses, j);
                   }
               }
            }
            // The rewritten file keeps only the courses confirmed as installed. Courses queued for
            // download are not added here.
            new_root.put("courses", local_courses);

            //Now write the courses.txt again
            String json_string = new_root.toString();
            FileOutputStream fout = new FileOutputStream(courses_file.getAbsolutePath());
            // getBytes without arguments writes the JSON in the platform default charset.
            fout.write(json_string.getBytes());
            fout.close();

            // The library gets installed courses first, then courses that need a download, each as
            // UTF-8 bytes.
            byte[][] courseList = new byte[coursesAlreadyInstalled.size() + coursesNeedsDownload.size()][];
            int index = 0;
            for(int i = 0; i < coursesAlreadyInstalled.size(); i++) {
                try {
                    courseList[index] = coursesAlreadyInstalled.get(i).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    courseList[index] = new byte[0];
                    e.printStackTrace();
                }
                index++;
            }
            for(int i = 0; i < coursesNeedsDownload.size(); i++) {
                try {
                    courseList[index] = coursesNeedsDownload.get(i).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    courseList[index] = new byte[0];
                    e.printStackTrace();
                }
                index++;
            }
            ZalvetixLib.updateVirtualGolfCourseList(courseList);
        } catch(JSONException e) {
            // Any parse, file or I/O failure sends an empty course list instead.
            Log.v("Zalvetix", "Unable to parse json object when trying to get course info.");
            ZalvetixLib.updateVirtualGolfCourseList(new byte[0][]);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ZalvetixLib.updateVirtualGolfCourseList(new byte[0][]);
        } catch (IOException e) {
            e.printStackTrace();
            ZalvetixLib.updateVirtualGolfCourseList(new byte[0][]);
        }
    }

    /**
     * Deletes the given path only if it exists. The result of delete is not checked.
     */
    public void DeleteFile(String filepath) {
        File file_to_delete = new File(filepath);
        if(file_to_delete.exists()) {
            file_to_delete.delete();
        }
    }

    /**
     * Fetches the server's course listing in the background and hands it to CompareCourses on the
     * UI thread.
     */
    public void GetPlayableCourses(final String http_path) {

        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... args) {
                HttpClient lClient = new DefaultHttpClient();
                String path = "http://courses.example:7080/" + http_path;
                URI uri;
                int timeout = 5000;

                try {
                    uri = new URI(path);
                    HttpParams params = lClient.getParams();
                    HttpConnectionParams.setConnectionTimeout(params, timeout);
                    final HttpGet request = new HttpGet(uri);
                    HttpResponse response = lClient.execute(request);
                    final String result = EntityUtils.toString(response.getEntity());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            CompareCourses(result);
                        }
                    });
                } catch(URISyntaxException ex) {
                    //We sent in an illegal HTTP request format. That's bad:
                    Log.e("Zalvetix", "Illegal HTTP request: " + path);
                    String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "URISyntaxException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    // Each failure sends an empty course list to the library straight from this
                    // background thread.
                    ZalvetixLib.updateVirtualGolfCourseList(new byte[0][]);
                }
                catch(org.apache.http.client.ClientProtocolException ex) {
                    //ClientProtocolException. Was not able to send GET.
                    Log.e("Zalvetix", "ClientProtocolException in HTTP Client execution!");
                    Log.e("Zalvetix", "GET: " + path);
                    String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "ClientProtocolException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    ZalvetixLib.updateVirtualGolfCourseList(new byte[0][]);
                }
                catch(java.io.IOException ex) {
                    //IOException. Was not able to send GET.
                    Log.e("Zalvetix", "IOException in HTTP Client execution!");
                    String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "IOException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    ZalvetixLib.updateVirtualGolfCourseList(new byte[0][]);
                }
                catch(IllegalStateException ex) {
                    //IllegalState in the connection.
                    Log.e("Zalvetix", "IllegalStateException in HTTP Client execution!");
                    String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "IllegalStateException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    ZalvetixLib.updateVirtualGolfCourseList(new byte[0][]);
                }
                finally {
                    lClient.getConnectionManager().shutdown();
                }
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True when courses.txt lists the name and its folder exists. Sizes are not compared, and a
     * listed name without a folder lets the scan continue.
     */
    public boolean IsCourseOnDevice(String courseName) {
        String path = getApplicationContext().getExternalFilesDir(null) + "/courses/virtual_golf/";
        File courses_file = new File(path + "courses.txt");
        if(courses_file.exists() && courses_file.isFile()) {
            try {
                Scanner scanner = new Scanner(courses_file);
                String content = scanner.useDelimiter("\\Z").next();
                scanner.close();
                JSONObject root = new JSONObject(content);
                JSONArray courses = root.getJSONArray("courses");
                for(int i = 0; i < courses.length(); i++) {
                    JSONObject course = courses.getJSONObject(i);
                    String name = course.getString("name");
                    if(name.equals(courseName)) {
                        File course_dir = new File(getApplicationContext().getExternalFilesDir(null) + "/courses/virtual_golf/" + name);
                        if(course_dir.exists() && course_dir.isDirectory()) {
                            return true;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Looks up the course by both name and path in the server listing. If the installed copy has
     * the same size, the library is told it is ready. If the size differs, a download dialog opens
     * with path, name and size. If the course is no longer listed or the request fails, the
     * library gets false with empty byte arrays.
     */
    public void DownloadCourse(final String courseName, final String coursePath) {
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... args) {
                HttpClient lClient = new DefaultHttpClient();
                String path = "http://courses.example:7080/" + coursePath;
                URI uri;
                int timeout = 5000;

                try {
                    uri = new URI(path);
                    HttpParams params = lClient.getParams();
                    HttpConnectionParams.setConnectionTimeout(params, timeout);
                    final HttpGet request = new HttpGet(uri);
                    HttpResponse response = lClient.execute(request);
                    final String result = EntityUtils.toString(response.getEntity());
                    runOnUiThread(new Runnable() {
                        public void run() {

                            try {
                                JSONObject root = new JSONObject(result);
                                JSONArray courses = root.getJSONArray("courses");
                                for(int i = 0; i < courses.length(); i++) {
                                    JSONObject course = courses.getJSONObject(i);
                                    String name = course.getString("name");
                                    String path = course.getString("path");
                                    int size = course.getInt("size");

                                    if(name.equals(courseName) && path.equals(coursePath)) {
                                        // Same-size check against virtual_golf/courses.txt; a
                                        // listed name without a folder counts as not installed.
                                        if(VirtualGolfCheckCourseEntry(courseName, size)) {
                                            //The installed course is up to date
                                            byte [] courseNameBytes = courseName.getBytes("UTF-8");
                                            byte [] coursePathBytes = coursePath.getBytes("UTF-8");
                                            ZalvetixLib.downloadCourseCallback(true, courseNameBytes, coursePathBytes);
                                        } else {
                                            //They have the same name, but they are NOT the same
                                            //We must download the new one and extract it.
                                            DownloadVGCourse dialog = new DownloadVGCourse();
                                            Bundle args = new Bundle();
                                            args.putString("mCoursePath", coursePath);
                                            args.putString("mCourseName", courseName);
                                            args.putInt("mCourseSize", size);

                                            dialog.setArguments(args);
                                            dialog.show(getFragmentManager(), "dlvgcoursesdialog");
                                        }
                                        return;
                                    }
                                }

                                //If we are here, the course could not be found any more!
                                ZalvetixLib.downloadCourseCallback(false, new byte[0], new byte[0]);
                            } catch(JSONException e) {
                                Log.v("Zalvetix", "Unable to parse json object when trying to get course info.");
                                ZalvetixLib.downloadCourseCallback(false, new byte[0], new byte[0]);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch(URISyntaxException ex) {
                    //We sent in an illegal HTTP request format. That's bad:
                    Log.e("Zalvetix", "Illegal HTTP request: " + path);
                    String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "URISyntaxException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    ZalvetixLib.downloadCourseCallback(false, new byte[0], new byte[0]);
                }
                catch(org.apache.http.client.ClientProtocolException ex) {
                    //ClientProtocolException. Was not able to send GET.
                    Log.e("Zalvetix", "ClientProtocolException in HTTP Client execution!");
                    Log.e("Zalvetix", "GET: " + path);
                    String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "ClientProtocolException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    ZalvetixLib.downloadCourseCallback(false, new byte[0], new byte[0]);
                }
                catch(java.io.IOException ex) {
                    //IOException. Was not able to send GET.
                    Log.e("Zalvetix", "IOException in HTTP Client execution!");
                    String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "IOException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    ZalvetixLib.downloadCourseCallback(false, new byte[0], new byte[0]);
                }
                catch(IllegalStateException ex) {
                    //IllegalState in the connection.
                    Log.e("Zalvetix", "IllegalStateException in HTTP Client execution!");
                    String error_description;
                    if(ex.getMessage() == null) {
                        error_description = "IllegalStateException";
                    } else {
                        error_description = ex.getMessage();
                    }
                    ZalvetixLib.downloadCourseCallback(false, new byte[0], new byte[0]);
                }
                finally {
                    lClient.getConnectionManager().shutdown();
                }
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void CancelVGDownloads() {
        // Delegates to the static cancel method on the download dialog class.
        DownloadVGCourse.CancelDownloads();
    }

    /**
     * Upper-cases the first letter of each word that follows whitespace and leaves everything else
     * unchanged. "foo bar" becomes "Foo Bar", and "9abc" becomes "9Abc" because the flag stays set
     * until a letter appears. Null or empty input is returned as is.
     */
    private static String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }

    /**
     * Avoids repeating the manufacturer. Model "Acme X1" from manufacturer "Acme" gives "Acme X1",
     * while manufacturer "acme" with model "Z" gives "Acme Z". The startsWith test is
     * case-sensitive.
     */
    public String GetDeviceName()
    {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Builds "Android <release>(API Level: <sdk>) (OS: <incremental>, v<os.version>)"; there is no
     * space before the first parenthesis.
     */
    public String GetVersionInfo()
    {
        String s = "Android " + Build.VERSION.RELEASE;

        s += "(API Level: " + android.os.Build.VERSION.SDK_INT + ")";

        s += " (OS: " + Build.VERSION.INCREMENTAL + ", v" + System.getProperty("os.version") + ")";
        return s;
    }

    /**
     * Uses the same SSID tests as isProtracerNetworkConnected. It returns "Wifi" on a match and
     * "Ethernet" when the active network is Ethernet. Otherwise, or when any null is hit, it keeps
     * "Unknown".
     */
    public String GetConnectionType()
    {
        String s = "Unknown";
        try {
          WifiInfo info = mWifi.getConnectionInfo();
          if (info.getSSID().toUpperCase().replaceAll("^\"|\"$", "").contains("PROTRACER") ||
              info.getSSID().toUpperCase().replaceAll("^\"|\"$", "").contains("RTAN") ||
              info.getSSID().toUpperCase().replaceAll("^\"|\"$", "").contains("__"))
          {
              s="Wifi";
          }
          else
          {
              //Maybe the device is connected via ethernet instead..
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info_eth = cm.getActiveNetworkInfo();

                if(info_eth.getType() == ConnectivityManager.TYPE_ETHERNET)
                {
                   s = "Ethernet";
                }
          }
        }
        catch (NullPointerException e)
        {
        }
        return s;
    }

    /**
     * Stores the exit password and sets the kiosk flag. commit writes synchronously, so
     * isKioskModeActive sees the change at once.
     */
    public void EnableKioskMode(String password) {
        SharedPreferences sp = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREF_KIOSK_PASSWORD, password);
        editor.putBoolean(PREF_KIOSK_MODE, true);
        editor.commit();
    }

    /**
     * Clears only the flag; the stored password is kept.
     */
    public void DisableKioskMode() {
        SharedPreferences sp = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PREF_KIOSK_MODE, false);
        editor.commit();
    }

    /**
     * In kiosk mode, losing window focus broadcasts a close-system-dialogs intent.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(isKioskModeActive()) {
            if (!hasFocus) {
                //Close system dialogs that took the focus while in kiosk mode
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

    /**
     * Read from preferences on every call, so changes from EnableKioskMode and DisableKioskMode
     * apply at once to back, focus and key handling.
     */
    public boolean isKioskModeActive() {
        SharedPreferences sp = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getBoolean(PREF_KIOSK_MODE, false);
    }

    /**
     * Returning true consumes the volume keys while kiosk mode is on; every other key, and every
     * key outside kiosk mode, goes to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if((blockedKeys.contains(event.getKeyCode())) && isKioskModeActive() ) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Created by StartApp and null before that; onPause checks for null, and onResume relies on
     * mAppStarted instead.
     */
    MyGLSurfaceView mView;
}
