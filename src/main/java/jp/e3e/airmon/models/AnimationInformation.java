/*
 * Stores animation records in an SQLite table named animation and picks one of them to show.
 * Records come in as objects filled from JSON through the Gson annotations. The static insert
 * writes them by calling the instance insert for each one, and createInstance reads rows back by
 * column position. getAnimation builds a raw query from a device id or the locale language,
 * optional location boxes and a share count, then returns the first row of the ordered result. The
 * column order in CREATE_SQL, the INDEX_ constants and the SELECT lists in getAnimation must stay
 * in step with each other.
 */
package jp.e3e.airmon.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.google.gson.annotations.SerializedName;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.e3e.airmon.utils.PreferenceUtils;

public class AnimationInformation {
    /**
     * createInstance reads columns by position in exactly this order. id is INTEGER PRIMARY KEY,
     * so SQLite assigns it when insert leaves it out.
     */
    public static final String CREATE_SQL =
            "CREATE TABLE animation("
            + "id INTEGER PRIMARY KEY,"
            + "server_id TEXT, "
            + "fro TEXT,"
            + "instruments_count INTEGER, "
            + "languages TEXT, "
            + "lat REAL,"
            + "lng REAL, "
            + "range INTEGER, "
            + "share_count INTEGER, "
            + "since TEXT, "
            + "text_en TEXT, "
            + "text_ja TEXT, "
            + "text_zh_hans_ch TEXT, "
            + "text_zh_hant_ch TEXT,"
            + "text_ko TEXT, "
            + "title_en TEXT, "
            + "title_ja TEXT, "
            + "title_zh_hans_ch TEXT, "
            + "title_zh_hant_ch TEXT, "
            + "title_ko TEXT, "
            + "created_at INTEGER, "
            + "updated_at INTEGER, "
            + "kind INTEGER, "
            + "csv TEXT, "
            + "image_url TEXT, "
            + "view_count INTEGER)";

    /**
     * Used by allFiles to rebuild the table after a query error, together with CREATE_SQL.
     */
    public static final String DROP_SQL = "DROP TABLE animation";
    /**
     * Removes every row but keeps the table and its columns, unlike DROP_SQL.
     */
    public static final String TRUNCATE_SQL = "DELETE FROM animation";

    /**
     * Holder for the image address. createInstance always creates one, but getImage and insert
     * read image.url directly, so an instance must carry an image before either is called.
     */
    static class Image {
        String url;
    }

    private static final double M_PI = Math.PI;

    /**
     * Earth radius in metres. predicateWithLatLng divides a distance in metres by it to get an
     * angle in radians.
     */
    private static final double EARTH_RADIUS = 6371009.0D;

    /**
     * Reads image_url from every row, with no filter.
     */
    private static final String ALL_FILES_SQL = "SELECT image_url FROM animation ";

    /**
     * Column names used as ContentValues keys in insert; each must match a column in CREATE_SQL.
     */
    private static final String NAME_ID                  = "id";
    private static final String NAME_SERVER_ID           = "server_id";
    private static final String NAME_FROM                = "fro";
    private static final String NAME_INSTRUMENTS_COUNT   = "instruments_count";
    private static final String NAME_LANGUAGES           = "languages";
    private static final String NAME_LAT                 = "lat";
    private static final String NAME_LNG                 = "lng";
    private static final String NAME_RANGE               = "range";
    private static final String NAME_SHARE_COUNT         = "share_count";
    private static final String NAME_SINCE               = "since";
    private static final String NAME_TEXT_EN             = "text_en";
    private static final String NAME_TEXT_JA             = "text_ja";
    private static final String NAME_TEXT_ZH_HANS_CH     = "text_zh_hans_ch";
    private static final String NAME_TEXT_ZH_HANT_CH     = "text_zh_hant_ch";
    private static final String NAME_TEXT_KO             = "text_ko";
    private static final String NAME_TITLE_EN            = "title_en";
    private static final String NAME_TITLE_JA            = "title_ja";
    private static final String NAME_TITLE_ZH_HANS_CH    = "title_zh_hans_ch";
    private static final String NAME_TITLE_ZH_HANT_CH    = "title_zh_hant_ch";
    private static final String NAME_TITLE_KO            = "title_ko";
    private static final String NAME_CREATED_AT          = "created_at";
    private static final String NAME_UPDATED_AT          = "updated_at";
    private static final String NAME_KIND                = "kind";
    private static final String NAME_CSV                 = "csv";
    private static final String NAME_IMAGE_URL           = "image_url";
	private static final String NAME_VIEW_COUNT          = "view_count";

    private static final String TABLE_NAME = "animation";

    /**
     * Static fields initialise in text order, so the constants below run from 0 for INDEX_ID to 25
     * for INDEX_VIEW_COUNT. Adding or moving one shifts every index after it.
     */
    private static int nextIndex = 0;
    private static final int INDEX_ID                  = nextIndex++;
    private static final int INDEX_SERVER_ID           = nextIndex++;
    private static final int INDEX_FROM                = nextIndex++;
    private static final int INDEX_INSTRUMENTS_COUNT   = nextIndex++;
    private static final int INDEX_LANGUAGES           = nextIndex++;
    private static final int INDEX_LAT                 = nextIndex++;
    private static final int INDEX_LNG                 = nextIndex++;
    private static final int INDEX_RANGE               = nextIndex++;
    private static final int INDEX_SHARE_COUNT         = nextIndex++;
    private static final int INDEX_SINCE               = nextIndex++;
    private static final int INDEX_TEXT_EN             = nextIndex++;
    private static final int INDEX_TEXT_JA             = nextIndex++;
    private static final int INDEX_TEXT_ZH_HANS_CH     = nextIndex++;
    private static final int INDEX_TEXT_ZH_HANT_CH     = nextIndex++;
    private static final int INDEX_TEXT_KO             = nextIndex++;
    private static final int INDEX_TITLE_EN            = nextIndex++;
    private static final int INDEX_TITLE_JA            = nextIndex++;
    private static final int INDEX_TITLE_ZH_HANS_CH    = nextIndex++;
    private static final int INDEX_TITLE_ZH_HANT_CH    = nextIndex++;
    private static final int INDEX_TITLE_KO            = nextIndex++;
    private static final int INDEX_CREATED_AT          = nextIndex++;
    private static final int INDEX_UPDATED_AT          = nextIndex++;
    private static final int INDEX_KIND                = nextIndex++;
    private static final int INDEX_CSV                 = nextIndex++;
    private static final int INDEX_IMAGE_URL           = nextIndex++;
    private static final int INDEX_VIEW_COUNT          = nextIndex++;

    /**
     * Collects the image_url of every stored row, in cursor order, including null values.
     */
    public static ArrayList<String> allFiles(DbManager db) {
        ArrayList<String> results = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.db.rawQuery(ALL_FILES_SQL, null);
            // The result of moveToFirst is not checked. The getCount guard keeps an empty table
            // from being read, and the do-while reads the first row before it advances.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    results.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            // On a query error the table is dropped and created again empty, so every stored row
            // is lost. The caller gets whatever was collected before the error, which is normally
            // an empty list.
            db.db.execSQL(DROP_SQL);
            db.db.execSQL(CREATE_SQL);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Builds an instance from the current cursor row. It expects the columns in CREATE_SQL order,
     * which both the table and the explicit SELECT lists in getAnimation provide.
     */
    private static AnimationInformation createInstance(Cursor cursor) {
        AnimationInformation i = new AnimationInformation();
        i.db_id               = cursor.getLong   (INDEX_ID);
        i.server_id           = cursor.getString (INDEX_SERVER_ID);
        i.from                = cursor.getString (INDEX_FROM);
        i.instruments_count   = cursor.getInt    (INDEX_INSTRUMENTS_COUNT);
        i.languages           = cursor.getString (INDEX_LANGUAGES);
        // The isNull checks keep a missing position as null instead of 0.0, so getLat and getLng
        // can return null.
        i.lat                 = cursor.isNull(INDEX_LAT) ? null : cursor.getDouble (INDEX_LAT);
        i.lng                 = cursor.isNull(INDEX_LNG) ? null : cursor.getDouble (INDEX_LNG);
        i.range               = cursor.getInt    (INDEX_RANGE);
        i.share_count         = cursor.getInt    (INDEX_SHARE_COUNT);
        i.since               = cursor.getString (INDEX_SINCE);
        i.text_en             = cursor.getString (INDEX_TEXT_EN);
        i.text_ja             = cursor.getString (INDEX_TEXT_JA);
        i.text_zh_hans_ch     = cursor.getString (INDEX_TEXT_ZH_HANS_CH);
        i.text_zh_hant_ch     = cursor.getString (INDEX_TEXT_ZH_HANT_CH);
        i.text_ko             = cursor.getString (INDEX_TEXT_KO);
        i.title_en            = cursor.getString (INDEX_TITLE_EN);
        i.title_ja            = cursor.getString (INDEX_TITLE_JA);
        i.title_zh_hans_ch    = cursor.getString (INDEX_TITLE_ZH_HANS_CH);
        i.title_zh_hant_ch    = cursor.getString (INDEX_TITLE_ZH_HANT_CH);
        i.title_ko            = cursor.getString (INDEX_TITLE_KO);
        i.created_at          = cursor.getString (INDEX_CREATED_AT);
        i.updated_at          = cursor.getString (INDEX_UPDATED_AT);
        i.kind                = cursor.getInt    (INDEX_KIND);
        // The Image must exist before its url is assigned two lines below.
        i.image = new Image();
        i.csv                 = cursor.getString (INDEX_CSV);
        i.image.url           = cursor.getString (INDEX_IMAGE_URL);
        i.viewCount           = cursor.getInt    (INDEX_VIEW_COUNT);
        return i;
    }

    /**
     * Returns the best matching animation, or null when no row matches. It opens its own DbManager
     * and closes it in finally, so the caller passes only a Context. No exception is caught here;
     * the cursor and the helper are still closed before it propagates.
     */
    public static AnimationInformation getAnimation(Context context,
                                                    String deviceIdOrNull,
                                                    LatLng latlngOrNull,
                                                    int myShareCount) {
        StringBuilder sql;
        Cursor cursor = null;
        AnimationInformation instance = null;
        DbManager helper = new DbManager(context);
        try {
            sql = new StringBuilder();
            // A device id counts only when it is non-null, non-empty and not
            // PreferenceUtils.DEVICE_SKIPPED. Otherwise the language branch is used.
            if (deviceIdOrNull != null && !deviceIdOrNull.equals(PreferenceUtils.DEVICE_SKIPPED) && !deviceIdOrNull.isEmpty()) {
                // Joins animation_device and keeps rows whose device_id equals the given id.
                // Single quotes are removed before the id goes into the literal, so an id like a'b
                // is matched as ab.
                sql.append("SELECT a.id, a.server_id, a.fro, a.instruments_count, a.languages, a.lat, " +
                        "a.lng, a.range, a.share_count, a.since, a.text_en, a.text_ja, " +
                        "a.text_zh_hans_ch, a.text_zh_hant_ch, a.text_ko, " +
                        "a.title_en, a.title_ja, a.title_zh_hans_ch, a.title_zh_hant_ch, a.title_ko, " +
                        "a.created_at, a.updated_at, a.kind, a.csv, a.image_url, a.view_count " +
                        "FROM animation AS a LEFT OUTER JOIN animation_device " +
                        "AS d ON a.id = d.information_id  WHERE")
                        .append(" d.device_id='")
                        .append(deviceIdOrNull.replaceAll("'", ""))
                        .append("'");
            } else {
                // Matches by substring of the language code. For example, a Korean locale gives
                // languages like '%ko%', so a row with languages "ja,ko" matches.
                sql.append("SELECT a.id, a.server_id, a.fro, a.instruments_count, a.languages, a.lat, " +
                        "a.lng, a.range, a.share_count, a.since, a.text_en, a.text_ja, " +
                        "a.text_zh_hans_ch, a.text_zh_hant_ch, a.text_ko, " +
                        "a.title_en, a.title_ja, a.title_zh_hans_ch, a.title_zh_hant_ch, a.title_ko, " +
                        "a.created_at, a.updated_at, a.kind, a.csv, a.image_url, a.view_count " +
                        "FROM animation AS a WHERE a.languages like '%")
                        .append(getCurrentLanguage()).append("%'");
            }
            // Each call appends one OR branch for range 10, 50 or 100. A row whose range equals
            // that value and whose position lies in that box also matches.
            if (latlngOrNull != null) {
                predicateWithLatLng(10, latlngOrNull, sql);
                predicateWithLatLng(50, latlngOrNull, sql);
                predicateWithLatLng(100, latlngOrNull, sql);
            }
            // Matches rows that name no instruments, no languages, no position and no share count,
            // which is the fallback when myShareCount is 0 or less.
            final String genericClause = " a.instruments_count == 0 AND a.languages = '' AND a.lat is null AND a.share_count == 0";
            // CAUTION: ORDER BY should be after all predicates.
            sql.append(" or").append(myShareCount > 0
                    ? " a.share_count <> 0 AND a.share_count <=" + String.valueOf(myShareCount)
                    : genericClause)
                 .append(" ORDER BY a.view_count, a.instruments_count DESC," +
                         " a.languages DESC, a.range DESC, a.share_count DESC");
            // SQLite binds AND tighter than OR, so the WHERE clause reads as: base condition OR
            // each box OR the share or generic condition, and any one of them is enough. ORDER BY
            // view_count ascending puts the least-viewed match first; ties go to more instruments,
            // then a larger languages value, range and share_count.
            cursor = helper.db.rawQuery(sql.toString(), null);
            // Only the first row is used, so the sort order decides the result.
            if (cursor.moveToFirst()) {
                instance = createInstance(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            helper.close();
        }
        return instance;
    }

    /**
     * Maps the default locale to the code stored in languages. zh_CN and any other Chinese locale
     * give "zh-s", zh_TW gives "zh-t", Japanese gives "ja", Korean gives "ko", and everything else
     * gives "en". For example, zh_HK matches neither of the first two checks and falls to the
     * general Chinese check, giving "zh-s".
     */
    public static String getCurrentLanguage() {
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry();
        if (language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
                && country.equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
            return "zh-s";// 中国（中文簡体字）
        } else if (language.equals(Locale.TRADITIONAL_CHINESE.getLanguage())
                && country.equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
            return "zh-t";// 台湾（中文繁体字）
        } else if (language.equals(Locale.CHINESE.getLanguage())) {
            return "zh-s";// その他の中文
        } else if (language.equals(Locale.JAPANESE.getLanguage())) {
            return "ja";// 日本
        } else if (language.equals(Locale.KOREAN.getLanguage())) {
            return "ko";// 韓国
        }
        return "en";// 英語
    }

    /**
     * The two ContentValues objects are reused for every item. The instance insert puts the same
     * keys on each pass, so values from the previous item are overwritten rather than carried
     * over.
     */
    public static void insert(DbManager db, List<AnimationInformation> infoList) {
        ContentValues values = new ContentValues();
        ContentValues valuesDevice = new ContentValues();
        for (AnimationInformation info : infoList) {
            // info.insert runs first, so info.db_id already holds the new row id when info is
            // passed on.
            info.insert(db, values);
            AnimationDeviceId.insert(db, info, valuesDevice);
        }
    }

    /**
     * Appends " OR range = R AND lat BETWEEN … AND lng BETWEEN …" for a box around the centre,
     * with unaliased column names, and returns the same builder. With range 10 the half side is
     * 5500 m.
     */
    private static StringBuilder predicateWithLatLng(int range, LatLng centerOfGravity,
                                                     StringBuilder where) {
        // range*1000/2 is computed in int before the 1.1 factor: 10 gives 5000, then 5500 m. This
        // is half the range in kilometres, widened by 10 percent.
        double half = range * 1000 / 2 * 1.1D; // meter
        double lat = centerOfGravity.latitude;
        double lng = centerOfGravity.longitude;

        // north/south
        double latRad = M_PI * lat / 180.0D;
        // 5500 m gives dLat = 5500 / 6371009 × 180 / π ≈ 0.0495 degrees. At latitude 35, cos ≈
        // 0.819, so dLng ≈ 0.0604 degrees; the box widens in longitude as latitude grows.
        double dLat = half / EARTH_RADIUS * 180.0D / M_PI;
        // east/west
        double dLng = half / (EARTH_RADIUS * Math.cos(latRad)) * 180.0D / M_PI;

        where.append(" OR range = ").append(String.valueOf(range))
             .append(" AND lat BETWEEN ")
             .append(String.valueOf(lat - dLat))
             .append(" AND ")
             .append(String.valueOf(lat + dLat))
             .append(" AND lng BETWEEN ")
             .append(String.valueOf(lng - dLng))
             .append(" AND ")
             .append(String.valueOf(lng + dLng));
        return where;
    }

    /**
     * Local row id. It stays 0 until insert or createInstance sets it.
     */
    long db_id;
    /**
     * Filled from the JSON key "id"; it is the id that getLocalFileName uses, not db_id.
     */
    @SerializedName(value = "id")
    String server_id;
    String from;
    /**
     * insert ignores this field and stores device_id.size() instead.
     */
    int instruments_count;
    /**
     * Filled from the JSON key spelled as in the annotation. It must be non-null when insert runs,
     * because its size is stored.
     */
    @SerializedName(value = "devise_id")
    List<String> device_id;
    String languages;
    /**
     * Boxed so that a missing position can be stored as NULL. The genericClause in getAnimation
     * tests for that.
     */
    Double lat;
    Double lng;
    /**
     * Compared with 10, 50 and 100 by the location boxes in getAnimation.
     */
    int range;
    /**
     * Rows with a value from 1 to myShareCount are matched in getAnimation.
     */
    int share_count;
    String since;
    String text_en;
    String text_ja;
    String text_zh_hans_ch;
    String text_zh_hant_ch;
    String text_ko;
    String title_en;
    String title_ja;
    String title_zh_hans_ch;
    String title_zh_hant_ch;
    String title_ko;
    String created_at;
    String updated_at;
    int kind;
    Image image;
    String csv;

    /**
     * Has no JSON mapping. insert stores 0 for it, and incrementViewCount raises it.
     */
    int viewCount;

    public String getCreated_at() {
        return created_at;
    }

    public String getCsv() {
        return csv;
    }

    public long getDb_id() {
        return db_id;
    }

    public List<String> getDevice_id() {
        return device_id;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Returns the local row id, the same value as getDb_id.
     */
    public long getId() {
        return db_id;
    }

    public String getImage() {
        return image.url;
    }

    public int getInstruments_count() {
        return instruments_count;
    }

    public int getKind() {
        return kind;
    }

    public String getLanguages() {
        return languages;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    /**
     * Builds a file name from the server id, e.g. server_id "a1" gives "a1.gif".
     */
    public String getLocalFileName() {
        return server_id + ".gif";
    }

    public int getRange() {
        return range;
    }

    public String getServer_id() {
        return server_id;
    }

    public int getShare_count() {
        return share_count;
    }

    public String getSince() {
        return since;
    }

    public String getText_en() {
        return text_en;
    }

    public String getText_ja() {
        return text_ja;
    }

    public String getText_ko() {
        return text_ko;
    }

    public String getText_zh_hans_ch() {
        return text_zh_hans_ch;
    }

    public String getText_zh_hant_ch() {
        return text_zh_hant_ch;
    }

    /**
     * Picks the title with the same locale rules as getCurrentLanguage, e.g. zh_HK returns
     * title_zh_hans_ch. The field is returned as is, even when it is null.
     */
    public String getTitle() {
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry();
        if (language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
                && country.equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
            return title_zh_hans_ch;// 中国（中文簡体字）
        } else if (language.equals(Locale.TRADITIONAL_CHINESE.getLanguage())
                && country.equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
            return title_zh_hant_ch;// 台湾（中文繁体字）
        } else if (language.equals(Locale.CHINESE.getLanguage())) {
            return title_zh_hans_ch;// その他の中文
        } else if (language.equals(Locale.JAPANESE.getLanguage())) {
            return title_ja;// 日本
        } else if (language.equals(Locale.KOREAN.getLanguage())) {
            return title_ko;// 韓国
        }
        return title_en;// 英語
    }

    public String getTitle_en() {
        return title_en;
    }

    public String getTitle_ja() {
        return title_ja;
    }

    public String getTitle_ko() {
        return title_ko;
    }

    public String getTitle_zh_hans_ch() {
        return title_zh_hans_ch;
    }

    public String getTitle_zh_hant_ch() {
        return title_zh_hant_ch;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public int getViewCount() {
        return viewCount;
    }

    /**
     * The in-memory count is raised first, and the new value is written with bound arguments to
     * the row with db_id. This needs db_id from insert or createInstance.
     */
    public void incrementViewCount(Context context) {
        DbManager db = new DbManager(context);
        db.beginTransaction();
        try {
            db.db.execSQL("UPDATE " + TABLE_NAME + " SET view_count = ? WHERE id = ?",
                new Object[] { ++viewCount, db_id } );
            // Commit is reached only when the update succeeds; the database is closed either way.
            db.commitTransaction();
        } finally {
            db.close();
        }
    }

    /**
     * Writes this object as a new row and stores the new row id in db_id. The values passed in are
     * filled in place.
     */
    public void insert(DbManager db, ContentValues values) {
        if (db.isReadOnly) {
            // A read-only manager is rejected before any value is put.
            throw new RuntimeException();
        }
        values.put(NAME_SERVER_ID,         server_id);
        values.put(NAME_FROM,              from);
        values.put(NAME_LANGUAGES,         languages);
        values.put(NAME_LAT,               lat);
        values.put(NAME_LNG,               lng);
        // The stored instrument count is the number of device ids, e.g. 3 ids give 3.
        values.put(NAME_INSTRUMENTS_COUNT, device_id.size());
        values.put(NAME_RANGE,             range);
        values.put(NAME_SHARE_COUNT,       share_count);
        values.put(NAME_SINCE,             since);
        values.put(NAME_TEXT_EN,           text_en);
        values.put(NAME_TEXT_JA,           text_ja);
        values.put(NAME_TEXT_ZH_HANS_CH,   text_zh_hans_ch);
        values.put(NAME_TEXT_ZH_HANT_CH,   text_zh_hant_ch);
        values.put(NAME_TEXT_KO,           text_ko);
        values.put(NAME_TITLE_EN,          title_en);
        values.put(NAME_TITLE_JA,          title_ja);
        values.put(NAME_TITLE_ZH_HANS_CH,  title_zh_hans_ch);
        values.put(NAME_TITLE_ZH_HANT_CH,  title_zh_hant_ch);
        values.put(NAME_TITLE_KO,          title_ko);
        values.put(NAME_CREATED_AT,        created_at);
        values.put(NAME_UPDATED_AT,        updated_at);
        values.put(NAME_KIND,              kind);
        values.put(NAME_CSV,               csv);
        values.put(NAME_IMAGE_URL,         image.url);
		// Every new row starts with view_count 0, whatever viewCount holds.
		values.put(NAME_VIEW_COUNT,        0);
        db_id = db.db.insert(TABLE_NAME, null, values);
    }
}
