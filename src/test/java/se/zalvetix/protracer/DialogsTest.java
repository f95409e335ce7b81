/*
 * Drives each dialog the activity can open through Robolectric, the way a user would. The tests
 * fill fields and click buttons, then check what stayed on screen and which engine call the
 * stubbed native library last recorded. Every test starts the app first, so the activity is
 * resumed and the engine has been created before any dialog opens. Dialogs are found by fragment
 * tag, and every button click is followed by idling the main looper so its handler has run before
 * the assertions.
 */
package se.zalvetix.protracer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.ShadowZalvetixLib;

/** The dialogs that the engine opens through the activity, filled and clicked as a user would. */
public class DialogsTest extends AppTestBase {

    /**
     * Runs before every test; startApp returns only after the engine's createAssetManager call has
     * been recorded.
     */
    @Before
    public void start() {
        startApp();
    }

    /**
     * Returns the field so a test can later check the error set on it.
     */
    private static EditText edit(Dialog d, int id, String text) {
        EditText field = d.findViewById(id);
        field.setText(text);
        return field;
    }

    /**
     * Works for buttons and EditTexts as well, since both extend TextView.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void signInChecksEmailAndSavesBoth() {
        // The name is passed as UTF-8 bytes, and the non-ASCII letter checks that it is decoded
        // back correctly into the field.
        activity.showUserDialog("Åsa".getBytes(UTF_8), "asa@example.com");
        AlertDialog d = alert("userInfo");
        assertEquals("Åsa", text(d, R.id.username));
        assertEquals("asa@example.com", text(d, R.id.email));

        EditText email = edit(d, R.id.email, "not an email");
        // A malformed email keeps the dialog open with an error on the field and sends nothing to
        // the engine.
        click(d, Dialog.BUTTON_POSITIVE);
        assertTrue(d.isShowing());
        assertNotNull(email.getError());
        assertNull(last("receiveNameEmail"));

        edit(d, R.id.username, "Bo");
        edit(d, R.id.email, "bo@example.com");
        click(d, Dialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        // The shadow records each call as its name followed by its arguments, so the whole string
        // is compared.
        assertEquals("receiveNameEmail(Bo, bo@example.com)", last("receiveNameEmail"));
        // The accepted values are also saved on the activity and read back as UTF-8 bytes.
        assertEquals("Bo", new String(activity.getSavedUserName(), UTF_8));
        assertEquals("bo@example.com", new String(activity.getSavedEmail(), UTF_8));
    }

    @Test
    public void scorecardPresetsFollowTheSwitch() {
        // The arguments act as three shot presets and then three minute presets, as the button
        // labels below show: the second button reads 50 with shots on and 30 with shots off.
        activity.showScorecardDialog(20, 50, 100, 15, 30, 60);
        AlertDialog d = alert("scorecard");
        Switch shots = d.findViewById(R.id.switch_shots_time);
        SeekBar seek = d.findViewById(R.id.seek_shots);
        assertTrue(shots.isChecked());
        assertEquals("50", text(d, R.id.bucket_button_2));
        // The seek bar starts at 0 and moves in steps of 5 with the keys.
        assertEquals(0, seek.getProgress());
        assertEquals(5, seek.getKeyProgressIncrement());

        // Turning the switch off relabels the preset buttons and the middle text for minutes.
        shots.setChecked(false);
        assertEquals("30", text(d, R.id.bucket_button_2));
        assertEquals(activity.getString(R.string.scorecard_middle_off), text(d, R.id.scorecard_dialog_middle));
        // A preset click moves the seek bar to that value and shows it with its unit.
        d.findViewById(R.id.bucket_button_2).performClick();
        assertEquals(30, seek.getProgress());
        assertEquals("30 min", text(d, R.id.seek_value));

        shots.setChecked(true);
        d.findViewById(R.id.bucket_button_3).performClick();
        assertEquals("100 shots", text(d, R.id.seek_value));
        EditText email = edit(d, R.id.email, "bad@");
        // An incomplete address keeps the dialog open with an error, as in the sign-in dialog.
        click(d, Dialog.BUTTON_POSITIVE);
        assertTrue(d.isShowing());
        assertNotNull(email.getError());

        edit(d, R.id.email, "ann@example.com");
        click(d, Dialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        // After the third preset in shots mode, both numbers reported are 100 and the flag matches
        // the switch being on.
        assertEquals("sendScorecard(ann@example.com, 100, 100, true)", last("sendScorecard"));
        assertEquals("ann@example.com", new String(activity.getSavedEmail(), UTF_8));
    }

    @Test
    public void multiplayerAsksEachPlayerAndStepsBack() {
        // Three players, but only two names and one email are given, so the missing entries start
        // empty.
        activity.showMultiplayerDialog(3, new String[] {"Ann", "Bo"}, new String[] {"ann@example.com"});
        AlertDialog d = alert("multiplayer");
        assertEquals("Enter Player 1's name", text(d, R.id.multiplayer_dialog_header));
        assertEquals("ann@example.com", text(d, R.id.multiplayer_email));
        edit(d, R.id.multiplayer_name, "Annie");
        // Accepting moves on to the next player, whose dialog reopens under the same tag, so the
        // test looks it up again.
        click(d, Dialog.BUTTON_POSITIVE);

        d = alert("multiplayer");
        assertEquals("Bo", text(d, R.id.multiplayer_name));
        // Cancel on player 2 steps back to player 1 and keeps the name edited there.
        click(d, Dialog.BUTTON_NEGATIVE);
        d = alert("multiplayer");
        assertEquals("Enter Player 1's name", text(d, R.id.multiplayer_dialog_header));
        assertEquals("Annie", text(d, R.id.multiplayer_name));
        click(d, Dialog.BUTTON_POSITIVE);
        // Player 2 is accepted with the prefilled name Bo.
        click(alert("multiplayer"), Dialog.BUTTON_POSITIVE);

        d = alert("multiplayer");
        assertEquals("Enter Player 3's name", text(d, R.id.multiplayer_dialog_header));
        EditText name = edit(d, R.id.multiplayer_name, "");
        // An empty name is refused with an error, and the dialog stays open.
        click(d, Dialog.BUTTON_POSITIVE);
        assertTrue(d.isShowing());
        assertNotNull(name.getError());
        edit(d, R.id.multiplayer_name, "Cy");
        click(d, Dialog.BUTTON_POSITIVE);
        // The names hold the edited and prefilled values, and emails missing from the input are
        // reported as empty strings.
        assertEquals("receiveMultiplayerNames(true, [Annie, Bo, Cy], [ann@example.com, , ])", last("receiveMultiplayerNames"));

        activity.showMultiplayerDialog(2, new String[0], new String[0]);
        // Cancel on the first player ends the whole entry and reports false with empty lists.
        click(alert("multiplayer"), Dialog.BUTTON_NEGATIVE);
        assertEquals("receiveMultiplayerNames(false, [], [])", last("receiveMultiplayerNames"));
    }

    /**
     * Picks the bay and player-count spinner positions, chooses metric units and confirms the long
     * drive set-up.
     */
    private void setUpLongDrive(int bayPosition, int playersPosition) {
        AlertDialog d = alert("longdrive");
        ((Spinner) d.findViewById(R.id.spinLongDriveBays)).setSelection(bayPosition);
        ((Spinner) d.findViewById(R.id.spinLongDrivePlayers)).setSelection(playersPosition);
        ((RadioButton) d.findViewById(R.id.rbLongDriveMetric)).setChecked(true);
        click(d, Dialog.BUTTON_POSITIVE);
    }

    @Test
    public void longDriveSetUpThenOneDialogPerPlayer() {
        // The bays offered are 3 and 4; Cancel on the set-up reports false, 0 and empty lists.
        activity.showLongDriveDialog(new int[] {3, 4}, new String[0], new String[0]);
        click(alert("longdrive"), Dialog.BUTTON_NEGATIVE);
        assertEquals("receiveLongDrivePlayers(false, 0, false, [], [])", last("receiveLongDrivePlayers"));

        activity.showLongDriveDialog(new int[] {3, 4}, new String[] {"Ann"}, new String[0]);
        // Position 1 on both spinners picks bay 4 and two players; the first player's dialog has
        // the tag player_info_2 and is prefilled with Ann.
        setUpLongDrive(1, 1);
        AlertDialog player = alert("player_info_2");
        assertEquals("Ann", text(player, R.id.multiplayer_name));
        // Cancel on the first player returns to the set-up dialog, which is then confirmed again.
        click(player, Dialog.BUTTON_NEGATIVE);
        setUpLongDrive(1, 1);
        click(alert("player_info_2"), Dialog.BUTTON_POSITIVE);

        player = alert("player_info_1");
        // The tag counts down the players left while the header counts up, so player_info_1 asks
        // for player 2.
        assertEquals("Enter Player 2's name", text(player, R.id.multiplayer_dialog_header));
        // Cancel here steps back to the first player's dialog, player_info_2.
        click(player, Dialog.BUTTON_NEGATIVE);
        click(alert("player_info_2"), Dialog.BUTTON_POSITIVE);
        player = alert("player_info_1");
        // The second player has no prefilled name, so OK is refused and the dialog stays open.
        click(player, Dialog.BUTTON_POSITIVE);
        assertTrue(player.isShowing());
        edit(player, R.id.multiplayer_name, "Bo");
        click(player, Dialog.BUTTON_POSITIVE);
        // The call reports bay 4, metric on, and one empty email per player.
        assertEquals("receiveLongDrivePlayers(true, 4, true, [Ann, Bo], [, ])", last("receiveLongDrivePlayers"));
    }

    @Test
    public void deviceRegistrationSendsNameAndBay() {
        // The bays offered are 5 and 6.
        activity.showRegDeviceDialog(new int[] {5, 6});
        AlertDialog d = alert("regdevice");
        // Without a device name, OK is refused.
        click(d, Dialog.BUTTON_POSITIVE);
        assertTrue(d.isShowing());
        edit(d, R.id.etRegDeviceDeviceName, "Bay tablet");
        ((android.widget.CheckBox) d.findViewById(R.id.cbRegDeviceLockedToBay)).setChecked(true);
        ((Spinner) d.findViewById(R.id.spinRegDeviceBays)).setSelection(1);
        click(d, Dialog.BUTTON_POSITIVE);
        // When the device is locked to a bay, the call sends the bay at the chosen spinner
        // position, here 6.
        assertEquals("receiveRegisterDeviceInfo(true, Bay tablet, 6)", last("receiveRegisterDeviceInfo"));

        activity.showRegDeviceDialog(new int[] {5, 6});
        d = alert("regdevice");
        edit(d, R.id.etRegDeviceDeviceName, "Kiosk");
        click(d, Dialog.BUTTON_POSITIVE);
        // Without the lock, the bay is reported as -1.
        assertEquals("receiveRegisterDeviceInfo(true, Kiosk, -1)", last("receiveRegisterDeviceInfo"));

        activity.showRegDeviceDialog(new int[0]);
        d = alert("regdevice");
        edit(d, R.id.etRegDeviceDeviceName, "No bays");
        ((android.widget.CheckBox) d.findViewById(R.id.cbRegDeviceLockedToBay)).setChecked(true);
        // Locked with no bays to choose from, the dialog stays open and nothing new is sent, so
        // the last call is still the Kiosk one.
        click(d, Dialog.BUTTON_POSITIVE);
        assertTrue(d.isShowing());
        assertEquals("receiveRegisterDeviceInfo(true, Kiosk, -1)", last("receiveRegisterDeviceInfo"));
        click(d, Dialog.BUTTON_NEGATIVE);
        // Cancel reports false, an empty name and -1.
        assertEquals("receiveRegisterDeviceInfo(false, , -1)", last("receiveRegisterDeviceInfo"));
    }

    @Test
    public void passwordAnswersTheEngine() {
        // The engine receives the result, which the password dialog does only when no Java
        // callbacks are set.
        activity.showPasswordDialog("1234");
        AlertDialog d = alert("passworddialog");
        edit(d, R.id.password, "1234");
        click(d, Dialog.BUTTON_POSITIVE);
        assertEquals("passwordDialogCallback(true)", last("passwordDialogCallback"));

        activity.showPasswordDialog("1234");
        d = alert("passworddialog");
        edit(d, R.id.password, "4321");
        click(d, Dialog.BUTTON_POSITIVE);
        // Any entry other than the exact password reports false.
        assertEquals("passwordDialogCallback(false)", last("passwordDialogCallback"));
    }

    @Test
    public void adminPasswordOpensTheMenu() {
        activity.showAdminDialog("9999");
        AlertDialog d = alert("admindialog");
        EditText password = edit(d, R.id.password, "0000");
        // A wrong admin password keeps the dialog open with an error and opens no menu fragment.
        click(d, Dialog.BUTTON_POSITIVE);
        assertTrue(d.isShowing());
        assertNotNull(password.getError());
        assertNull(dialog("adminmenudialog"));

        edit(d, R.id.password, "9999");
        click(d, Dialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        // Item 1 of the menu is sent to the engine by its label.
        shadowOf(alert("adminmenudialog")).clickOnItem(1);
        assertEquals("receiveAdminMenuChoice(true, Enable kiosk mode)", last("receiveAdminMenuChoice"));

        // The menu can also be opened directly, and its Cancel reports false with an empty label.
        activity.showAdminMenuDialog();
        click(alert("adminmenudialog"), Dialog.BUTTON_NEGATIVE);
        assertEquals("receiveAdminMenuChoice(false, )", last("receiveAdminMenuChoice"));
    }

    @Test
    public void wifiDialogOnlyOffTheRangeNetwork() {
        // Robolectric's device is on no range network: the dialog showed on resume
        assertNotNull(dialog("wifi"));

        // A second activity is built but not yet set up, so the Wi-Fi state can be given before
        // the activity starts and resumes.
        ShadowZalvetixLib.reset();
        controller = Robolectric.buildActivity(ZalvetixActivity.class);
        activity = controller.get();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Android reports a named network's SSID in quotes; with this network connected, no
        // warning dialog appears.
        shadowOf(wifi).setSSID("\"Protracer_Bay7\"");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        controller.setup();
        assertNull(dialog("wifi"));
        // The engine still starts when no warning is shown.
        await(() -> last("createAssetManager") != null);
    }
}
