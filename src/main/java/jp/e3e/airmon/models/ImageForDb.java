/*
 * Describes a row of the image table, which links an information record to a typed image URL, with
 * the table's create and drop statements and insert helpers. The static insert writes each item
 * through the instance insert, which stores the row id the database returns back into the object.
 * Type converts between the enum and the integer kept in the type column.
 */
package jp.e3e.airmon.models;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import java.util.List;

@Deprecated
public class ImageForDb {

    /**
     * One ContentValues is reused for every item; each insert puts the same three keys, so each
     * row overwrites the previous values rather than mixing with them.
     */
    static void insert(@NonNull DbManager manager,
                       @NonNull List<ImageForDb> list,
                       @NonNull ContentValues values) {
        for (ImageForDb image : list) {
            image.insert(manager, values);
        }
    }

    static final String CREATE_SQL = "CREATE TABLE image(" +
            "id INTEGER PRIMARY KEY," +
            "information_id INTEGER, " +
            "type INTEGER, " +
            "url TEXT, " +
            "lat REAL," +
            "lng REAL, " +
            "range REAL, " +
            "share_count INTEGER, " +
            "since TEXT, " +
            "text_en TEXT, " +
            "text_ja TEXT, " +
            "text_zh_hans_ch TEXT, " +
            "text_zh_hant_ch TEXT, "+
            "title_en TEXT, "+
            "title_ja TEXT, "+
            "title_zh_hans_ch TEXT, "+
            "title_zh_hant_ch TEXT, "+
            "title_ko TEXT, " +
            "text_ko TEXT, " +
            "created_at INTEGER, " +
            "updated_at INTEGER, " +
            "kind INTEGER, " +
            "csv TEXT)";
    static final String DROP_SQL = "DROP table animation";

    private static final String NAME_ID = "id";
    private static final String NAME_INFORMATION_ID = "information_id";
    private static final String NAME_TYPE = "type";
    private static final String NAME_URL = "url";
    private long id;
    private long information_id;
    private int type;
    private String url;

    private static final String TABLE_NAME = "image";

    public long getId() {
        return id;
    }

    public long getInformation_id() {
        return information_id;
    }

    /**
     * Converts the stored integer back through Type.valueOf, so an object whose type was never set
     * (still 0) throws IllegalArgumentException.
     */
    public Type getType() {
        return Type.valueOf(type);
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    public void insert(@NonNull DbManager manager, @NonNull ContentValues values) {
        // Writes are refused with a RuntimeException when DbManager could only open the database
        // read-only.
        if (manager.isReadOnly) {
            throw new RuntimeException();
        }
        values.put(NAME_INFORMATION_ID, information_id);
        values.put(NAME_TYPE, type);
        values.put(NAME_URL, url);
        id = manager.db.insert(TABLE_NAME, null, values);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInformation_id(long information_id) {
        this.information_id = information_id;
    }

    public void setType(@NonNull Type type) {
        this.type = type.tableValue;
    }

    public void setUrl(@NonNull String url) {
        this.url = url;
    }

    public enum Type {
        ANIMATION(1),
        LOGO(2);
        final int tableValue;

        Type(int tableValue) {
            this.tableValue = tableValue;
        }

        /**
         * Linear search over the constants: 2 gives LOGO, while 3 matches none and throws.
         */
        @NonNull
        static Type valueOf(int value) {
            for (Type t : Type.values()) {
                if (t.tableValue == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value) + " is not accept value of type");
        }
    }
}
