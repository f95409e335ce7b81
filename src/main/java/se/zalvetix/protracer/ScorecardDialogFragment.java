/*
 * Shows a dialog where the user picks a value on a seek bar and enters an email address, then
 * sends both through the native library. A switch decides whether the value is shots or time.
 * onCreateDialog builds the alert dialog with send and cancel buttons. onStart runs once the
 * dialog exists: it looks up the views, wires the switch, seek bar and three preset buttons, and
 * replaces the send handler so a rejected email keeps the dialog open. The preset values come from
 * fields that setBucketSizes and setTimeSizes can change, and the email is read from and saved to
 * the activity's private preferences.
 */
package se.zalvetix.protracer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class ScorecardDialogFragment extends DialogFragment {

    Resources res;
    /**
     * Presets used while the switch is on; each is both a button label and the progress that
     * button sets.
     */
    int bucketSize1 = 20;
    int bucketSize2 = 50;
    int bucketSize3 = 100;
    /**
     * Presets used while the switch is off.
     */
    int timeSize1 = 15;
    int timeSize2 = 30;
    int timeSize3 = 60;
    /**
     * Makes the email prefill run only on the first onStart of this fragment instance.
     */
    boolean mInitTextSet;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Kept in a field because getValueUnit and the seek bar setup in onStart read it later.
        res = getResources();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialog_scorecard, null))
                // Add action buttons
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    // Left empty: the handler attached in onStart takes over, because a builder
                    // button handler closes the dialog on every click, even with an invalid email.
                    public void onClick(DialogInterface dialog, int id) {
                        // Handled by the listener set in onStart
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        ScorecardDialogFragment.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The views are looked up here rather than in onCreateDialog because by onStart the dialog
        // has been created and its layout set.
        final SeekBar seekBar = (SeekBar) getDialog().findViewById(R.id.seek_shots);
        final Switch sst = (Switch) getDialog().findViewById(R.id.switch_shots_time);
        final TextView seekBarValue = (TextView) getDialog().findViewById(R.id.seek_value);
        final Button bucketButton1 = (Button) getDialog().findViewById(R.id.bucket_button_1);
        final Button bucketButton2 = (Button) getDialog().findViewById(R.id.bucket_button_2);
        final Button bucketButton3 = (Button) getDialog().findViewById(R.id.bucket_button_3);
        final TextView head = (TextView) getDialog().findViewById(R.id.scorecard_dialog_middle);

        // Hide status bar
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set email if already set, on the first start only, so an email typed before the dialog
        // restarts stays.
        if(!mInitTextSet) {
            // getPreferences uses a file private to the hosting activity, and UserDialogFragment
            // saves its email under the same key, so an address entered there prefills this field.
            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            String emailStr = sharedPref.getString(getString(R.string.saved_email), "");
            setInitText(emailStr);
            mInitTextSet = true;
        }

        // Listener for the Switch
        sst.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling relabels the heading, the unit after the value and the three presets,
                // but leaves the seek bar progress as it is, so the number carries over into the
                // new mode.
                if(isChecked) {
                    ((TextView)getDialog().findViewById(R.id.scorecard_dialog_middle)).setText(R.string.scorecard_middle_on);
                    seekBarValue.setText(String.valueOf(seekBar.getProgress()) + getValueUnit());
                    bucketButton1.setText(String.valueOf(bucketSize1));
                    bucketButton2.setText(String.valueOf(bucketSize2));
                    bucketButton3.setText(String.valueOf(bucketSize3));
                }
                else {
                    ((TextView)getDialog().findViewById(R.id.scorecard_dialog_middle)).setText(R.string.scorecard_middle_off);
                    seekBarValue.setText(String.valueOf(seekBar.getProgress()) + getValueUnit());
                    bucketButton1.setText(String.valueOf(timeSize1));
                    bucketButton2.setText(String.valueOf(timeSize2));
                    bucketButton3.setText(String.valueOf(timeSize3));
                }
            }
        });
        // The switch listener fires only on later changes, so the heading for the current state is
        // set here.
        head.setText(sst.isChecked()? R.string.scorecard_middle_on : R.string.scorecard_middle_off);

        // Initialize first seekBar text
        seekBarValue.setText(String.valueOf(seekBar.getProgress()) + getValueUnit());

        //Set scaling
        seekBar.setProgress(0);
        // Progress is reset to 0 just above; key presses then step by the resource increment and
        // the bar is bounded by the resource maximum.
        seekBar.setKeyProgressIncrement(res.getInteger(R.integer.scorecard_shots_increment));
        seekBar.setMax(res.getInteger(R.integer.scorecard_max_shots));

        // Listener for the seekbar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Runs both for user drags and for setProgress calls such as the preset buttons',
                // so the label follows the progress either way.
                seekBarValue.setText(String.valueOf(progress) + getValueUnit());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });

        // Set initial scorecard buttons text
        bucketButton1.setText(String.valueOf(sst.isChecked() ? bucketSize1 : timeSize1));
        bucketButton2.setText(String.valueOf(sst.isChecked() ? bucketSize2 : timeSize2));
        bucketButton3.setText(String.valueOf(sst.isChecked() ? bucketSize3 : timeSize3));

        // Listener for the scorecard buttons
        bucketButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the switch on and the default sizes this sets progress to 20, and with it
                // off to 15; SeekBar clamps the value to its range.
                seekBar.setProgress(sst.isChecked() ? bucketSize1 : timeSize1);
            }
        });
        bucketButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setProgress(sst.isChecked() ? bucketSize2 : timeSize2);
            }
        });
        bucketButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setProgress(sst.isChecked() ? bucketSize3 : timeSize3);
            }
        });

        // Override send button OnClickListener
        AlertDialog d = (AlertDialog) getDialog();
        // getButton is reached through the dialog, and it returns the button once the dialog has
        // been shown, which is true by onStart.
        if(d != null)
        {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    boolean validEmail = true;
                    EditText emailEdit = (EditText) getDialog().findViewById(R.id.email);
                    // An empty field counts as valid, so a scorecard can be sent with no address;
                    // only non-empty text that fails the platform email pattern, such as abc, is
                    // rejected.
                    if(!TextUtils.isEmpty(emailEdit.getText()) && !Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText()).matches()) {
                        validEmail = false;
                    }
                    if(!validEmail) {
                        // Returning without dismiss keeps the dialog open so the user can correct
                        // the field.
                        emailEdit.setError("Please enter a valid email address");
                    } else {
                        // Save email
                        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(getString(R.string.saved_email), emailEdit.getText().toString());
                        // apply writes in the background, so the click does not wait for storage.
                        editor.apply();

                        // Send scorecard
                        Switch sst = (Switch) getDialog().findViewById(R.id.switch_shots_time);
                        SeekBar seekBar = (SeekBar) getDialog().findViewById(R.id.seek_shots);
                        // The count and the time argument both take the same progress value;
                        // native code gets the mode from the switch state passed last.
                        int numShots = seekBar.getProgress();
                        long time = seekBar.getProgress();
                        // isShots follows the switch, so it is true when the shot presets are
                        // showing.
                        ZalvetixLib.sendScorecard(emailEdit.getText().toString(), numShots, time, sst.isChecked());
                        dismiss();
                    }
                }
            });

        }
    }

    /**
     * Needs the dialog to exist because it finds the field through getDialog; onStart passes the
     * saved email, or an empty string if none was saved.
     */
    public void setInitText(String email)
    {
        EditText emailEdit = (EditText) getDialog().findViewById(R.id.email);
        emailEdit.setText(email);
    }

    /**
     * Call before the dialog starts so onStart's first labels use these values; later calls change
     * what the buttons set at once, but the labels only on the next switch toggle or onStart.
     */
    public void setBucketSizes(int size1, int size2, int size3)
    {
        bucketSize1 = size1;
        bucketSize2 = size2;
        bucketSize3 = size3;
    }

    public void setTimeSizes(int size1, int size2, int size3)
    {
        timeSize1 = size1;
        timeSize2 = size2;
        timeSize3 = size3;
    }

    public String getValueUnit()
    {
        Switch sst = (Switch) getDialog().findViewById(R.id.switch_shots_time);
        // With the switch on, progress 20 shows as 20, a space and the unit_on string; with it off
        // the unit_off string is used.
        return sst.isChecked() ? " " + res.getString(R.string.unit_on) : " " + res.getString(R.string.unit_off);
    }

}
