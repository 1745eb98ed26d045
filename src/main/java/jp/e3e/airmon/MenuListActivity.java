/*
 * Shows the settings menu as a six-entry list and routes each tap by comparing the tapped text
 * with the string fields. Device selection and manual connection start screens for a result, and
 * this activity finishes with RESULT_OK once they succeed. The CSV entry first asks for
 * confirmation through ConfirmDialogFragment, and its positive callback runs outputCsv in the
 * background. outputCsv reads every stored Atmospheric row, newest first, writes the rows to a
 * UTF-8 CSV file in the app's external files directory and hands the file to a mail app.
 */
package jp.e3e.airmon;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.ormlite.annotations.OrmLiteDao;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import jp.e3e.airmon.models.Atmospheric;
import jp.e3e.airmon.models.Temp;
import jp.e3e.airmon.utils.Logger;
import jp.e3e.airmon.utils.PreferenceUtils;

@SuppressLint("Registered")
@EActivity(R.layout.activity_menu_list)
public class MenuListActivity extends AirmonBaseActivity
        implements AdapterView.OnItemClickListener, ConfirmDialogFragment.Listener {

    @ViewById
    Toolbar toolbar;

    @ViewById
    ListView list;

    @OrmLiteDao(helper = AirmonDatabaseHelper.class)
    Dao<Atmospheric, Long> mAtmosphericDao;

    /**
     * These fields are set again from the same resources in afterViews, and onItemClick matches
     * against them, so each must equal the text placed in listData.
     */
    @StringRes(R.string.AN_uki_5k_21f_text)
    String firmwareUpdate;
    @StringRes(R.string.AN_mra_fl_nal_title)
    String terms;
    @StringRes(R.string.AN_box_rr_axc_text)
    String csvOutput;
    @StringRes(R.string.AN_jhp_ju_aer_text)
    String selectDevice;
    @StringRes(R.string.AN_jhp_ju_aer_text_manual)
    String connectManual;
    @StringRes(R.string.Q_AND_A)
    String qa;

    /**
     * Request codes passed to startForResult and matched in onActivityResult.
     */
    private static final int REQUEST_CAPTURE_QRCODE = 5001;
    private static final int REQUEST_FIRMWARE_UPDATE = 5002;
    private static final int REQUEST_PRIVACY_SETTING = 5003;
    private static final int REQUEST_MANUAL_QRCODE = 5004;

    /**
     * Z appends the numeric zone offset, so each exported time carries its offset.
     */
    private static final String CSV_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
    private static final String QA_SITE = "http://product-site.example/support";

    /**
     * Sized for the six entries; the index order sets the order on screen.
     */
    String[] listData = new String[6];

    @AfterViews
    public void afterViews() {

        // Each assignment stores the text both in the list and in its field. If two entries had
        // equal text, onItemClick would run only the first matching branch.
        listData[0] = firmwareUpdate = getResources().getString(R.string.AN_uki_5k_21f_text);
        listData[1] = terms = getResources().getString(R.string.AN_mra_fl_nal_title);
        listData[2] = csvOutput = getResources().getString(R.string.AN_box_rr_axc_text);
        listData[3] = selectDevice = getResources().getString(R.string.AN_jhp_ju_aer_text);
        listData[4] = connectManual = getResources().getString(R.string.AN_jhp_ju_aer_text_manual);
        listData[5] = qa = getResources().getString(R.string.Q_AND_A);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.list_item, // 1行分のレイアウト
                listData);

        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only RESULT_OK is passed up to the caller; a cancelled scan leaves the menu open.
            case REQUEST_MANUAL_QRCODE:
            case REQUEST_CAPTURE_QRCODE:
                if (resultCode == RESULT_OK) {
                    setResult(resultCode);
                    finish();
                }
                break;
            case REQUEST_PRIVACY_SETTING:
                // Logs the stored device UDID before and after, with [None] standing in for a
                // missing value on either side.
                String newUdid = PreferenceUtils.loadString(getApplicationContext(), PreferenceUtils.PREF_DEVICE_UDID);
                if (beforeDeviceUdid == null) {
                    beforeDeviceUdid = "[None]";
                }
                String after = newUdid == null ? "[None]" : newUdid;
                Logger.i("deviceUdid: %s -> %s", beforeDeviceUdid, after);

                break;
        }
    }

    /**
     * Saved just before device selection or manual connection starts.
     */
    String beforeDeviceUdid;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Dispatch goes by the item's text, not by its position.
        String item = listData[position];
        Logger.i("item: %s, position: %d, id: %d", item, position, id);

        if (selectDevice.equals(item)) {
            beforeDeviceUdid = PreferenceUtils.loadString(getApplicationContext(), PreferenceUtils.PREF_DEVICE_UDID);
            new TutorialActivity_.IntentBuilder_(this).startForResult(REQUEST_CAPTURE_QRCODE);
        }
        // ファームウェアアップ用セットアップガイド
        else if (firmwareUpdate.equals(item)) {
            new FirmwareUpdateActivity_.IntentBuilder_(this).startForResult(REQUEST_FIRMWARE_UPDATE);
        }
        // Q&AWEBサイトへ
        else if (qa.equals(item)) {
            Uri uri = Uri.parse(QA_SITE);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        // 利用規約・免責同意
        else if (terms.equals(item)) {
            new AgreeActivity_.IntentBuilder_(this).start();
        }
        // CSVエクスポート
        else if (csvOutput.equals(item)) {
            // The same tag is passed to the builder and used as the fragment tag, and
            // onPositiveButtonClicked starts the export only for that tag.
            ConfirmDialogFragment_.builder().title(getString(R.string.AN_alertt_csv_export)).message(
                    getString(R.string.AN_alertb_csv_export)).tag(TAG_CSV_OUTPUT).positiveButton(getString(android.R.string.ok)).negativeButton(getString(android.R.string.cancel)).build()
                    .show(getSupportFragmentManager(), TAG_CSV_OUTPUT);
        }
        else if (connectManual.equals(item)) {
            beforeDeviceUdid = PreferenceUtils.loadString(getApplicationContext(), PreferenceUtils.PREF_DEVICE_UDID);
            new ConnectManualActivity_.IntentBuilder_(this).startForResult(REQUEST_MANUAL_QRCODE);
        }
    }

    private static final String TAG_CSV_OUTPUT = "csv output";

    @Override
    public void onPositiveButtonClicked(String tag) {
        if (TAG_CSV_OUTPUT.equals(tag)) {
            outputCsv();
        }
    }

    @Override
    public void onNegativeButtonClicked(String tag) {
        // nothing
    }

    private static final String CHARA_SET_NAME = "UTF-8";
    private static final String CSV_FILE_NAME = "airmon.csv";

    @Background
    void outputCsv() {
        try {
            com.j256.ormlite.stmt.QueryBuilder<Atmospheric, Long> queryBuilder = mAtmosphericDao.queryBuilder();
            // false sorts in descending order, so the newest reading is the first data row.
            queryBuilder.orderBy("timestamp", false);
            PreparedQuery<Atmospheric> pq = queryBuilder.prepare();
            List<Atmospheric> atmospherics = mAtmosphericDao.query(pq);

            // When external storage is not mounted, the export stops silently, after the query has
            // already run.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return;
            }

            BufferedWriter bw = null;
            // Overwrites any earlier export, because the stream opens without append.
            File csvFile = new File(getExternalFilesDir(null), CSV_FILE_NAME);
            try {
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile, false), CHARA_SET_NAME));
                // 1行目
                Temp temp = new Temp(this, 0);
                {
                    StringBuffer sb0 = new StringBuffer();
                    sb0.append("PM2.5(µg/m³)").append(',');
                    sb0.append("PM10(µg/m³)").append(',');
                    sb0.append("temperature(").append(temp.getUnit()).append(')').append(',');
                    sb0.append("humidity(%)").append(',');
                    sb0.append("latitude").append(',');
                    sb0.append("longitude").append(',');
                    sb0.append("date");
                    bw.write(sb0.toString());
                    bw.newLine();
                }

                SimpleDateFormat sdf = new SimpleDateFormat(CSV_DATE_FORMAT);

                // 2行目～
                for (Atmospheric atmospheric : atmospherics) {
                    bw.write(atmospheric.pm25 + ",");
                    bw.write(atmospheric.pm10 + ",");
                    // Stored values are in tenths: temp 253 becomes 25.3 before Temp formats it,
                    // and wet 612 becomes 61.2.
                    temp.setCelsius(atmospheric.temp * 0.1f);
                    bw.write(temp.getTempStrWithoutUnit() + ",");
                    // Locale.US keeps the decimal mark a dot, so a locale that uses a comma cannot
                    // add an extra column.
                    bw.write(String.format(Locale.US, "%.1f", atmospheric.wet * 0.1f) + ",");
                    bw.write(atmospheric.lat + ",");
                    bw.write(atmospheric.lng + ",");
                    bw.write(sdf.format(atmospheric.timestamp));
                    bw.newLine();
                }

                bw.flush();
                // Closing here completes the file before it is shared; the second close in the
                // finally block has no effect on a closed writer.
                bw.close();

                //CSVファイル共有。
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, "airmon data export");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csvFile));
                startActivity(intent);

            } catch (IOException e) {
                // A write failure prints a stack trace and ends the export; SQL errors from the
                // query are logged in the outer catch.
                e.printStackTrace();
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        } catch (SQLException e) {
            Logger.e(e.getMessage());
        }
    }

}
