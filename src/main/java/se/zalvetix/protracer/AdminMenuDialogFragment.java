/*
 * Lists the entries of the admin_menu string array and reports the user's pick to the native
 * library as the entry's text, or reports no choice with an empty string on Cancel.
 */
package se.zalvetix.protracer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Lists the admin actions; the picked one goes to the native library by its text.
 */
public class AdminMenuDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.admin_menu, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The array is read again at click time and indexed by the clicked
                        // position, so the engine gets the label itself; position 1 sends the
                        // array's second string.
                        ZalvetixLib.receiveAdminMenuChoice(true, getResources().getStringArray(R.array.admin_menu)[which]);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ZalvetixLib.receiveAdminMenuChoice(false, "");
                    }
                });
        return builder.create();
    }
}
