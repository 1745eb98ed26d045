/*
 * Creates and upgrades the local SQLite database that holds the Atmospheric table through ORMLite,
 * at schema version 1.
 */
package jp.e3e.airmon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import jp.e3e.airmon.models.Atmospheric;
import jp.e3e.airmon.utils.Logger;

public class AirmonDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = "airmon_db";
    /**
     * Raising this number makes the open helper call onUpgrade for existing installs, which erases
     * the stored rows.
     */
    private static final int DATABASE_VERSION = 1;

    public AirmonDatabaseHelper(Context applicationContext) {
        super(applicationContext, DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        Logger.i("AirmonDatabaseHelper.onCreate()");
        try {
            TableUtils.createTable(connectionSource, Atmospheric.class);
        } catch (SQLException e) {
            // A creation failure is only logged, so the app keeps running and the Atmospheric
            // table may be missing.
            Logger.e("[onCreate]" + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Logger.i("AirmonDatabaseHelper.onUpgrade()");
        try {
            // The upgrade drops the table and recreates it instead of migrating it, so all stored
            // Atmospheric rows are lost. Passing false means a failed drop throws instead of being
            // ignored.
            TableUtils.dropTable(connectionSource, Atmospheric.class, false);
            TableUtils.createTable(connectionSource, Atmospheric.class);
        } catch (SQLException e) {
            // Unlike onCreate, a failure here is rethrown unchecked and stops the upgrade.
            throw new RuntimeException(e);
        }
    }
}
