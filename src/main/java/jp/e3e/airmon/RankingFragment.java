/*
 * Full-screen dialog showing the user's current rank: its image, title, description and point
 * total, plus the point threshold of each lower rank. AndroidAnnotations injects the views and
 * calls afterViews once the layout exists. The close image dismisses the dialog.
 */
package jp.e3e.airmon;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.jetbrains.annotations.NotNull;

@EFragment(R.layout.fragment_ranking)
public class RankingFragment extends DialogFragment {

    @ViewById
    ImageView rankImage;
    @ViewById
    TextView rankTitle;
    @ViewById
    TextView rankDescription;
    @ViewById
    TextView rankPoint;
    @ViewById(R.id.textViewRank5)
    TextView rank5;
    @ViewById(R.id.textViewRank20)
    TextView rank20;
    @ViewById(R.id.textViewRank50)
    TextView rank50;
    @ViewById(R.id.textViewRank100)
    TextView rank100;

    @AfterViews
    public void afterViews() {
        FragmentActivity activity = getActivity();

        // Without an attached activity there is no context for reading preferences, so the dialog
        // closes itself instead.
        if (activity == null) {
            dismiss();
            return;
        }

        int point = Rank.getPoint(activity);
        // The rank is derived from the same point value that is displayed, so the two always
        // match.
        Rank rank = Rank.valueOf(point);

        rankImage.setImageResource(rank.popupImageId);
        rankTitle.setText(rank.titleTextId);
        rankDescription.setText(rank.descriptionTextId);

       String pointText =  "("+point+" pt)";
       rankPoint.setText(pointText);

        // Labels are built from the enum thresholds, so they follow any change to maxPoint.
        // DIAMOND gets no label.
        rank5.setText(getString(R.string.AN_rank_point_text, Rank.BEGINNER.maxPoint));
        rank20.setText(getString(R.string.AN_rank_point_text, Rank.BRONZE.maxPoint));
        rank50.setText(getString(R.string.AN_rank_point_text, Rank.SILVER.maxPoint));
        rank100.setText(getString(R.string.AN_rank_point_text, Rank.GOLD.maxPoint));
    }

    /**
     * Empty handler. Attaching a click listener makes content clickable, so taps on it are
     * consumed and do nothing.
     */
    @Click(R.id.content)
    void nonAction () {

    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The transparent window background and MATCH_PARENT size make the dialog cover the whole
        // screen without the default dialog frame.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_ranking);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setWindowAnimations(R.style.Animation_RankingDialog);
        // The size is set after setContentView, on the already-created window.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Click(R.id.imageClose)
    void close() {
        this.dismiss();
    }
}
