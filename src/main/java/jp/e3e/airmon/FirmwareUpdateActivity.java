/*
 * Firmware update screen. afterViews reads firmware.plist from assets, which gives the newest
 * version and the base names of the header and binary files, shows the stored versions and
 * connects to the BLE service. Replies on the request characteristic drive the update. "21" brings
 * the device's versions and enables the button when its firmware is older. "42" holds a wake lock
 * and sends header and binary. "40" either reconnects after an update or asks for version info.
 * Progress intents fill a bar that turns into a reboot notice at the end. A non-null lock marks an
 * update in progress.
 */
package jp.e3e.airmon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;

import jp.e3e.airmon.bluetooth.BluetoothLeService;
import jp.e3e.airmon.bluetooth.GattInfo;
import jp.e3e.airmon.utils.Logger;
import jp.e3e.airmon.utils.MessageUtils;
import jp.e3e.airmon.utils.PreferenceUtils;

public class FirmwareUpdateActivity extends AirmonActivity {

    /**
     * Asset folder holding firmware.plist and the .bin files. The spelling must match the asset
     * path.
     */
    private static final String FARM_DIR = "farmware/";

    TextView textViewFirmVerCurrent;
    TextView textViewFirmVerNewest;
    TextView textViewHardVer;
    Button buttonFirmwareUpdate;

    /**
     * Must be set before a "42" reply arrives, because the wake lock is created from it.
     */
    PowerManager mPowerManager;

    private ProgressDialog mProgressDialog;
    private boolean updatable = false;

    private String dummyHeader;
    /**
     * Newest firmware version from the plist. It stays null if the plist could not be parsed.
     */
    private Integer version;
    /**
     * Asset base names without folder or extension. ".bin" is appended when loading.
     */
    private String header;
    private String binary;
    /**
     * Non-null only while an update runs. It is released on load failure, on cancel, and on the
     * "40" reply after the update.
     */
    private PowerManager.WakeLock lock;

    /**
     * Reads the whole asset into an array sized by available(). It returns null on IOException so
     * the caller can abort.
     */
    private byte[] loadBinaryFile(final String filename) {
        byte[] buffer;
        try (InputStream in = getAssets().open(filename)) {
            buffer = new byte[in.available()];
            in.read(buffer);
        } catch (IOException e) {
            Logger.e("ファームウェアが読み込めません");
            return null;
        }
        return buffer;
    }

    private void requestFarmwareUpdate() {
        final byte[] header = loadBinaryFile(FARM_DIR + this.header + ".bin");
        final byte[] binary = loadBinaryFile(FARM_DIR + this.binary + ".bin");
        // Either file missing ends the update before anything is sent, so the wake lock and the
        // screen-on flag set by "42" are released here.
        if (header == null || binary == null) {
            MessageUtils.showError(this, "ERROR: There is no firmware.");
            lock.release();
            lock = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }

        // The bar's maximum is the binary length, and updateProgress closes it only when a
        // reported position equals that length exactly. For example, a 4096-byte binary closes at
        // position 4096.
        showProgressDialog(getResources().getString(R.string.AN_firmware_progress), binary.length);

        if (!mBluetoothLeService.requestFarmwareUpdate(header, binary)) {
            MessageUtils.showError(this, getString(R.string.AN_status_scanfailed));
        }
    }

    private void requestTimerStop() {
        if (!mBluetoothLeService.requestTimerStop()) {
            MessageUtils.showError(this, getString(R.string.AN_status_scanfailed));
        }
    }

    private void showProgressDialog(String title, int maxProgress) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(title);
        mProgressDialog.setMax(maxProgress);
        mProgressDialog.show();
    }

    /**
     * Reaching the maximum swaps the progress bar for a reboot wait message. Positions past the
     * maximum only set the bar.
     */
    private void updateProgress(int iCurPos) {
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(iCurPos);
            if (mProgressDialog.getMax() == iCurPos) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                showWaitDialog(getResources().getString(R.string.AN_firmware_reboot));
            }
        }
    }

    @Override
    protected void actionCancel() {
        // Acts only while an update is running. At other times a cancel is ignored.
        if (lock != null) {
            lock.release();
            lock = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            MessageUtils.showError(this, getString(R.string.AN_error_disconnect));
            // Null once the transfer reached its end and the reboot notice replaced it.
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
            }
        }
    }

    @Override
    protected void actionTimeout() {

    }

    /**
     * Any missing plist key, failed cast or read error is caught and logged, and the service
     * connection is still attempted afterwards.
     */
    public void afterViews() {
        Logger.i("##### afterViews ######");

        try {
            NSDictionary plist = (NSDictionary) PropertyListParser.parse(getResources().getAssets()
                .open(FARM_DIR + "firmware.plist"));
            dummyHeader = (String) plist.get("dummyHeader").toJavaObject();
            version = (Integer) plist.get("version").toJavaObject();
            header = (String) plist.get("header").toJavaObject();
            binary = (String) plist.get("binary").toJavaObject();

            final Integer hardVer = PreferenceUtils.loadInt(this, PreferenceUtils.PREF_HARD_VER);
            final Integer softVer = PreferenceUtils.loadInt(this, PreferenceUtils.PREF_SOFT_VER);
            updateVersionText(softVer, version, hardVer);
        } catch (Exception e) {
            Logger.e("ファームウェアが読み込めません");
        }
        connectToService(true);
    }

    @Override
    protected void onActionDataAvailable(Intent intent) {
        if (mBluetoothLeService == null) {
            return;
        }

        Logger.i("onActionDataAvailable");
        final String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_CHARACTERISTIC_UUID);

        if (GattInfo.UUID_CHARACTERISTICS_REQUEST.toString().equals(uuid)) {
            String dataAll = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
            if (dataAll == null) {
                return;
            }

            // Replies are space-separated hex fields with the command first. For example, "21 01
            // 0A" gives hardware 1 and software 10. With plist version 12, 10 < 12, so the button
            // is enabled.
            final String[] dataList = dataAll.split(" ");
            final String command = dataList[0];
            Logger.i("取得データ(req)： " + dataAll);

            switch (command) {
                case "21":
                    hideWaitDialog();

                    int hardVer = Integer.parseInt(dataList[1], 16);
                    int softVer = Integer.parseInt(dataList[2], 16);
                    PreferenceUtils.saveInt(this, PreferenceUtils.PREF_HARD_VER, hardVer);
                    PreferenceUtils.saveInt(this, PreferenceUtils.PREF_SOFT_VER, softVer);
                    Logger.i("[hardVer,softVer] = [%d,%d]", hardVer, softVer);

                    updateVersionText(softVer, version, hardVer);
                    updatable = softVer < version;
                    // The button is only enabled here, never disabled, so a reply showing current
                    // firmware leaves it in its previous state.
                    if (updatable) {
                        updateActionEnabled(true);
                    }

                    break;
                case "40":
                    // A held lock means this "40" follows a finished transfer. The service is
                    // closed and reconnected so that the device reports its new version.
                    if (lock != null) {
                        lock.release();
                        lock = null;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        MessageUtils.showStatus(this, getString(R.string.AN_firmware_reconnect));

                        mBluetoothLeService.close();
                        actionServiceShutdown(null);
                        Logger.i("Disconnected from airmon device.");
                        connectToService(true);
                    } else {
                        // airmonデバイスへの要求(about)を送信する
                        mBluetoothLeService.requestAbout();
                    }
                    break;
                case "42":
                    // Keeps the screen on and holds a partial wake lock so the transfer is not
                    // interrupted by sleep. The lock releases itself after 10 minutes even if no
                    // reply comes.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    lock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "airmon:FirmwareUpdate");
                    lock.acquire(10 * 60 * 1000L /*10 minutes*/);

                    requestFarmwareUpdate();
                    break;
                default:
                    Logger.e("Wrong Command: " + command);
                    break;
            }
        }
    }

    protected void onActionUpdateProgress(Intent intent) {
        // Missing extras default to -1, and only positive positions move the bar, so 0 is ignored
        // as well.
        final int curPos = intent.getIntExtra(BluetoothLeService.EXTRA_DATA, -1);
        if (curPos > 0) {
            updateProgress(curPos);
        }
    }

    /**
     * The button is disabled right away so that repeated taps cannot send more timer-stop requests
     * while the device answers.
     */
    void onButtonFirmwareUpdateClicked() {
        requestTimerStop();
        updateActionEnabled(false);
    }

    @Override
    protected void updateActionEnabled(boolean enable) {
        Logger.i("updateActionEnabled: " + enable);
        int color;
        if (enable) {
            // Before API 23, getColor has no theme parameter, so the older call is kept for those
            // versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                color = getResources().getColor(R.color.white);
            } else {
                color = getResources().getColor(R.color.white, getTheme());
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                color = getResources().getColor(R.color.gray);
            } else {
                color = getResources().getColor(R.color.gray, getTheme());
            }
        }
        buttonFirmwareUpdate.setTextColor(color);
        buttonFirmwareUpdate.setEnabled(enable);
    }

    /**
     * Each null argument leaves its text view as it is. For example, a failed plist read keeps the
     * newest-version field unchanged while the device versions still update.
     */
    void updateVersionText(Integer iSoftVer, Integer iNewFirmVer, Integer iHardVer) {
        if (iSoftVer != null) {
            textViewFirmVerCurrent.setText(String.valueOf(iSoftVer));
        }
        if (iNewFirmVer != null) {
            textViewFirmVerNewest.setText(String.valueOf(iNewFirmVer));
        }
        if (iHardVer != null) {
            textViewHardVer.setText(String.valueOf(iHardVer));
        }
    }
}
