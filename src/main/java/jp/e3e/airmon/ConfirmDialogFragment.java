/*
 * Builds an AlertDialog from five string arguments and reports each button press, together with
 * the stored tag, to the hosting activity.
 */
package jp.e3e.airmon;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

/**
 * Asks a yes/no question and tells the host activity, which implements Listener, which button was
 * pressed, with the tag the dialog was built with.
 */
@EFragment
public class ConfirmDialogFragment extends DialogFragment {

    /**
     * The tag passed back lets one host tell apart several confirm dialogs it has opened.
     */
    public interface Listener {
        void onPositiveButtonClicked(String tag);

        void onNegativeButtonClicked(String tag);
    }

    @FragmentArg
    String title;

    @FragmentArg
    String message;

    @FragmentArg
    String tag;

    @FragmentArg
    String positiveButton;

    @FragmentArg
    String negativeButton;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement Listener, or this cast throws ClassCastException when
        // the dialog is created. The listener is captured once here, so presses go to the activity
        // that hosted the dialog when it was built.
        final Listener listener = (Listener) getActivity();
        return new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, (dialog, which) -> listener.onPositiveButtonClicked(tag))
                .setNegativeButton(negativeButton, (dialog, which) -> listener.onNegativeButtonClicked(tag))
                .create();
    }
}
