/*
 * Represents a set of three logo URLs parsed from server JSON, kept in the logo table and linked
 * to devices through logo_device. insert writes each logo row and then its device rows, using the
 * id just assigned. getLogos finds the logo set for one device with a join. allFiles lists every
 * stored URL for GifFile.Type, and getUrlPath picks one of the three URLs by level.
 */
package jp.e3e.airmon.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import jp.e3e.airmon.utils.PreferenceUtils;

public class LogoInformation {

    public static final String DROP_SQL = "DROP TABLE logo";
    public static final String CREATE_SQL = "CREATE TABLE logo(" +
            "id INTEGER PRIMARY KEY," +
            "logo1 TEXT, " +
            "logo2 TEXT," +
            "logo3)";
    public static final String TRUNCATE_SQL = "DELETE FROM logo";
    private static final String ALL_FILES_SQL = "SELECT logo1, logo2, logo3 FROM logo ";
    private static final String NAME_ID = "id";
    private static final String NAME_LOGO_1 = "logo1";
    private static final String NAME_LOGO_2 = "logo2";
    private static final String NAME_LOGO_3 = "logo3";
    /**
     * Each index takes the next value in declaration order, giving id 0 through logo3 3; this must
     * match the column order of the SELECT built in getLogos, which createInstance reads by these
     * indices.
     */
    private static int nextIndex = 0;
    private static final int INDEX_ID = nextIndex++;
    private static final int INDEX_LOGO_1 = nextIndex++;
    private static final int INDEX_LOGO_2 = nextIndex++;
    private static final int INDEX_LOGO_3 = nextIndex++;
    private static final String TABLE_NAME = "logo";
    /**
     * The JSON key is "devise_id" as written; Gson fills device_id only from that key.
     */
    @SerializedName("devise_id")
    List<String> device_id;
    long id;
    String logo1;
    String logo2;
    String logo3;

    @NonNull
    public static ArrayList<String> allFiles(@NonNull DbManager dbManager) {
        ArrayList<String> result = new ArrayList<>();
        try (Cursor cursor = dbManager.db.rawQuery(ALL_FILES_SQL, null)) {
            // Three entries are added per row, in column order, so n rows give 3n strings, with
            // null where a column is empty.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    result.add(cursor.getString(0));
                    result.add(cursor.getString(1));
                    result.add(cursor.getString(2));
                }
                while (cursor.moveToNext());
            }
            return result;
        } catch (SQLiteException e) {
            ///存在しないことがあるので。ファイル一覧を作りたいわけだけど
            // drop
            dbManager.db.execSQL(DROP_SQL);
            //そのあと　crete
            dbManager.db.execSQL(CREATE_SQL);
        }
        // After the catch drops and recreates the tables, the list returned holds whatever was
        // collected before the failure.
        return result;
    }

    @NonNull
    private static LogoInformation createInstance(@NonNull Cursor cursor) {
        LogoInformation information = new LogoInformation();
        information.id = cursor.getLong(INDEX_ID);
        information.logo1 = cursor.getString(INDEX_LOGO_1);
        information.logo2 = cursor.getString(INDEX_LOGO_2);
        information.logo3 = cursor.getString(INDEX_LOGO_3);
        return information;
    }

    @Nullable
    public static LogoInformation getLogos(@NonNull Context context, @Nullable String deviceId) {
        try {
            StringBuilder builder = new StringBuilder();
            // A missing, skipped or empty device id gives null without opening the database.
            if (deviceId == null || deviceId.equals(PreferenceUtils.DEVICE_SKIPPED) ||
                    deviceId.isEmpty()) {
                return null;
            }
            // Single quotes are stripped from the device id before it is placed inside the quoted
            // literal, and LIMIT 1 keeps only the first matching logo set.
            builder
                    .append("SELECT a.")
                    .append(NAME_ID)
                    .append(", a.")
                    .append(NAME_LOGO_1)
                    .append(", a.")
                    .append(NAME_LOGO_2)
                    .append(", a.")
                    .append(NAME_LOGO_3)
                    .append(" FROM ")
                    .append(TABLE_NAME)
                    .append(" AS a ")
                    .append("INNER JOIN ")
                    .append("logo_device")
                    .append(" AS d ").append("ON a.")
                    .append(NAME_ID)
                    .append(" = d.")
                    .append("information_id").append(" ")
                    .append(" WHERE d.")
                    .append("device_id").append("='")
                    .append(deviceId.replaceAll("\'", ""))
                    .append("'").append(" LIMIT 1");
            // This method opens its own DbManager and closes it in finally, so callers need not
            // manage a connection.
            DbManager manager = new DbManager(context);
            try (Cursor cursor = manager.db.rawQuery(builder.toString(), null)) {
                if (cursor.moveToFirst()) {
                    return createInstance(cursor);
                }
            } finally {
                manager.close();
            }
        } catch (SQLiteException e) {
            // データベースのエラーはロゴなしとして扱う
        }
        return null;
    }

    public static void insert(@NonNull DbManager manager,
                              @NonNull List<LogoInformation> list) {
        ContentValues values = new ContentValues();
        ContentValues logoDeviceIdValues = new ContentValues();
        // Each logo row is inserted before its device rows because LogoDeviceId reads the id that
        // insert assigns; separate ContentValues keep logo columns out of the logo_device insert.
        for (LogoInformation information : list) {
            information.insert(manager, values);
            LogoDeviceId.insert(manager, information, logoDeviceIdValues);
        }
    }

    public List<String> getDevice_id() {
        return device_id;
    }

    public long getId() {
        return id;
    }

    @NonNull
    public String getLocalFileName(int index) {
        // For example, id 12 with index 2 gives "12_logo2.gif".
        return String.valueOf(id) + "_logo" + String.valueOf(index) + ".gif";
    }

    public String getLogo1() {
        return logo1;
    }

    public String getLogo2() {
        return logo2;
    }

    public String getLogo3() {
        return logo3;
    }

    @Nullable
    public String getUrlPath(@NonNull AtomLevel level) {
        // Low, mid and high map to logo1, logo2 and logo3; any other level falls back to logo1.
        switch (level) {
            case AtomLevelLow:
                return logo1;
            case AtomLevelMid:
                return logo2;
            case AtomLevelHigh:
                return logo3;
            default:
                return logo1;
        }
    }


    public void insert(@NonNull DbManager manager,
                @NonNull ContentValues values) {
        // Throws when the database is read-only; otherwise id becomes the row id returned by the
        // insert.
        if (manager.isReadOnly) {
            throw new RuntimeException();
        }
        values.put(NAME_LOGO_1, logo1);
        values.put(NAME_LOGO_2, logo2);
        values.put(NAME_LOGO_3, logo3);
        id = manager.db.insert(TABLE_NAME, null, values);
    }

}
