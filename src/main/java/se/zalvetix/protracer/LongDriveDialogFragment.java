/*
 * Collects the setup for a long-drive session (a bay, a unit system and a player count of one to
 * eight), then walks through one player-details dialog per player before reporting the result to
 * ZalvetixActivity. The setup values and the growing name and email lists travel between dialogs
 * only in argument Bundles under the "m..." keys. Each dialog reads its predecessor's arguments
 * and builds fresh ones for the next. onStart wires the buttons and fills the spinners, and
 * spawnPlayerDialog chains the per-player dialogs forward and backward. The chain ends when the
 * last player confirms, or returns to this setup dialog when the first player goes back.
 */
package se.zalvetix.protracer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects arguments holding "mBays" as an int array and "mPlayerNames" and "mPlayerEmails" as
 * string arrays, which may be shorter or longer than the player count chosen later.
 */
public class LongDriveDialogFragment extends DialogFragment
{
    /**
     * The framework recreates fragments through this public no-argument constructor, so all setup
     * data has to arrive through setArguments.
     */
    public LongDriveDialogFragment()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflator = getActivity().getLayoutInflater();
        View v = inflator.inflate(R.layout.dialog_longdrive, null);
        builder.setView(v)
                .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener()
                {
                    // This handler is replaced in onStart by a View.OnClickListener set on the
                    // button itself, so the dialog stays open until that listener calls dismiss().
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    // Also superseded in onStart, where the negative button gets a listener that
                    // reports the cancel to ZalvetixActivity before closing.
                    public void onClick(DialogInterface dialog, int id)
                    {
                        LongDriveDialogFragment.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Shows a PlayerDialogFragment for the list entry at index mTotalPlayers - mPlayersLeft and
     * gives it listeners that either show a neighbouring player's dialog through a recursive call
     * or end the chain. For example, with 3 players, mPlayersLeft values 3, 2 and 1 select indexes
     * 0, 1 and 2.
     */
    private void spawnPlayerDialog(Bundle bundle, FragmentManager fm)
    {
        // Used only for the fragment tag, so the first of three players is shown as
        // "player_info_3".
        int i = bundle.getInt("mPlayersLeft");

        PlayerDialogFragment pd = new PlayerDialogFragment()
        .setNegativeButtonClickListener(new PlayerDialogFragment.OnDialogFragmentButtonClickListener()
        {
            @Override
            public void onClick(DialogFragment df)
            {
                Bundle oldArgs = df.getArguments();

                ArrayList<String> mPlayerList = oldArgs.getStringArrayList("mPlayerList");
                ArrayList<String> mEmailList = oldArgs.getStringArrayList("mEmailList");
                int[] bays = oldArgs.getIntArray("mBays");
                int mTotalPlayers = oldArgs.getInt("mTotalPlayers");
                boolean mMetric = oldArgs.getBoolean("mMetric");
                int mBayId = oldArgs.getInt("mBayId");
                int mPlayersLeft = oldArgs.getInt("mPlayersLeft");

                // Equal counts mean this is the first player, so going back reopens the setup
                // dialog and passes the current lists along as its preset names and emails.
                if(mPlayersLeft == mTotalPlayers)
                {
                    LongDriveDialogFragment longDriveDialog = new LongDriveDialogFragment();

                    Bundle args = new Bundle();

                    args.putIntArray("mBays", bays);

                    // The setup dialog reads plain String arrays under "mPlayerNames" and
                    // "mPlayerEmails", so the lists are converted here.
                    String[] names = new String[mPlayerList.size()];
                    mPlayerList.toArray(names);

                    String[] emails = new String[mEmailList.size()];
                    mEmailList.toArray(emails);

                    args.putStringArray("mPlayerNames", names);
                    args.putStringArray("mPlayerEmails", emails);

                    longDriveDialog.setArguments(args);
                    longDriveDialog.show(df.getFragmentManager(), "longdrive");
                }
                else
                {
                    Bundle args = new Bundle();

                    args.putStringArrayList("mPlayerList", mPlayerList);
                    args.putStringArrayList("mEmailList", mEmailList);
                    args.putIntArray("mBays", bays);
                    args.putBoolean("mMetric", mMetric);

                    // Steps back one player. With 3 players and mPlayersLeft 2 (index 1), the new
                    // count is 3 and the entry shown is index 3 - 3 = 0.
                    args.putInt("mPlayersLeft", mPlayersLeft + 1);
                    args.putInt("mTotalPlayers", mTotalPlayers);
                    args.putInt("mBayId", mBayId);

                    args.putString("mPlayerName", mPlayerList.get(mTotalPlayers - (mPlayersLeft + 1)));
                    args.putString("mPlayerEmail", mEmailList.get(mTotalPlayers - (mPlayersLeft + 1)));

                    spawnPlayerDialog(args, df.getFragmentManager());

                }

                // Runs on both branches, so this dialog closes whichever neighbour was shown in
                // its place.
                df.dismiss();
            }
        })
        .setPositiveButtonClickListener(new PlayerDialogFragment.OnDialogFragmentButtonClickListener()
        {
        @Override
        public void onClick(DialogFragment df)
        {
            Bundle oldArgs = df.getArguments();

            ArrayList<String> mPlayerList = oldArgs.getStringArrayList("mPlayerList");
            ArrayList<String> mEmailList = oldArgs.getStringArrayList("mEmailList");
            int[] bays = oldArgs.getIntArray("mBays");
            int mTotalPlayers = oldArgs.getInt("mTotalPlayers");
            boolean mMetric = oldArgs.getBoolean("mMetric");
            int mBayId = oldArgs.getInt("mBayId");
            int mPlayersLeft = oldArgs.getInt("mPlayersLeft");

            EditText userEdit = (EditText) df.getDialog().findViewById(R.id.multiplayer_name);
            EditText emailEdit = (EditText) df.getDialog().findViewById(R.id.multiplayer_email);

            String userStr = userEdit.getText().toString();
            String emailStr = emailEdit.getText().toString();

            boolean validName = true;
            // Only the name is required; the email is stored as typed, even when empty.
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
                // Overwrites the current player's slot, so a player revisited after going back
                // gets the earlier entry replaced rather than a new one added.
                mPlayerList.set(mTotalPlayers - mPlayersLeft, userStr);
                mEmailList.set(mTotalPlayers - mPlayersLeft, emailStr);

                int players_left = mPlayersLeft - 1;

                // Once the last player confirms, the filled lists go to ZalvetixActivity with true
                // and no further player dialog is created.
                if(players_left == 0)
                {
                    ((ZalvetixActivity) df.getActivity()).longDriveDialogCallback(true, mBayId, mMetric, mPlayerList, mEmailList);
                }
                else
                {
                    Bundle args = new Bundle();

                    args.putStringArrayList("mPlayerList", mPlayerList);
                    args.putStringArrayList("mEmailList", mEmailList);
                    args.putIntArray("mBays", bays);
                    args.putInt("mBayId", mBayId);
                    args.putBoolean("mMetric", mMetric);

                    args.putInt("mPlayersLeft", players_left);
                    args.putInt("mTotalPlayers", mTotalPlayers);

                    // This is the next player's index. With 3 players, confirming at mPlayersLeft
                    // 3 gives players_left 2 and index 3 - 2 = 1.
                    args.putString("mPlayerName", mPlayerList.get(mTotalPlayers - players_left));
                    args.putString("mPlayerEmail", mEmailList.get(mTotalPlayers - players_left));

                    spawnPlayerDialog(args, df.getFragmentManager());
                }

                // Sits inside the valid branch, so an empty name leaves the dialog open with its
                // error showing.
                df.dismiss();
            }
        }
        });


        // Both listeners read their state back through df.getArguments(), so this Bundle is the
        // only state a player dialog carries.
        pd.setArguments(bundle);
        pd.show(fm, "player_info_" + i);

    }

    @Override
    public void onStart()
    {
        super.onStart();

        // getDialog() is null when the fragment is not shown as a dialog, and then no buttons or
        // spinners are set up.
        AlertDialog d = (AlertDialog) getDialog();

        if (null != d)
        {
            Bundle bundle = getArguments();

            final int[] bays = bundle.getIntArray("mBays");
            final String[] names = bundle.getStringArray("mPlayerNames");
            final String[] emails = bundle.getStringArray("mPlayerEmails");

            // A listener set on the Button itself replaces AlertDialog's own click handling, so
            // the dialog no longer closes on click and this code decides when to dismiss.
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
            {
                RadioButton metricRB = (RadioButton) getDialog().findViewById(R.id.rbLongDriveMetric);

                boolean isMetric = metricRB.isChecked();

                Spinner baysSpin = (Spinner) getDialog().findViewById(R.id.spinLongDriveBays);
                Spinner playersSpin = (Spinner) getDialog().findViewById(R.id.spinLongDrivePlayers);

                // The spinners hold decimal strings built further down, so parsing gives back the
                // bay number and a player count from 1 to 8.
                int bay = Integer.parseInt(baysSpin.getSelectedItem().toString());
                int players = Integer.parseInt(playersSpin.getSelectedItem().toString());

                Bundle args = new Bundle();

                ArrayList<String> playerList = new ArrayList<>();
                ArrayList<String> emailList = new ArrayList<>();

                // One entry per player: the preset names and emails first, empty text for the
                // players that have none.
                for(int i = 0; i < players; i++)
                {
                    playerList.add(i < names.length ? names[i] : "");
                    emailList.add(i < emails.length ? emails[i] : "");
                }

                args.putStringArrayList("mPlayerList", playerList);
                args.putStringArrayList("mEmailList", emailList);
                args.putIntArray("mBays", bays);
                args.putInt("mBayId", bay);
                args.putBoolean("mMetric", isMetric);

                // Both counters start equal, which is how the player dialogs recognise the first
                // player.
                args.putInt("mPlayersLeft", players);
                args.putInt("mTotalPlayers", players);

                // players is at least 1, so index 0 always exists.
                args.putString("mPlayerName", playerList.get(0));
                args.putString("mPlayerEmail", emailList.get(0));

                // Hands the Bundle to the first player dialog. This setup dialog then closes and
                // is only recreated if the first player goes back.
                spawnPlayerDialog(args, getFragmentManager());

                dismiss();
            }
            });

            Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(new View.OnClickListener()
            {
                // Cancelling the setup reports false with bay 0, imperial units and null lists,
                // then closes.
                @Override
                public void onClick(View v)
                {
                    ((ZalvetixActivity) getActivity()).longDriveDialogCallback(false, 0, false, null, null);

                    dismiss();
                }
            });

            List<String> baysSpinnerArray = new ArrayList<>();

            // Bays appear in the order of the mBays array.
            for(int i : bays)
            {
                baysSpinnerArray.add(Integer.toString(i));
            }

            List<String> playersSpinnerArray = new ArrayList<>();

            // Offers player counts 1 to 8, since the bound 9 is exclusive.
            for(int i = 1; i < 9; i++)
                playersSpinnerArray.add(Integer.toString(i));


            ArrayAdapter<String> baysAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, baysSpinnerArray);
            baysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner baysSpinner = (Spinner) getDialog().findViewById(R.id.spinLongDriveBays);
            baysSpinner.setAdapter(baysAdapter);

            ArrayAdapter<String> playersAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, playersSpinnerArray);
            playersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner playersSpinner = (Spinner) getDialog().findViewById(R.id.spinLongDrivePlayers);
            playersSpinner.setAdapter(playersAdapter);
        }
    }
}
