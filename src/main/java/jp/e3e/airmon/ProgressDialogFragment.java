/*
 * Shows one shared, non-cancelable progress dialog with a title line and a status line.
 * newInstance reuses a single static instance and replaces its argument bundle. showProgressDialog
 * records the FragmentManager, dismisses any earlier copy, flushes pending transactions and then
 * shows the dialog under TAG, setting mShowed. dismissProgressDialog clears that flag, and
 * onDetach calls it as well. The texts come from saved state when there is some, otherwise from
 * the arguments, and setTextView copies them into the views once the layout is inflated.
 */
package jp.e3e.airmon;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProgressDialogFragment extends DialogFragment {
    public static final String TAG = "ProgressDialogFragment" ;
    private static final String KEY_TITLE = "title";
    private static final String KEY_STATUS = "status";
    /**
     * The one shared instance, created lazily by newInstance. getInstance returns null until
     * newInstance has been called once.
     */
    private volatile static ProgressDialogFragment sInstance;
    private volatile TextView mTitleView;
    private volatile TextView mStatusView;
    /**
     * Set to true only after showProgressDialog commits a show, and cleared by
     * dismissProgressDialog. isShowing reports it.
     */
    private final AtomicBoolean mShowed = new AtomicBoolean(false);
    /**
     * Manager from the most recent showProgressDialog call. While it is null,
     * dismissProgressDialog does nothing.
     */
    private volatile  FragmentManager mFragmentManager;
    private volatile CharSequence mTitle;
    private volatile CharSequence mStatus;

    public static ProgressDialogFragment getInstance() {
        return sInstance;
    }

    public static synchronized ProgressDialogFragment newInstance(@NonNull Resources resources, int titleId, int statusId) {
        return newInstance(resources.getString(titleId), resources.getString(statusId));
    }

    /**
     * Each call swaps the arguments on the same object. The new texts reach the screen only when
     * onCreateDialog runs again, because nothing here calls setTextView.
     */
    public static synchronized ProgressDialogFragment newInstance(@NonNull CharSequence title, @NonNull CharSequence status) {
        if (sInstance == null) {
            sInstance = new ProgressDialogFragment();
        }
        Bundle args = new Bundle();
        args.putCharSequence(KEY_TITLE, title);
        args.putCharSequence(KEY_STATUS, status);
        sInstance.setArguments(args);
        return sInstance;
    }

    /**
     * The views stay null until onCreateDialog inflates the layout, so before that this method
     * only leaves the fields set.
     */
    private void setTextView() {
        if (mTitleView != null) {
            mTitleView.setText(mTitle);
        }
        if (mStatusView != null) {
            mStatusView.setText(mStatus);
        }
    }

    /**
     * Acts only if a show was recorded, a manager is known and a fragment tagged TAG exists in it.
     * When mFragmentManager.isStateSaved() is true, dismiss() is skipped, but mShowed is still cleared so the
     * next show is not blocked.
     */
    public synchronized void dismissProgressDialog() {
        if (sInstance != null &&
                sInstance.mShowed.get() &&
                mFragmentManager != null &&
                mFragmentManager.findFragmentByTag(TAG) != null) {
            if (!mFragmentManager.isStateSaved()) {
                sInstance.dismiss();
            }
            sInstance.mShowed.set(false);
        }
    }

    /**
     * Reads the flag of the shared instance, not of this object, and returns false before any
     * instance exists.
     */
    public boolean isShowing() {
        if (sInstance == null) {
            return false;
        }
        return sInstance.mShowed.get();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state wins so the texts survive recreation; otherwise the arguments are used. When
        // both are null, mTitle and mStatus keep their earlier values.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getCharSequence(KEY_TITLE);
            mStatus = savedInstanceState.getCharSequence(KEY_STATUS);
        } else if (getArguments() != null) {
            mTitle = getArguments().getCharSequence(KEY_TITLE);
            mStatus = getArguments().getCharSequence(KEY_STATUS);
        }

        // Throws NullPointerException if the fragment is not attached to an activity.
        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getActivity())
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = Objects.requireNonNull(inflater)
                .inflate(R.layout.dialog_progress, null, false);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity()); // Alertのインスタンスを作成
        alertBuilder.setView(view);

        mTitleView = view.findViewById(R.id.title);
        mStatusView = view.findViewById(R.id.status);
        setTextView();

        // Returns true only for the back key, which consumes it so back cannot close the dialog;
        // other keys pass through. Together with setCancelable(false), this means the dialog
        // closes only through dismissProgressDialog.
        alertBuilder.setOnKeyListener(
                (dialogInterface, keyCode, keyEvent) -> keyCode == KeyEvent.KEYCODE_BACK);

        Dialog dialog = alertBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        // Clears mShowed when the fragment leaves, so a stale flag cannot block a later show.
        dismissProgressDialog();
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreateDialog and onViewStateRestored.
        outState.putCharSequence(KEY_TITLE, mTitle);
        outState.putCharSequence(KEY_STATUS, mStatus);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getCharSequence(KEY_TITLE);
            mStatus = savedInstanceState.getCharSequence(KEY_STATUS);
            setTextView();
        }
    }

    /**
     * Does nothing until newInstance has created the shared instance. Calling it twice in a row
     * dismisses the first dialog, flushes that removal and shows a fresh one.
     */
    public synchronized void showProgressDialog(FragmentManager fragmentManager) {
        if (sInstance != null) {
            mFragmentManager = fragmentManager;
            dismissProgressDialog();
            // Removes a dismissed dialog now, so the tag check below no longer finds it.
            fragmentManager.executePendingTransactions();
            // Both checks must pass. If the flag is still set, or a fragment with TAG is still
            // present, no second copy is added.
            if (!mShowed.get()
                    && fragmentManager.findFragmentByTag(TAG) == null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                sInstance.show(transaction, TAG);
                mShowed.set(true);
            }
        }
    }

}
