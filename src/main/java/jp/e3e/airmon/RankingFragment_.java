/*
 * Binds RankingFragment's views and click handlers once its layout exists, then runs afterViews.
 * onCreate swaps in this fragment's notifier so that init_ registers the fragment as its own
 * view-change listener. onCreateView keeps the base view or inflates fragment_ranking.
 * onViewCreated fires the notifier, and onViewChanged then looks up the fields, wires close and
 * nonAction, and calls afterViews. onDestroyView drops the view and the bound fields, so the next
 * view creation rebinds them.
 */
package jp.e3e.airmon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RankingFragment_ extends RankingFragment implements HasViews, OnViewChangedListener {
    /**
     * Root view of the current hierarchy; it is null before onCreateView and after onDestroyView,
     * and in those windows internalFindViewById returns null.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the notifier makes registerOnViewChangedListener in init_ attach to this
        // fragment's own notifier; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment machinery adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_ranking, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these fields drops references to the destroyed views; onViewChanged assigns
        // them again for the next view.
        contentView_ = null;
        rankImage = null;
        rankDescription = null;
        rankPoint = null;
        rankTitle = null;
        rank5 = null;
        rank20 = null;
        rank50 = null;
        rank100 = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rankImage = (ImageView) hasViews.internalFindViewById(R.id.rankImage);
        rankDescription = (TextView) hasViews.internalFindViewById(R.id.rankDescription);
        rankPoint = (TextView) hasViews.internalFindViewById(R.id.rankPoint);
        rankTitle = (TextView) hasViews.internalFindViewById(R.id.rankTitle);
        rank5 = (TextView) hasViews.internalFindViewById(R.id.textViewRank5);
        rank20 = (TextView) hasViews.internalFindViewById(R.id.textViewRank20);
        rank50 = (TextView) hasViews.internalFindViewById(R.id.textViewRank50);
        rank100 = (TextView) hasViews.internalFindViewById(R.id.textViewRank100);
        View view_frame = hasViews.internalFindViewById(R.id.frame);
        View view_imageClose = hasViews.internalFindViewById(R.id.imageClose);
        View view_content = hasViews.internalFindViewById(R.id.content);
        if (view_frame != null) {
            view_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RankingFragment_.this.close();
                }
            });
        }
        if (view_imageClose != null) {
            view_imageClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RankingFragment_.this.close();
                }
            });
        }
        // Taps on content call nonAction instead of close, while frame and imageClose both call
        // close.
        if (view_content != null) {
            view_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RankingFragment_.this.nonAction();
                }
            });
        }
        afterViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // contentView_ is already set by onCreateView here, so the lookups in onViewChanged
        // resolve against the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, RankingFragment> {

        @Override
        public RankingFragment build() {
            // Instantiates the subclass so the bindings above run, attaches the builder's argument
            // bundle, and hands it back typed as RankingFragment.
            RankingFragment_ fragment_ = new RankingFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
