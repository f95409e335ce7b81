/*
 * Asks for one player's name and optional email in a dialog that can't be dismissed by back or
 * outside touches, and hands the answer to ZalvetixActivity, which drives the sequence of players.
 * newInstance packs the player number, players left and total into arguments, and onCreate copies
 * them to fields. onStart wires the buttons and prefills the text fields from the activity's
 * stored values. Going back either reports a cancel for the first player or asks the activity to
 * show the previous player's dialog.
 */
package se.zalvetix.protracer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class MultiplayerDialogFragment extends DialogFragment
{
    /**
     * mPlayer is the number shown in the header, while its stored name and email are looked up at
     * mPlayer - 1.
     */
    int mPlayer = 0, mPlayersLeft = 0, mTotalPlayers = 0;

    public MultiplayerDialogFragment()
    {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PTMaterial_SlidingDialog);

        LayoutInflater inflator = getActivity().getLayoutInflater();
        View v = inflator.inflate(R.layout.dialog_multiplayer, null);
        builder.setView(v)
                .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener()
                {
                    // This handler is replaced in onStart by a listener on the button itself,
                    // which keeps the dialog open when the name is empty.
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        MultiplayerDialogFragment.this.getDialog().cancel();
                    }
                });

        // With cancel disabled, back presses and outside touches do nothing, so only the two
        // buttons end the dialog.
        setCancelable(false);

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        // Relies on arguments set as newInstance does; any missing key would read as 0.
        Bundle bundle = getArguments();

        mPlayer = bundle.getInt("current_player");
        mPlayersLeft = bundle.getInt("players_left");
        mTotalPlayers = bundle.getInt("total_players");
    }

    @Override
    public void onStart()
    {
        super.onStart();

        AlertDialog d = (AlertDialog) getDialog();

        if(null != d)
        {
            Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Equal counts mean no player has been confirmed yet, so going back leaves the
                    // flow with empty strings and false. Otherwise the activity is asked for the
                    // previous player: with total 3, mPlayer 3 and 1 left, it gets 3, 2 and 2.
                    if(mPlayersLeft == mTotalPlayers)
                    {
                        ((ZalvetixActivity) getActivity()).multiplayerDialogCallback(mTotalPlayers, mPlayer, "", "", mPlayersLeft, false);
                    }
                    else
                    {
                        ((ZalvetixActivity) getActivity()).showMultiplayerDialogWorker(mTotalPlayers, mPlayersLeft + 1, mPlayer - 1);
                    }

                    dismiss();
                }
            });

            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
            {
                EditText userEdit = (EditText) getDialog().findViewById(R.id.multiplayer_name);
                EditText emailEdit = (EditText) getDialog().findViewById(R.id.multiplayer_email);

                String userStr = userEdit.getText().toString();
                String emailStr = emailEdit.getText().toString();

                boolean validName = true;
                // Only the name is required; an empty email is passed through unchanged.
                if (TextUtils.isEmpty(userEdit.getText()))
                {
                    validName = false;
                }

                if (!validName)
                {
                    userEdit.setError("Please enter a name");
                }
                else
                {
                    ((ZalvetixActivity) getActivity()).multiplayerDialogCallback(mTotalPlayers, mPlayer, userStr, emailStr, mPlayersLeft, true);

                    // Reached only after a valid name has gone to the activity with true, and the
                    // activity decides which dialog follows.
                    dismiss();
                }
            }
            });
        }

        // Runs on every start, so the fields are refilled each time from the activity's values for
        // index mPlayer - 1.
        String nameStr = ((ZalvetixActivity) getActivity()).GetMultiplayerName(mPlayer - 1);
        String emailStr = ((ZalvetixActivity) getActivity()).GetMultiplayerEmail(mPlayer - 1);
        String headerStr = "Enter Player " + mPlayer + "'s name";

        setInitText(nameStr, emailStr, headerStr);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Requests the soft keyboard together with the dialog so the name can be typed straight
        // away.
        super.onActivityCreated(savedInstanceState);
        //noinspection ConstantConditions
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * The counters travel as arguments so they survive fragment recreation and are read back in
     * onCreate.
     */
    static MultiplayerDialogFragment newInstance(int total_players, int current_player, int players_left)
    {
        MultiplayerDialogFragment d = new MultiplayerDialogFragment();

        // Supply current player as input
        Bundle args = new Bundle();
        args.putInt("current_player", current_player);
        args.putInt("players_left", players_left);
        args.putInt("total_players", total_players);
        d.setArguments(args);

        return d;
    }


    /**
     * Moves the cursor to the end of each prefilled field. It needs getDialog() to be non-null, so
     * it only works once the dialog exists.
     */
    public void setInitText(String username, String email, String headerText)
    {
        EditText userEdit = (EditText) getDialog().findViewById(R.id.multiplayer_name);
        userEdit.setText(username);
        userEdit.setSelection(userEdit.getText().length());
        EditText emailEdit = (EditText) getDialog().findViewById(R.id.multiplayer_email);
        emailEdit.setText(email);
        emailEdit.setSelection(emailEdit.getText().length());
        TextView header = (TextView) getDialog().findViewById(R.id.multiplayer_dialog_header);
        header.setText(headerText);
    }
}
