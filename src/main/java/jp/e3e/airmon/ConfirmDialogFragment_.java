/*
 * Turns named arguments into ConfirmDialogFragment's fields. FragmentBuilder_ stores each value in
 * an argument bundle under a fixed key, build attaches that bundle to a new instance, and onCreate
 * copies it back into the fields before the base onCreate, and so before onCreateDialog reads
 * them. Because the values live in the fragment's arguments, they come back when the system
 * recreates the fragment.
 */
package jp.e3e.airmon;

import android.os.Bundle;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Subclass of ConfirmDialogFragment that binds its arguments. Create instances with builder() so
 * the argument bundle is attached.
 */
public final class ConfirmDialogFragment_ extends ConfirmDialogFragment {
    public static final String TITLE_ARG = "title";
    public static final String MESSAGE_ARG = "message";
    public static final String TAG_ARG = "tag";
    public static final String POSITIVE_BUTTON_ARG = "positiveButton";
    public static final String NEGATIVE_BUTTON_ARG = "negativeButton";

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are injected before super.onCreate so the fields are already set when the
        // dialog is built.
        injectFragmentArguments_();
        super.onCreate(savedInstanceState);
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // With no argument bundle every field stays null; a key absent from the bundle also yields
        // null.
        if (args_ != null) {
            title = args_.getString(TITLE_ARG);
            message = args_.getString(MESSAGE_ARG);
            tag = args_.getString(TAG_ARG);
            positiveButton = args_.getString(POSITIVE_BUTTON_ARG);
            negativeButton = args_.getString(NEGATIVE_BUTTON_ARG);
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, ConfirmDialogFragment> {

        @Override
        public ConfirmDialogFragment build() {
            // The subclass is always created, so the argument injection in its onCreate runs; a
            // plain ConfirmDialogFragment would keep null fields.
            ConfirmDialogFragment fragment_ = new ConfirmDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ title(String title) {
            return arg(TITLE_ARG, title);
        }

        public FragmentBuilder_ message(String message) {
            return arg(MESSAGE_ARG, message);
        }

        public FragmentBuilder_ tag(String tag) {
            return arg(TAG_ARG, tag);
        }

        public FragmentBuilder_ positiveButton(String positiveButton) {
            return arg(POSITIVE_BUTTON_ARG, positiveButton);
        }

        public FragmentBuilder_ negativeButton(String negativeButton) {
            return arg(NEGATIVE_BUTTON_ARG, negativeButton);
        }
    }
}
