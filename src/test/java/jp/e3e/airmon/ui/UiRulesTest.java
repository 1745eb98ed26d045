/*
 * Unit-level checks of the rules behind the result screen, with no activity built: Rank thresholds
 * and share points, Temp conversion and the stored unit choice, how PreferenceUtils reads missing
 * and null values, WbgtRank classification, and both AtomLevel types. State passes between calls
 * only through the app's preferences, which Robolectric resets between tests.
 */
package jp.e3e.airmon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.e3e.airmon.Rank;
import jp.e3e.airmon.WbgtRank;
import jp.e3e.airmon.models.Atmospheric;
import jp.e3e.airmon.models.AtomLevel;
import jp.e3e.airmon.models.Temp;
import jp.e3e.airmon.utils.PreferenceUtils;

/** The rules under the result screen: rank points, units, stored settings, WBGT and levels. */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void rankFollowsPointsAndSharesCountOncePerDay() {
        // With no points stored the rank is BEGINNER.
        assertEquals(Rank.BEGINNER, Rank.getRank(app));
        // Each pair spans a boundary: 5, 20, 50 and 100 are the lowest points of Bronze, Silver,
        // Gold and Diamond.
        int[] points = {4, 5, 19, 20, 49, 50, 99, 100};
        Rank[] ranks = {Rank.BEGINNER, Rank.BRONZE, Rank.BRONZE, Rank.SILVER, Rank.SILVER, Rank.GOLD, Rank.GOLD, Rank.DIAMOND};
        for (int i = 0; i < points.length; i++) {
            assertEquals(ranks[i], Rank.valueOf(points[i]));
        }
        // The first share earns a point. A second share on the same day returns the same total, 1.
        assertEquals(1, Rank.onShare(app));
        assertEquals(1, Rank.onShare(app));
        // Moving the last share date two days back lets the next share count, so the total becomes
        // 2.
        PreferenceUtils.saveLong(app, "latestShareDate", System.currentTimeMillis() - 2 * 86400000L);
        assertEquals(2, Rank.onShare(app));
        assertEquals(2, Rank.getPoint(app));
    }

    @Test
    public void tempConvertsAndKeepsTheChosenUnit() {
        Temp t = new Temp(app, 20f);
        assertEquals("20.0\u2103", t.getTempStr());
        t.setIsModeCelsius(app, false);
        // The switch applies to this reading: 20 × 9 / 5 + 32 = 68.0.
        assertEquals("68.0\u2109", t.getTempStr());
        Temp other = new Temp(app, -40f);
        assertEquals("-40.0", other.getTempStrWithoutUnit());
        // A new Temp picks up the Fahrenheit choice just saved. -40 reads the same in both scales,
        // so its text alone cannot show the unit.
        assertEquals(Temp.F, other.getUnit());
        other.setIsModeCelsius(app, true);
        // Saving Celsius through one Temp is seen by another through getLatestTempMode, and
        // getTemp still holds the Celsius value 20.
        assertTrue(t.getLatestTempMode(app));
        assertEquals(20f, t.getTemp(), 0f);
    }

    @Test
    public void missingPreferencesReadAsNull() {
        assertNull(PreferenceUtils.loadInt(app, "batteryLast"));
        assertNull(PreferenceUtils.loadLong(app, "latestShareDate"));
        assertNull(PreferenceUtils.loadString(app, "deviceUdid"));
        // Missing keys read as null, and a missing boolean reads as false.
        assertFalse(PreferenceUtils.loadBoolean(app, "celsius"));
        PreferenceUtils.saveInt(app, "batteryLast", 0);
        assertEquals(0, PreferenceUtils.loadInt(app, "batteryLast").intValue());
        // Saving null removes the value rather than storing 0.
        PreferenceUtils.saveInt(app, "batteryLast", null);
        assertNull(PreferenceUtils.loadInt(app, "batteryLast"));
    }

    @Test
    public void wbgtRankByTemperatureAndHumidity() {
        // Arguments are temperature in ℃ and humidity in %, one case per rank.
        assertEquals(WbgtRank.wbgtRank0, WbgtRank.valueOf(20, 50));
        assertEquals(WbgtRank.wbgtRank1, WbgtRank.valueOf(24, 50));
        assertEquals(WbgtRank.wbgtRank2, WbgtRank.valueOf(26, 65));
        assertEquals(WbgtRank.wbgtRank3, WbgtRank.valueOf(30, 50));
        assertEquals(WbgtRank.wbgtRank4, WbgtRank.valueOf(35, 80));
    }

    private static Atmospheric reading(int pm25, int pm10) {
        Atmospheric a = new Atmospheric();
        a.pm25 = pm25;
        a.pm10 = pm10;
        return a;
    }

    @Test
    public void levelRules() {
        // measureLevel takes the worse of the two values: pm25 50 is Low and 100 is Mid, while
        // pm10 51 is Mid and 101 is High. A null reading gives None.
        assertEquals(AtomLevel.AtomLevelNone, AtomLevel.measureLevel(null));
        assertEquals(AtomLevel.AtomLevelLow, AtomLevel.measureLevel(reading(50, 0)));
        assertEquals(AtomLevel.AtomLevelMid, AtomLevel.measureLevel(reading(0, 51)));
        assertEquals(AtomLevel.AtomLevelMid, AtomLevel.measureLevel(reading(100, 0)));
        assertEquals(AtomLevel.AtomLevelHigh, AtomLevel.measureLevel(reading(0, 101)));

        Atmospheric mixed = reading(999, 0);
        // The per-value rules judge each one alone: pm25 999 is High while pm10 0 is Low.
        assertEquals(AtomLevel.AtomLevelHigh, AtomLevel.measureLevel25(mixed));
        assertEquals(AtomLevel.AtomLevelLow, AtomLevel.measureLevel10(mixed));
        assertEquals(AtomLevel.AtomLevelNone, AtomLevel.measureLevel10(null));

        // The utils AtomLevel works on doubles: 49.9 and 10 stay LOW, 50 in the second argument
        // gives MID, and 100 in the first gives HIGH.
        assertEquals(jp.e3e.airmon.utils.AtomLevel.LOW, jp.e3e.airmon.utils.AtomLevel.valueOf(49.9, 10));
        assertEquals(jp.e3e.airmon.utils.AtomLevel.MID, jp.e3e.airmon.utils.AtomLevel.valueOf(10, 50));
        assertEquals(jp.e3e.airmon.utils.AtomLevel.HIGH, jp.e3e.airmon.utils.AtomLevel.valueOf(100, 99.9));
    }
}
