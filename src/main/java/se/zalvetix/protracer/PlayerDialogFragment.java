/*
 * Collects one player's name and email and leaves every decision to the caller. onCreateDialog
 * builds a dialog that cannot be cancelled, with Sign in and Cancel buttons whose own handlers do
 * nothing. onStart replaces those handlers with ones that pass this fragment to the listeners set
 * beforehand, so the dialog stays open until a listener dismisses it. onStart also fills the
 * fields from the arguments and numbers the player from the mTotalPlayers and mPlayersLeft counts.
 */
package se.zalvetix.protracer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Name and email of one long drive player. The button listeners decide whether it is dismissed.
 */
public class PlayerDialogFragment extends DialogFragment
{
    /**
     * Receives the fragment itself, so the listener can read its fields and decide whether to
     * dismiss it.
     */
    public interface OnDialogFragmentButtonClickListener
    {
        void onClick(DialogFragment df);
    }

    private OnDialogFragmentButtonClickListener mPositiveListener;
    private OnDialogFragmentButtonClickListener mNegativeListener;

    /**
     * Returns this so both listeners can be set in one chained call before the dialog is shown;
     * both must be set before a click, since the click handlers call them directly.
     */
    public PlayerDialogFragment setPositiveButtonClickListener(OnDialogFragmentButtonClickListener listener)
    {
        mPositiveListener = listener;
        return this;
    }

    public PlayerDialogFragment setNegativeButtonClickListener(OnDialogFragmentButtonClickListener listener)
    {
        mNegativeListener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_multiplayer, null))
                .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });

        // Back presses and touches outside are ignored, so the two buttons are the only way out.
        setCancelable(false);

        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        AlertDialog d = (AlertDialog) getDialog();

        if (null != d)
        {
            // Setting the button's View listener bypasses the AlertDialog's automatic dismiss,
            // which would otherwise follow the empty listeners above.
            d.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mPositiveListener.onClick(PlayerDialogFragment.this);
                }
            });
            d.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mNegativeListener.onClick(PlayerDialogFragment.this);
                }
            });

            // A missing mPlayerName or mPlayerEmail gives null, which the EditText shows as an
            // empty field.
            Bundle bundle = getArguments();
            // The player being asked, counting from 1: with mTotalPlayers 3 and mPlayersLeft 3 it
            // is 3 - 3 + 1 = 1, and with 1 left it is 3.
            int player = bundle.getInt("mTotalPlayers") - bundle.getInt("mPlayersLeft") + 1;
            ((EditText) d.findViewById(R.id.multiplayer_name)).setText(bundle.getString("mPlayerName"));
            ((EditText) d.findViewById(R.id.multiplayer_email)).setText(bundle.getString("mPlayerEmail"));
            ((TextView) d.findViewById(R.id.multiplayer_dialog_header)).setText("Enter Player " + player + "'s name");
        }
    }
}
