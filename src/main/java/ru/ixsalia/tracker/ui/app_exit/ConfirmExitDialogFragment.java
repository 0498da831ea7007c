/*
 * Shows a yes/no exit confirmation; yes calls ExitApp on the host activity, so the dialog must be
 * shown from ExitActivity or the cast throws ClassCastException.
 */
package ru.ixsalia.tracker.ui.app_exit;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.ixsalia.tracker.R;

public class ConfirmExitDialogFragment extends DialogFragment {

    @SuppressLint("StringFormatInvalid")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.title_confirm);
        builder.setMessage(R.string.confirm_message)
                .setPositiveButton(R.string.yes_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                      ((ExitActivity) getActivity()).ExitApp();
                    }
                })
                .setNegativeButton(R.string.no_confirm, new DialogInterface.OnClickListener() {
                    // The empty listener still closes the dialog, since AlertDialog dismisses
                    // itself on a button press; the app keeps running.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        return builder.create();
    }
}
