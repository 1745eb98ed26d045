/*
 * Defines the animation_device table, which links an animation information row to each of its
 * device id strings, and writes those links.
 */
package jp.e3e.airmon.models;

import android.content.ContentValues;

import java.util.List;

public class AnimationDeviceId {

    private static final String TABLE_NAME = "animation_device";
    private static final String NAME_ID = "id";
    private static final String NAME_INFORMATION_ID = "information_id";
    private static final String NAME_DEVICE_ID = "device_id";

    public static final String TRUNCATE_SQL = "DELETE FROM " + TABLE_NAME;

    public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + "(" +
            NAME_ID + " INTEGER PRIMARY KEY," +
            NAME_INFORMATION_ID + " INTEGER, " +
            NAME_DEVICE_ID + " TEXT)";

    public static final String DROP_SQL = "DROP TABLE " + TABLE_NAME;

    /**
     * Adds one row per device id, and an empty list adds none. The same values object is refilled
     * on each pass, so any other keys the caller put in it go into every row.
     */
    static void insert(DbManager manager, AnimationInformation information, ContentValues values) {
        long infoId = information.getId();
        List<String> devices = information.getDevice_id();

        for (String s : devices) {
            values.put(NAME_INFORMATION_ID, infoId);
            values.put(NAME_DEVICE_ID, s);
            manager.db.insert(TABLE_NAME, null, values);
        }
    }
}
