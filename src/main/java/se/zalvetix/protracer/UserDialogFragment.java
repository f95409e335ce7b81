/*
 * Shows a sign-in dialog with a username field and an optional email field, prefilled from values
 * given through setName and setEmail. On sign-in the email is checked; both values are then saved
 * to the activity's private preferences, passed to the native library as UTF-8 bytes, and the
 * dialog closes. The positive button's handler is replaced in onStart so that a rejected email
 * leaves the dialog open. The prefill runs only on the first onStart, so text typed before a
 * restart is kept.
 */
package se.zalvetix.protracer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

public class UserDialogFragment extends DialogFragment {

    /**
     * Set these before the dialog starts; if neither setter was called, both are null when the
     * prefill runs.
     */
    String mUsername;
    String mEmail;
    boolean mInitTextSet;

    public void setName(String name)
    {
        mUsername = name;
    }

    public void setEmail(String email)
    {
        mEmail = email;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialog_user, null))
        // Add action buttons
                .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
                    // Empty; the handler attached in onStart replaces it so a click does not close
                    // the dialog on its own.
                    public void onClick(DialogInterface dialog, int id) {
                        // Handled by the listener set in onStart
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        UserDialogFragment.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Override sign-in button OnClickListener
        AlertDialog d = (AlertDialog) getDialog();
        if(d != null)
        {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    EditText userEdit = (EditText) getDialog().findViewById(R.id.username);
                    EditText emailEdit = (EditText) getDialog().findViewById(R.id.email);
                    String emailStr = emailEdit.getText().toString();
                    String userStr = userEdit.getText().toString();

                    boolean validEmail = true;
                    // An empty email is accepted, as the error text says, and the username is not
                    // checked, so an empty name is saved and sent too.
                    if(!TextUtils.isEmpty(emailEdit.getText()) && !Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText()).matches()) {
                        validEmail = false;
                    }
                    if(!validEmail) {
                        emailEdit.setError("Please enter a valid email address or leave empty");
                    }else {
                        // Save username and email
                        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(getString(R.string.saved_username), userStr);
                        // Saved under the same key the scorecard dialog reads, so this email
                        // prefills that dialog.
                        editor.putString(getString(R.string.saved_email), emailStr);
                        editor.apply();

                        try {
                            // getBytes with a charset name declares UnsupportedEncodingException,
                            // which Java never throws for UTF-8; if it were thrown, the trace is
                            // printed and the dialog still closes.
                            ZalvetixLib.receiveNameEmail(userStr.getBytes("UTF-8"), emailStr.getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        dismiss();
                    }
                }
            });

        }
        // Runs on the first onStart only, so whatever was typed stays when the dialog restarts.
        if(!mInitTextSet)
        {
            setInitText(mUsername, mEmail);
            mInitTextSet = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to be visible when the dialog window appears, so the user can
        // type at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void setInitText(String username, String email)
    {
        EditText userEdit = (EditText) getDialog().findViewById(R.id.username);
        EditText emailEdit = (EditText) getDialog().findViewById(R.id.email);
        userEdit.setText(username);
        // Puts the cursor after the prefilled name so typing adds to it.
        userEdit.setSelection(userEdit.getText().length());
        emailEdit.setText(email);
    }

}
