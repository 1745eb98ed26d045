/*
 * Extends HeatFragment so that it reads a WBGT rank string from its arguments, supplies the
 * fragment_heat layout when the superclass gives no view, binds three views and attaches click
 * handlers. onCreate installs this fragment's own notifier so that init_ can register as listener
 * and copy the argument into strWbgtRank. Later, onViewCreated fires that notifier, which calls
 * onViewChanged; it looks up views through internalFindViewById and then calls afterInject.
 * onDestroyView clears the view fields so that the next view is bound from scratch. Callers get
 * instances through builder(), which writes the rank into the arguments bundle that
 * injectFragmentArguments_ reads back.
 */
package jp.e3e.airmon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HeatFragment_
        extends HeatFragment
        implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    /**
     * Bundle key shared by the writer, FragmentBuilder_.strWbgtRank, and the reader,
     * injectFragmentArguments_. If it changes on only one side, strWbgtRank is never filled.
     */
    public static final String STR_WBGT_RANK_ARG = "strWbgtRank";
    /**
     * Root view from onCreateView. internalFindViewById searches only inside it, so every lookup
     * yields null before onCreateView and after onDestroyView.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value returned here is passed back to OnViewChangedNotifier.replaceNotifier at the end of onCreate, so this notifier
        // is only in place during init_ and super.onCreate.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass gets the first chance to supply a view. fragment_heat is inflated only
        // when it returns null, with attachToRoot false because the fragment manager adds the
        // returned view to the container itself.
        contentView_ =
                super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_heat, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops references into the destroyed view hierarchy. onViewChanged fills these fields
        // again when a new view is created.
        contentView_ = null;
        rankImage = null;
        textHeatstrokeTitle = null;
        textHeatStrokeDescription = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has just set to this
        // fragment's onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // With no arguments, or no rank key in them, strWbgtRank keeps whatever value HeatFragment
        // gave it.
        if (args_ != null) {
            if (args_.containsKey(STR_WBGT_RANK_ARG)) {
                strWbgtRank = args_.getString(STR_WBGT_RANK_ARG);
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        rankImage = hasViews.internalFindViewById(R.id.rankImage);
        textHeatstrokeTitle = hasViews.internalFindViewById(R.id.textHeatstrokeTitle);
        textHeatStrokeDescription = hasViews.internalFindViewById(R.id.textHeatStrokeDescription);
        // These three views are needed only to attach click listeners, so they stay local instead
        // of becoming fields.
        View view_frame = hasViews.internalFindViewById(R.id.frame);
        View view_imageClose = hasViews.internalFindViewById(R.id.imageClose);
        View view_content = hasViews.internalFindViewById(R.id.content);
        // Each listener is attached only when the layout contains that id. frame and imageClose
        // both lead to close, while content leads to nonAction.
        if (view_frame != null) {
            view_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HeatFragment_.this.close();
                }
            });
        }
        if (view_imageClose != null) {
            view_imageClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HeatFragment_.this.close();
                }
            });
        }
        if (view_content != null) {
            view_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HeatFragment_.this.nonAction();
                }
            });
        }
        // Called last, so afterInject sees every view field and listener already in place.
        afterInject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after onCreateView has set contentView_, so the lookups in onViewChanged can find
        // the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, HeatFragment> {

        @Override
        public HeatFragment build() {
            // Always creates the subclass so the argument and view injection above takes place,
            // though callers only see a HeatFragment.
            HeatFragment fragment_ = new HeatFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Stores the rank under STR_WBGT_RANK_ARG. Passing null still stores the key, so
         * containsKey is true and strWbgtRank becomes null.
         */
        public FragmentBuilder_ strWbgtRank(String strWbgtRank) {
            args.putString(STR_WBGT_RANK_ARG, strWbgtRank);
            return this;
        }
    }

}
