/*
 * Reads and writes typed values in the app's default SharedPreferences under the key constants
 * declared here; loaders return null or false for absent keys, and savers commit asynchronously
 * through apply.
 */
package jp.e3e.airmon.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public final class PreferenceUtils {
	private PreferenceUtils() {
	}

	public static final String PREF_PRIVACY_SETTING = "privacySetting";
	public static final String PREF_AGREE_VER = "agreeVer";
	public static final String PREF_AGREE_TERMS_DATE = "agreeTermsDate";
	public static final String PREF_SHARE_NUM = "shareNum";
	public static final String PREF_HARD_VER = "hardVer";
	public static final String PREF_SOFT_VER = "softVer";
	public static final String PREF_IGNORE_UPDATE_VER = "ignoreUpdateVer";
	public static final String PREF_ANIMATION_DATE = "animationDate";
	public static final String PREF_LOGO_DATE = "logoDate";
	public static final String PREF_BATTERY_LAST = "batteryLast";
	public static final String PREF_LATEST_SHARE_DATE = "latestShareDate";
	public static final String PREF_IS_USE_CELSIUS = "celsius";
	public static final String PREF_QR_BEEP = "preferences_play_beep";
	public static final String PREF_DEVICE_UDID = "deviceUdid";
	public static final String DEVICE_SKIPPED = "UDID_DEVICE_SKIPPED";

	/**
	 * All helpers resolve the same default preferences file for the given Context on each call.
	 */
	private static SharedPreferences getDefaultSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean loadBoolean(Context context, String key) {
		return getDefaultSharedPreferences(context).getBoolean(key, false);
	}

	public static boolean loadBoolean(Context context, String key, boolean defaultBoolean) {
		return getDefaultSharedPreferences(context).getBoolean(key, defaultBoolean);
	}

	/**
	 * Integer.MIN_VALUE is the absence sentinel, so a stored Integer.MIN_VALUE also reads back as
	 * null; the boxed result lets callers tell a missing key from zero.
	 */
	public static Integer loadInt(Context context, String key) {
		final int result = getDefaultSharedPreferences(context).getInt(key, Integer.MIN_VALUE);
		if (result == Integer.MIN_VALUE) {
			return null;
		}
		return result;
	}

	public static Long loadLong(Context context, String key) {
		// Same sentinel scheme with Long.MIN_VALUE; the primitive from getLong is boxed so equals
		// can compare it.
		final Long result = getDefaultSharedPreferences(context).getLong(key, Long.MIN_VALUE);
		if (result.equals(Long.MIN_VALUE)) {
			return null;
		}
		return result;
	}

	public static String loadString(Context context, String key) {
		return getDefaultSharedPreferences(context).getString(key, null);
	}

	public static void remove(Context context, String key) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.remove(key);
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// following load already sees the change.
		editor.apply();
 	}

	public static void saveBoolean(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public static void saveInt(Context context, String key, Integer value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		// A null value removes the key, which makes loadInt return null, matching the loader's
		// meaning of null.
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putInt(key, value);
		}
		editor.apply();
	}

	public static void saveLong(Context context, String key, Long value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		// Same null-removes rule as saveInt, pairing with loadLong.
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putLong(key, value);
		}
		editor.apply();
	}

	public static void saveString(Context context, String key, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		// A null value here removes the key as SharedPreferences defines, so loadString then
		// returns null.
		editor.putString(key, value);
		editor.apply();
	}
}
