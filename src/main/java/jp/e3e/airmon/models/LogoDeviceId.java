/*
 * Defines the logo_device table, which maps each logo record to the device ids it applies to, and
 * inserts those mappings.
 */
package jp.e3e.airmon.models;

import android.content.ContentValues;

import androidx.annotation.NonNull;

public class LogoDeviceId {
    public static final String DROP_SQL = "DROP TABLE logo_device";
    public static final String CREATE_SQL = "CREATE TABLE logo_device(" +
            "id INTEGER PRIMARY KEY," +
            "information_id INTEGER, " +
            "device_id TEXT)";
    public static final String TRUNCATE_SQL = "DELETE FROM logo_device";

    private static final String NAME_ID = "id";
    private static final String NAME_INFORMATION_ID = "information_id";
    private static final String NAME_DEVICE_ID = "device_id";

    private static final String TABLE_NAME = "logo_device";

    static void insert(@NonNull DbManager manager,
                       @NonNull LogoInformation information,
                       @NonNull ContentValues values) {
        // The id must already hold the row id from LogoInformation's own insert; each device id
        // becomes one row, reusing the same two keys in values.
        long id = information.getId();
        for (String device_id : information.getDevice_id()) {
            values.put(NAME_INFORMATION_ID, id);
            values.put(NAME_DEVICE_ID, device_id);
            manager.db.insert(TABLE_NAME, null, values);
        }
    }

}
