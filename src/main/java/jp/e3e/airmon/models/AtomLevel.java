/*
 * Rates an Atmospheric reading as one of four levels, each carrying a numeric code, a drawable and
 * a string resource for display. A null reading gives AtomLevelNone. Any other reading is reduced
 * to one score and passed to levelOf, which compares it with the minScore limits of AtomLevelHigh
 * and AtomLevelMid. measureLevel scores the larger of pm25 and pm10, and the other two measure
 * methods score one value alone.
 */
package jp.e3e.airmon.models;

import jp.e3e.airmon.R;

/**
 * 大気の状態を4段階でランク付けするレベルを定義
 */
public enum AtomLevel {
    AtomLevelNone(0, null, "AtomLevelNone", R.drawable.chara00, R.string.AN_notice_none),
    AtomLevelLow(1, 0, "AtomLevelLow", R.drawable.chara01, R.string.AN_notice_clean),
    AtomLevelMid(2, 50, "AtomLevelMid", R.drawable.chara02, R.string.AN_notice_warning),
    AtomLevelHigh(3, 100, "AtomLevelHigh", R.drawable.chara03, R.string.AN_notice_alert);

    public final int code;
    final String label;
    /**
     * Null only for AtomLevelNone; levelOf unboxes just the High and Mid limits, so those two must
     * stay non-null.
     */
    final Integer minScore;
    public final int defaultImageResource;
    public final int textResource;

    AtomLevel(int code, Integer minScore, String label, int defaultImageResource, int textResource) {
        this.code = code;
        this.minScore = minScore;
        this.label = label;
        this.defaultImageResource = defaultImageResource;
        this.textResource = textResource;
    }

    public static AtomLevel measureLevel(Atmospheric atom) {
        // 空っぽのとき
        if (atom == null) return AtomLevelNone;

        // Example: pm25 40 and pm10 60 give a score of 60, which levelOf rates AtomLevelMid.
        int score = Math.max(atom.pm25, atom.pm10);

        // スコアに対応するlevelを返す
        return levelOf(score);
    }

    /**
     * Rates the PM2.5 value alone, with the same limits as measureLevel.
     */
    public static AtomLevel measureLevel25(Atmospheric atom) {
        return atom == null ? AtomLevelNone : levelOf(atom.pm25);
    }

    /**
     * Rates the PM10 value alone, with the same limits as measureLevel.
     */
    public static AtomLevel measureLevel10(Atmospheric atom) {
        return atom == null ? AtomLevelNone : levelOf(atom.pm10);
    }

    private static AtomLevel levelOf(int score) {
        // Comparisons are strict: 100 rates Mid and 50 rates Low, while 101 rates High; zero and
        // negative scores fall through to AtomLevelLow, never None.
        return score > AtomLevelHigh.minScore ? AtomLevelHigh
                : score > AtomLevelMid.minScore ? AtomLevelMid
                : AtomLevelLow;
    }

    @Override
    public String toString() {
        // Returns the label string given to the constructor rather than the value of name().
        return label;
    }
}
