/*
 * Shows a full-screen dialog that describes one heat-stroke risk rank, given as the strWbgtRank
 * fragment argument holding a WbgtRank constant name. onCreateDialog builds a dialog with no
 * title, a transparent background and a custom animation. afterInject turns the argument into
 * mRank and fills the image, title and description from the rank's resources. Tapping imageClose
 * dismisses the dialog.
 */
package jp.e3e.airmon;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_heat)
public class HeatFragment extends DialogFragment {

    @ViewById
    ImageView rankImage;

    @ViewById
    TextView textHeatstrokeTitle;

    @ViewById
    TextView textHeatStrokeDescription;

    @FragmentArg
    String strWbgtRank;

    WbgtRank mRank;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is set on the dialog itself. MATCH_PARENT on both sides, together with the
        // transparent background, lets the layout fill the screen with no window frame showing.
        dialog.setContentView(R.layout.fragment_heat);

        Window window = dialog.getWindow();

        // ウィンドウ背景を透明にする
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // アニメーションを設定
        window.setWindowAnimations(R.style.Animation_HeatDialog);
        // ウィンドウサイズ
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @AfterInject
    public void afterInject() {

        // Without an attached activity, the dialog is dismissed before any view is touched.
        if (getActivity() == null) {
            dismiss();
            return;
        }
        // Enum valueOf needs the exact constant name. It throws IllegalArgumentException for an
        // unknown name and NullPointerException for null.
        mRank = WbgtRank.valueOf(strWbgtRank);
        if (mRank == null) {
            dismiss();
        }

        rankImage.setImageResource(mRank.imagePopup);
        textHeatstrokeTitle.setText(getText(mRank.stringTitle));
        textHeatStrokeDescription.setText(getText(mRank.stringDescription));
    }

    @Click(R.id.imageClose)
    void close() {
        dismiss();
    }

    /**
     * Registered with an empty body so that a tap on the content card does nothing, unlike frame
     * and imageClose.
     */
    @Click(R.id.content)
    void nonAction() {
        // nothing
    }
}
