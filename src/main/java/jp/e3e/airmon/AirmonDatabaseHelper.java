package jp.e3e.airmon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import b.c.a.a.a.b_2;
import b.c.a.h.c_2;
import b.c.a.i.f;

import java.sql.SQLException;

import jp.e3e.airmon.models.Atmospheric;
import jp.e3e.airmon.utils.Logger;

public class AirmonDatabaseHelper extends b_2 {

    private static final String DB_NAME = "airmon_db";
    private static final int DATABASE_VERSION = 1;

    public AirmonDatabaseHelper(Context applicationContext) {
        super(applicationContext, DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, c_2 connectionSource) {
        Logger.i("AirmonDatabaseHelper.onCreate()");
        // A failure here is only logged and onCreate returns normally, whereas onUpgrade rethrows.
        try {
            f.a(connectionSource, Atmospheric.class);
        } catch (SQLException e) {
            Logger.e("[onCreate]" + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, c_2 connectionSource, int oldVersion, int newVersion) {
        Logger.i("AirmonDatabaseHelper.onUpgrade()");
        // Runs the same two calls in this order whatever oldVersion and newVersion are.
        try {
            f.a(connectionSource, Atmospheric.class, false);
            f.a(connectionSource, Atmospheric.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
