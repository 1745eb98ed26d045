/*
 * Ranks a user by how many shares are stored in preferences. onShare adds at most one point per
 * calendar day, and valueOf maps a point total to a rank.
 */
package jp.e3e.airmon;

import android.content.Context;

import java.util.Calendar;

import jp.e3e.airmon.utils.PreferenceUtils;

public enum Rank {
    BEGINNER(5, R.string.AN_rank_beginner_title, R.string.AN_rank_beginner_description, R.drawable.popup_rank_beginner, R.drawable.rank_beginner),
    BRONZE(20, R.string.AN_rank_bronze_title, R.string.AN_rank_bronze_description, R.drawable.popup_rank_bronze, R.drawable.rank_bronze),
    SILVER(50, R.string.AN_rank_silver_title, R.string.AN_rank_silver_description, R.drawable.popup_rank_silver, R.drawable.rank_silver),
    GOLD(100, R.string.AN_rank_gold_title, R.string.AN_rank_gold_description, R.drawable.popup_rank_gold, R.drawable.rank_gold),
    /**
     * DIAMOND's maxPoint of -1 never exceeds a non-negative total, so it is reached only as the
     * fallback in valueOf.
     */
    DIAMOND(-1, R.string.AN_rank_diamond_title, R.string.AN_rank_diamond_description, R.drawable.popup_rank_diamond, R.drawable.rank_diamond);

    public final int maxPoint;
    public final int titleTextId;
    public final int descriptionTextId;
    public final int popupImageId;
    public final int rankImageId;

    Rank(int maxPoint, int titleTextId, int descriptionTextId, int popupImageId, int rankImageId) {
        this.maxPoint = maxPoint;
        this.titleTextId = titleTextId;
        this.descriptionTextId = descriptionTextId;
        this.popupImageId = popupImageId;
        this.rankImageId = rankImageId;
    }

    /**
     * A missing preference counts as zero points.
     */
    public static int getPoint(Context context) {
        Integer num = PreferenceUtils.loadInt(context, PreferenceUtils.PREF_SHARE_NUM);
        return num == null ? 0 : num;
    }

    public static Rank getRank(Context context) {
        return valueOf(getPoint(context));
    }

    /**
     * Stamps the current time only when a point is actually added, so repeated shares on the same
     * day leave the stamp unchanged.
     */
    private static int addPoint(Context context, int point) {
        int newPoint = getPoint(context) + point;
        setPoint(context, newPoint);
        PreferenceUtils.saveLong(context, PreferenceUtils.PREF_LATEST_SHARE_DATE, System.currentTimeMillis());
        return newPoint;
    }

    /**
     * Returns the first rank in declaration order whose maxPoint is above num. Totals 0–4 give
     * BEGINNER, 5–19 BRONZE, 20–49 SILVER, 50–99 GOLD, and 100 or more DIAMOND.
     */
    public static Rank valueOf(int num) {
        for (Rank rank : Rank.values()) {
            if (rank.maxPoint > num) {
                return rank;
            }
        }
        return DIAMOND;
    }

    private static void setPoint(Context context, Integer num) {
        PreferenceUtils.saveInt(context, PreferenceUtils.PREF_SHARE_NUM, num);
    }

    /**
     * Packs the date into one comparable int. Calendar.MONTH is zero-based (0–11), but month*100
     * stays at most 1100 and the day at most 31, so the fields never overlap and the ordering
     * holds.
     */
    private static int getYMD(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 10000
                + calendar.get(Calendar.MONTH) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns the new total when a point is added, otherwise the current total. The first share
     * ever always scores a point.
     */
    public static int onShare(Context context) {
        Calendar latestDate = Calendar.getInstance();
        int nowYMD = getYMD(latestDate);
        Long millis = PreferenceUtils.loadLong(context, PreferenceUtils.PREF_LATEST_SHARE_DATE);
        if (millis == null) {
            return addPoint(context, 1);
        } else {
            latestDate.setTimeInMillis(millis);
            int latestYMD = getYMD(latestDate);
            // A stored time later than today, for example after the clock moved back, adds no
            // point.
            if (latestYMD < nowYMD) {
                return addPoint(context, 1);
            } else {
                return getPoint(context);
            }
        }
    }
}
