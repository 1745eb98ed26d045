/*
 * Opens the app's SQLite database, falling back to read-only when a writable handle can't be had,
 * and creates the animation and logo tables on first open. Callers wrap writes in
 * beginTransaction, commitTransaction and close, and close ends any open transaction, which
 * commits only if commitTransaction ran before it.
 */
package jp.e3e.airmon.models;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

public class DbManager {
    private SQLiteOpenHelper helper;
    public SQLiteDatabase db;
    public final boolean isReadOnly;

    public DbManager(@NonNull Context context) {
        helper = new OpenHelper(context);
        boolean rOnly;
        // If opening for writing throws SQLException, a read-only handle is used instead, and
        // isReadOnly then makes the insert methods refuse writes.
        try {
            db = helper.getWritableDatabase();
            rOnly = false;
        } catch (SQLException e) {
            db = helper.getReadableDatabase();
            rOnly = true;
        }
        isReadOnly = rOnly;
    }


    public void beginTransaction() {
        db.beginTransaction();
    }

    public void close() {
        // Ending the transaction here is what commits or rolls back work begun with
        // beginTransaction; without commitTransaction first, the changes are discarded.
        if (db != null && db.inTransaction()) {
            db.endTransaction();
        }
        if (helper != null) {
            helper.close();
            helper = null;
        }
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public void commitTransaction() {
        db.setTransactionSuccessful();
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        private static final int DB_VERSION = 1;

        public OpenHelper(@NonNull Context context) {
            super(context, "sql.db", null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(AnimationInformation.CREATE_SQL);
            db.execSQL(AnimationDeviceId.CREATE_SQL);
            db.execSQL(LogoInformation.CREATE_SQL);
            db.execSQL(LogoDeviceId.CREATE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

}
