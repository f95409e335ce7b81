/*
 * Asks for a device name and, optionally, a bay the device is locked to, then passes the answer to
 * ZalvetixLib.receiveRegisterDeviceInfo. The bay choices come from the "mBays" int array in the
 * arguments and are filled into a spinner in onStart. onStart also wires both buttons and shows
 * the spinner only while the lock checkbox is ticked. Confirming sends true with the UTF-8 name
 * bytes and either the chosen bay or -1 when not locked, and declining sends false.
 */
package se.zalvetix.protracer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class RegisterDeviceDialogFragment extends DialogFragment
{
    /**
     * Copied from the arguments in onStart; the spinner lists these bays in the same order.
     */
    int[] mBays;

    public RegisterDeviceDialogFragment()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflator = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View v = inflator.inflate(R.layout.dialog_regdevice, null);
        builder.setView(v)
                .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener()
                {
                    // This handler is replaced in onStart by a listener on the button itself, so
                    // an empty name can leave the dialog open.
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        RegisterDeviceDialogFragment.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        AlertDialog d = (AlertDialog) getDialog();

        if(null != d)
        {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    EditText devNameEdit = (EditText) getDialog().findViewById(R.id.etRegDeviceDeviceName);
                    String nameStr = devNameEdit.getText().toString();
                    // An empty name does nothing: no call is made, no error is shown and the
                    // dialog stays open.
                    if(!nameStr.isEmpty())
                    {
                        CheckBox devBaysCB = (CheckBox) getDialog().findViewById(R.id.cbRegDeviceLockedToBay);
                        // -1 means no bay, and is the value sent when the checkbox is unticked.
                        int bayId = -1;

                        if (devBaysCB.isChecked())
                        {
                            Spinner baySpinner = (Spinner) getDialog().findViewById(R.id.spinRegDeviceBays);
                            if (baySpinner.getSelectedItem() == null)
                            {
                                // With no bay to lock to, nothing is sent and the dialog stays open.
                                return;
                            }
                            try
                            {
                                // The spinner holds decimal strings built from mBays, so parsing
                                // gives back the chosen bay number.
                                ZalvetixLib.receiveRegisterDeviceInfo(true, nameStr.getBytes("UTF-8"), Integer.parseInt(baySpinner.getSelectedItem().toString()));
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                // Every Java platform must support UTF-8, so getBytes is not
                                // expected to throw here.
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            try
                            {
                                ZalvetixLib.receiveRegisterDeviceInfo(true, nameStr.getBytes("UTF-8"), bayId);
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // Reached after either branch, including when an exception was caught.
                        dismiss();
                    }
                }
            });

            Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Declining still notifies ZalvetixLib, with false, an empty name and bay -1.
                    ZalvetixLib.receiveRegisterDeviceInfo(false, new byte[0], -1);

                    dismiss();
                }
            });

            List<String> spinnerArray =  new ArrayList<>();

            // Read again on every start, so the spinner always reflects the current arguments.
            mBays = getArguments().getIntArray("mBays");

            for(int i : mBays)
            {
                spinnerArray.add(Integer.toString(i));
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, spinnerArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner devBaysSpinner = (Spinner) getDialog().findViewById(R.id.spinRegDeviceBays);
            devBaysSpinner.setAdapter(adapter);

            CheckBox devBaysCB = (CheckBox) getDialog().findViewById(R.id.cbRegDeviceLockedToBay);
            // INVISIBLE keeps the spinner's layout space, so toggling the checkbox does not shift
            // the other views.
            devBaysSpinner.setVisibility(devBaysCB.isChecked() ? View.VISIBLE : View.INVISIBLE);

            // Keeps the spinner's visibility in step with the checkbox. The positive button checks
            // the checkbox itself, not this visibility.
            devBaysCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean bChecked)
                {
                    Spinner devBaysSpinner = (Spinner) getDialog().findViewById(R.id.spinRegDeviceBays);

                    devBaysSpinner.setVisibility(bChecked ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
    }
}
