/*
 * Holds a temperature in Celsius and shows it in the unit chosen by a saved preference, whose
 * default comes from a boolean resource. shiftChangeMode fades a TextView out, flips and saves the
 * unit, then fades it back in showing the new text.
 */
package jp.e3e.airmon.models;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Locale;

import jp.e3e.airmon.R;
import jp.e3e.airmon.utils.PreferenceUtils;

public class Temp {
    /**
     * Length in milliseconds of each half of the fade used by shiftChangeMode.
     */
    private long ANIMATION_DURATION = 200;

    // [] ℃℉
    public static final String C = "\u2103";
    public static final String F = "\u2109";

    private boolean isModeCelsius;
    private float celsius;

    public Temp(@NonNull Context context, float celsius) {
        this.celsius = celsius;
        boolean defaultValue = context.getResources().getBoolean(R.bool.isUseCelsius);
        isModeCelsius = PreferenceUtils.loadBoolean(context, PreferenceUtils.PREF_IS_USE_CELSIUS, defaultValue);
    }

    private float getFahrenheit() {
        // F = C * 1.8 + 32
        return celsius * 9.0f / 5 + 32;
    }

    /**
     * Rereads the preference, so a unit changed elsewhere is picked up before display.
     */
    public boolean getLatestTempMode(@NonNull Context context ) {
        boolean defaultValue = context.getResources().getBoolean(R.bool.isUseCelsius);
        isModeCelsius = PreferenceUtils.loadBoolean(context, PreferenceUtils.PREF_IS_USE_CELSIUS, defaultValue);
        return isModeCelsius;
    }

    public float getTemp() {
        return isModeCelsius ? celsius : getFahrenheit();
    }

    @NonNull
    public String getTempStr() {
        // Uses the default locale, so the decimal separator may be a comma; 25 °C in Celsius mode
        // shows as "25.0℃".
        return String.format("%.1f", getTemp()) + getUnit();
    }

    /** Always with a decimal point, as the CSV export needs. */
    @NonNull
    public String getTempStrWithoutUnit() {
        return String.format(Locale.US, "%.1f", getTemp());
    }

    @NonNull
    public String getUnit() {
        return isModeCelsius ? C : F;
    }

    public void setCelsius(float celsius) {
        this.celsius = celsius;
    }

    public void setIsModeCelsius(@NonNull Context context,boolean isModeCelsius) {
        // Keeps the field and the saved preference in step, so new Temp objects start in the same
        // unit.
        this.isModeCelsius = isModeCelsius;
        PreferenceUtils.saveBoolean(context, PreferenceUtils.PREF_IS_USE_CELSIUS, isModeCelsius);
    }

    public void shiftChangeMode(final @NonNull TextView view) {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //アニメーションが終ったら、 unit を変える
                view.setText(getTempStr());

                // Aninmation の　長さをセットして再度アニメーションさせる
                AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                animation1.setDuration(ANIMATION_DURATION);
                view.startAnimation(animation1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        anim.setDuration(ANIMATION_DURATION);
        view.startAnimation(anim);
        // The mode flips right after the fade-out starts, so by onAnimationEnd getTempStr already
        // produces the other unit.
        setIsModeCelsius(view.getContext(), !isModeCelsius);
    }


}
