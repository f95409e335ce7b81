/*
 * Shows a password prompt that guards the admin menu. onCreateDialog builds the dialog from the
 * dialog_password layout with OK and Cancel buttons. onStart, which runs once the dialog exists,
 * swaps the OK handler for one that compares the typed text with the mPassword argument. A match
 * asks the hosting ZalvetixActivity to open the admin menu and dismisses this dialog. A mismatch
 * sets an error on the field and leaves the dialog open, while Cancel reports no choice to the
 * native library.
 */
package se.zalvetix.protracer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the admin password given in the argument mPassword; the right one opens the admin menu.
 */
public class AdminDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The inflated view is not kept; the password field is looked up again through getDialog
        // when OK is clicked.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_password, null))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Handled by the listener set in onStart
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reports that no admin action was picked, the same call the admin menu's
                        // own Cancel makes.
                        ZalvetixLib.receiveAdminMenuChoice(false, "");
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replacing the positive button listener keeps the dialog open after a wrong password.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            // This is done in onStart because the AlertDialog's buttons exist only once the dialog
            // is shown.
            d.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText passwordEdit = (EditText) getDialog().findViewById(R.id.password);
                    // An exact, case-sensitive match; a missing mPassword argument gives null,
                    // which no typed text equals.
                    if (passwordEdit.getText().toString().equals(getArguments().getString("mPassword"))) {
                        ((ZalvetixActivity) getActivity()).showAdminMenuDialog();
                        dismiss();
                    } else {
                        // The dialog stays open so the user can try again, with the error shown on
                        // the field itself.
                        passwordEdit.setError("Wrong password");
                    }
                }
            });
        }
    }
}
