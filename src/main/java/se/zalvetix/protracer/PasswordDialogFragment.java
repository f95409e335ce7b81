/*
 * Prompts for a password and reports only whether it matched the mPassword argument. Both buttons
 * lead to passwordChecked: OK passes the result of the comparison and Cancel passes false.
 * passwordChecked sends the outcome to the callbacks given to SetCallbacks if any, otherwise to
 * the native library. SetCallbacks must therefore be called before a click for the Java side to
 * hear the answer. The default button handling is kept, so the dialog closes after either answer.
 */
package se.zalvetix.protracer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Asks for the password given in the argument mPassword. The answer goes to the callbacks when
 * they are set, else to the native library. Cancel counts as a wrong password.
 */
public class PasswordDialogFragment extends DialogFragment {

    public interface CallbackInterface {
        void onCorrectPassword();
        void OnIncorrectPassword();
    }

    /**
     * Null unless SetCallbacks was called; while null, results go to the native library.
     */
    private CallbackInterface mCallbacks;

    public void SetCallbacks(CallbackInterface callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_password, null))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText passwordEdit = (EditText) getDialog().findViewById(R.id.password);
                        // A wrong or empty entry gives false, as does a missing mPassword
                        // argument.
                        passwordChecked(passwordEdit.getText().toString().equals(getArguments().getString("mPassword")));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        passwordChecked(false);
                    }
                });
        return builder.create();
    }

    private void passwordChecked(boolean ok) {
        if (mCallbacks == null) {
            ZalvetixLib.passwordDialogCallback(ok);
        } else if (ok) {
            mCallbacks.onCorrectPassword();
        } else {
            mCallbacks.OnIncorrectPassword();
        }
    }
}
