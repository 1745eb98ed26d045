/*
 * Sorts an air reading into one of three levels, each carrying the drawables for its map pin,
 * balloon background and character; the level comes from the larger of the PM2.5 and PM10 values.
 */
package jp.e3e.airmon.utils;

import jp.e3e.airmon.R;
import jp.e3e.airmon.rest.res.AtmospheresResponse;

public enum AtomLevel {
    LOW (R.drawable.map_pin01, R.drawable.map_balloon01, R.drawable.map_chara01),  // ~50
    MID (R.drawable.map_pin02, R.drawable.map_balloon02, R.drawable.map_chara02),  // 50~100
    HIGH (R.drawable.map_pin03, R.drawable.map_balloon03, R.drawable.map_chara03);  // 100~

    public final int pinDrawableId;
    public final int balloonBackgroundId;
    public final int characterResourceId;

    AtomLevel(int pinDrawableId, int balloonBackgroundId, int characterResourceId) {
        this.pinDrawableId = pinDrawableId;
        this.balloonBackgroundId = balloonBackgroundId;
        this.characterResourceId = characterResourceId;
    }

    /**
     * Boundaries go to the higher level: 30 and 75 give 75, so MID; exactly 50 is MID and exactly
     * 100 is HIGH.
     */
    public static AtomLevel valueOf(double pm2p5, double pm10) {
        double pm = pm2p5 > pm10 ? pm2p5 : pm10;
        if (pm < 50) {
            return LOW;
        }
        if (pm < 100) {
            return MID;
        }
        return HIGH;
    }

    public static AtomLevel valueOf(AtmospheresResponse.Atmospheres atmospheres) {
        return valueOf(atmospheres.pm2p5, atmospheres.pm10);
    }
}
