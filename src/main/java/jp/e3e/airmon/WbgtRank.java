/*
 * Five heat-stroke risk levels, each carrying title, description and summary string resources plus
 * an icon and a popup image; valueOf estimates WBGT from temperature and humidity and maps it to a
 * level.
 */
package jp.e3e.airmon;

public enum WbgtRank {
    wbgtRank0(R.string.AN_heatstroke_01_title, R.string.AN_heatstroke_01_description, R.string.AN_heatstroke_01_summary, R.drawable.heatstroke01, R.drawable.popup_heatstroke01),
    wbgtRank1(R.string.AN_heatstroke_02_title, R.string.AN_heatstroke_02_description, R.string.AN_heatstroke_02_summary, R.drawable.heatstroke02, R.drawable.popup_heatstroke02),
    wbgtRank2(R.string.AN_heatstroke_03_title, R.string.AN_heatstroke_03_description, R.string.AN_heatstroke_03_summary, R.drawable.heatstroke03, R.drawable.popup_heatstroke03),
    wbgtRank3(R.string.AN_heatstroke_04_title, R.string.AN_heatstroke_04_description, R.string.AN_heatstroke_04_summary, R.drawable.heatstroke04, R.drawable.popup_heatstroke04),
    wbgtRank4(R.string.AN_heatstroke_05_title, R.string.AN_heatstroke_05_description, R.string.AN_heatstroke_05_summary, R.drawable.heatstroke05, R.drawable.popup_heatstroke05);
    public final int stringTitle;
    public final int stringDescription;
    public final int stringSummary;
    public final int imageIcon;
    public final int imagePopup;

    WbgtRank(int stringTitle, int stringDescription, int stringSummary, int imageIcon, int imagePopup) {
        this.stringTitle = stringTitle;
        this.stringDescription = stringDescription;
        this.stringSummary = stringSummary;
        this.imageIcon = imageIcon;
        this.imagePopup = imagePopup;
    }

    // Estimates WBGT from air temperature and relative humidity (percent)
    private static double wbgtWithTemp(float temperature, int humidity) {
        // Humidity fraction times a Magnus-type saturation vapour pressure; for example, 30 °C at
        // 60 % gives 0.6 × 6.105 × e^(518.1/267.7) ≈ 0.6 × 42.3 ≈ 25.4.
        double vapourPressure = (humidity / 100.0F) * 6.105 *
                Math.exp(17.27 * temperature / (237.7 + temperature));
        // Linear estimate; continuing the example, 0.567×30 + 0.393×25.4 + 3.0 ≈ 17.0 + 10.0 + 3.0
        // ≈ 30.0.
        double wbgt = 0.567 * temperature + 0.393 * vapourPressure + 3.0;
        return wbgt;
    }

    /**
     * Overloads Enum.valueOf by argument types. Each threshold (21, 25, 28, 31) is an exclusive
     * upper bound for the lower rank, so WBGT 30.0 from 30 °C and 60 % falls in wbgtRank3, and
     * anything from 31 up is wbgtRank4.
     */
    public static WbgtRank valueOf(float temperature, int humidity) {
        double wbgt = wbgtWithTemp(temperature, humidity);
        WbgtRank wbgtRank;
        if (wbgt < 21) {
            wbgtRank = wbgtRank0;
        } else if (wbgt < 25) {
            wbgtRank = wbgtRank1;
        } else if (wbgt < 28) {
            wbgtRank = wbgtRank2;
        } else if (wbgt < 31) {
            wbgtRank = wbgtRank3;
        } else {
            wbgtRank = wbgtRank4;
        }
        return wbgtRank;
    }
}
