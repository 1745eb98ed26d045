/*
 * Runs a bound Android service that finds a Bluetooth LE device by its advertised name, connects
 * over GATT, and exchanges data through two characteristics of one vendor service. connect first
 * searches bonded devices and otherwise scans for up to ten seconds; a match passes the address to
 * connectGatt, and the GATT callback then discovers services, bonds if needed, and enables
 * notifications by writing each characteristic's client configuration descriptor. Clients write
 * commands to the request characteristic and receive replies, scan timeouts and upload progress as
 * broadcast intents. A firmware image is held in a byte stream and sent in 20-byte writes, each
 * next chunk triggered by the previous write's completion callback. An idle timer closes the
 * connection and broadcasts a shutdown after sixty seconds without traffic.
 */
package jp.e3e.airmon.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import jp.e3e.airmon.utils.BytePool;
import jp.e3e.airmon.utils.Logger;

/**
 * Bluetoothを利用して機器へ通信するサービス
 */
public class BluetoothLeService extends Service {
    // サービス破棄用アクションブロードキャスト
    public final static String ACTION_SERVICE_SHUTDOWN = "com.example.bluetooth.le.ACTION_SERVICE_SHUTDOWN";

    // スキャンタイムアウト時のアクション
    public final static String ACTION_SCAN_TIMEOUT = "com.example.bluetooth.le.ACTION_SCAN_TIMEOUT";

    ////////////////////////////////////////////////////
    // GATT Status比較用
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";

    ////////////////////////////////////////////////////
    // BLEから受信データ比較用
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * These three extras are attached by broadcastUpdate only when the characteristic value is
     * non-empty, so receivers must handle intents without them.
     */
    public final static String EXTRA_CHARACTERISTIC_UUID = "com.example.bluetooth.le.EXTRA_CHARACTERISTIC_UUID";
    public final static String EXTRA_DATA_RAW = "com.example.bluetooth.le.EXTRA_DATA_RAW";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * Carries in EXTRA_DATA, as an int, the total number of firmware bytes sent so far.
     */
    public final static String ACTION_UPDATE_PROGRESS = "com.example.bluetooth.le.ACTION_UPDATE_PROGRESS";

    private final static String TAG = "BluetoothLeService";
    /**
     * Chunk size for firmware data writes; the last chunk is shorter when the image length is not
     * a multiple of it.
     */
    private static final int TOKEN_LENGTH = 20;

    /**
     * Set in onServicesDiscovered and cleared by close; isConnected treats a non-null value as
     * connected, and every request method refuses to write while it is null.
     */
    BluetoothGattCharacteristic characteristicRequest = null;
    BluetoothGattCharacteristic characteristicData = null;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced on each connectGatt and set to null by close; the public request methods check it
     * before use.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothManager mBluetoothManager;

    /**
     * アクセスするUDID指定
     */
    private String mDeviceUdid = null;
    /**
     * True only between startLeScan in connect and a name match, the timeout, or stopConnect;
     * onLeScan ignores results while it is false, and connect returns early while it is true.
     */
    private boolean mScanning = false;
    /**
     * Holds only the scan-timeout runnable, so removeCallbacksAndMessages(null) cancels exactly
     * that timeout.
     */
    private Handler mHandler = new Handler();
    // 10sec.
    private static final long SCAN_PERIOD = 10000;
    // ボンディング完了待ち
    private boolean bondedWaiting = false;
    // 再接続が必要か
    private boolean mNeedReconnect = false;

    /**
     * Non-null while a firmware upload is in progress; it is set to null when its last byte is
     * read or when a reply arrives on the request characteristic, which ends the chunk chain.
     */
    private ByteArrayInputStream binaryInputStream;
    /**
     * Total image length, used for progress: a 100-byte image with 60 bytes still available
     * reports 40.
     */
    private int binarySize;
    /**
     * In seconds; deviceUsed multiplies it by 1000 for the handler delay.
     */
    private static final int ENERGY_SAVING_WAIT_SEC = 60;
    private Handler energySavingHandler = new Handler();

    // 時間経過で省電力モードへ
    private final Runnable energySavingTask = new Runnable() {
        @Override
        public void run() {
            // Fires only if no traffic restarted or cancelled the timer; it drops the connection
            // first, then tells clients the service is shutting down.
            Logger.i("energySavingTask worked.");
            close();
            broadcastUpdate(ACTION_SERVICE_SHUTDOWN);
        }
    };


    // 機器から取得したデータを文字列化
    private String dataString(byte[] data) {
        // Null for null or empty input; broadcastUpdate then skips the extras and
        // onCharacteristicChanged leaves the status code null.
        if (data==null || data.length<=0) return null;
        StringBuilder sb = new StringBuilder(data.length);
        for (byte b : data) sb.append(mBytePool.stringOf(b));
        return sb.toString();
    }

    // BLE 接続設定#1 スキャン結果
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
        new BluetoothAdapter.LeScanCallback() {

            // Called for each advertisement seen during the scan; only a device whose name equals
            // mDeviceUdid is accepted.
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {
                // スキャン中以外では何もしない
                if (!mScanning) return;
                // 見つかった機器が接続UDIDに合致しているか
                if (!mDeviceUdid.equals(device.getName())) {
                    Logger.i(String.format("指定された機器(%s)ではありません：%s",
                        mDeviceUdid, device.getName()));
                    return;
                }

                Logger.i("機器を発見：" + mDeviceUdid);
                // Clearing the flag first makes further results that arrive before stopLeScan
                // takes effect return early, so only one connection is started.
                mScanning = false;
                // The scan timeout posted by connect is no longer due.
                mHandler.removeCallbacksAndMessages(null);
                // 発見した場合はホスト通信に移行
                mBluetoothAdapter.stopLeScan(this);
                connectGatt(device.getAddress());
            }
        };


    // BLE 接続設定#2 BLEライブラリの設定をして接続コールする
    private boolean connectGatt(String address) {
        // Fails when initialize has not obtained an adapter or no address is given; the callers do
        // not use the result.
        if (mBluetoothAdapter == null || address == null) {
            Logger.w("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.w("Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        Logger.d("Trying to create a new connection.");
        // Every state change, discovery result, read, write and notification on this connection
        // arrives in mGattCallback below.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return true;
    }


    // BLE 接続設定#3 ホストとのBLE通信結果
    private final BluetoothGattCallback mGattCallback =
        new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Logger.d("[onConnectionStateChange] Called: status=%s, newState=%s", String.valueOf(status), String.valueOf(newState));
                String intentAction;
                // Connected: broadcast, then start discovery, whose result arrives in
                // onServicesDiscovered. Disconnected: broadcast, then close, which clears the
                // characteristics so isConnected turns false. Other states are only logged.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    intentAction = ACTION_GATT_CONNECTED;
                    broadcastUpdate(intentAction);
                    Logger.i("Connected to GATT server.");
                    // Attempts to discover services after successful connection.
                    Logger.i("Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    intentAction = ACTION_GATT_DISCONNECTED;
                    Logger.i("Disconnected from GATT server.");
                    broadcastUpdate(intentAction);
                    close();
                }
            }


            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Logger.d("[onServicesDiscovered] Called: status=%s", String.valueOf(status));
                // A failed discovery stops the chain here, so characteristicRequest stays unset
                // and isConnected stays false.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Logger.e("Illegal GATT status:" + status);
                    return;
                }

                BluetoothGattService service = getGattService(GattInfo.UUID_SERVICE_VSP_SERVICE);
                if (service == null) {
                    Logger.i("Mismatch Services.");
                    return;
                }
                Logger.i("ServiceDiscovered:     " + service.getUuid().toString());
                // Once characteristicRequest is assigned, isConnected reports true even though
                // notifications are not enabled yet.
                characteristicRequest = service.getCharacteristic(GattInfo.UUID_CHARACTERISTICS_REQUEST);
                Logger.i("characteristicRequest: " + characteristicRequest.getUuid().toString());
                characteristicData = service.getCharacteristic(GattInfo.UUID_CHARACTERISTICS_DATA);
                Logger.i("characteristicData:    " + characteristicData.getUuid().toString());
                // ペアリングモードか否か判定
                BluetoothDevice dev = mBluetoothGatt.getDevice();
                loggingBondState(dev, "onServicesDiscovered");
                // Unbonded devices pause setup: BOND_NONE starts pairing, BOND_BONDING just waits,
                // and both set bondedWaiting so bondStateChangeNotify enables notifications once
                // the bond is formed.
                if (dev.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if (dev.getBondState() == BluetoothDevice.BOND_NONE) {
                        dev.createBond(); // ペアリング開始
                    }
                    bondedWaiting = true;
                    return;
                }
                // notificationを有効化 -> GATTCallbackで処理を継続
                setNotifyValue(characteristicRequest, true);
                // Starts the idle countdown for the new connection.
                deviceUsed();
            }


            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                             int status) {
                Logger.d("[onCharacteristicRead] Called: characteristic=%s, status=%s",
                    characteristic.getUuid().toString(), String.valueOf(status));
            }


            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                Logger.d("[onDescriptorWrite] Called: descriptor=%s, status=%s",
                    descriptor.getUuid().toString(), String.valueOf(status));
                // The completion of each descriptor write decides the next step. A completed
                // disable on one characteristic enables the other; a completed enable on the data
                // characteristic sends the first firmware chunk; a completed enable on the request
                // characteristic broadcasts ACTION_GATT_SERVICES_DISCOVERED, both after the first
                // setup and after returning from data mode.
                BluetoothGattCharacteristic chara = descriptor.getCharacteristic();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // notified -> false:Success
                    if (descriptor.getValue() == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) {
                        if (chara == characteristicRequest) setNotifyValue(characteristicData, true);
                        if (chara == characteristicData)    setNotifyValue(characteristicRequest, true);
                        // notified -> true:Success
                    } else {
                        if (chara == characteristicData) {
                            Logger.d("descriptor.getValue() == ENABLE_NOTIFICATION_VALUE -> %b",
                                descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // 開始メッセージ送信 -> onCharacteristicWrite()
                            sendNextBinaryData();
                        } else {
                            // characteristicRequestの通知有効化完了を通知
                            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, chara);
                        }
                    }

                    // 認証不足の場合
                } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                    // ペアリングクリアされた場合は何もしない
                    if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                        Logger.e("GATT_INSUFFICIENT_AUTHENTICATION(BOND_NONE)");
                    } else {
                        // With the bond still present, the service marks that a reconnect is
                        // needed (read through needReconnect) and sets bondedWaiting, then turns
                        // off local notification for the characteristic; a later
                        // bondStateChangeNotify that sees BOND_BONDED enables the request
                        // notification again.
                        Logger.e("GATT_INSUFFICIENT_AUTHENTICATION(BONDED)");
                        mNeedReconnect = true;
                        bondedWaiting = true;

                        boolean result = mBluetoothGatt.setCharacteristicNotification(chara, false);
                        Logger.i(String.format("", chara.getUuid().toString(), result ? "" : ""));
                    }
                }
            }


            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Logger.d("[onCharacteristicWrite] Called: characteristic=%s, status=%s",
                    characteristic.getUuid().toString(), String.valueOf(status));

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Only completed writes to the data characteristic continue the upload; once
                    // sendNextBinaryData has read the last byte and set the stream to null, the
                    // chain stops. Writes to the request characteristic are only logged.
                    if (characteristic.getUuid().equals(characteristicData.getUuid()) && binaryInputStream != null) {
                        // 残りのデータを送出
                        sendNextBinaryData();
                    }
                }

            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                Logger.d("[onDescriptorRead] Called: descriptor=%s, status=%s",
                    descriptor.getUuid().toString(), String.valueOf(status));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Logger.d("[onCharacteristicChanged] Called: characteristic=%s", characteristic.getUuid().toString());
                // statCode is the first space-separated token of the reply string, or null for an
                // empty value.
                String status = dataString(characteristic.getValue());
                String statCode = status==null ? null : status.split(" ")[0];
                Logger.d("dataString = [%s]", status);

                // 通知無効化
                if (characteristic.getUuid().equals(characteristicData.getUuid())) {
                    Logger.i("setNotifyValue(characteristicData, false)");
                    setNotifyValue(characteristicData, false);
                } else if ("33".equals(statCode)) {
                    // ステータス33の場合は通知無効化
                    setNotifyValue(characteristicRequest, false);
                } else {
                    // Any other reply on the request characteristic ends a pending upload: the
                    // stream is closed and set to null so later data-write callbacks stop. The
                    // reply is then broadcast and the idle timer restarted.
                    if (binaryInputStream != null) {
                        try {
                            binaryInputStream.close();
                        } catch (IOException e) {
                            Logger.e("エラー：ファームウェア送信完了失敗");
                        }
                        binaryInputStream = null;
                    }
                    broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                    deviceUsed();
                }
            }
        };

    // ホストとのBLE通信結果を通知
    private void broadcastUpdate(final String action) { broadcastUpdate(action, null); }
    /**
     * The UUID, the raw bytes and the string form are added together or not at all, depending on
     * whether dataString returns non-null.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic ch) {
        final Intent intent = new Intent(action);

        if (ch != null) {
            byte[] data = ch.getValue();
            String dataString = dataString(data);
            if (dataString != null) {
                intent.putExtra(EXTRA_CHARACTERISTIC_UUID, ch.getUuid().toString());
                intent.putExtra(EXTRA_DATA_RAW, data);
                intent.putExtra(EXTRA_DATA, dataString);
            }
        }
        sendBroadcast(intent);
    }






    ////////////////////////////////////////////////////////////////////////////////////////
    // 以降の処理が外部公開関数
    private BytePool mBytePool = new BytePool();
    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the last binding closes the GATT connection; the return value is whatever the
        // base class returns.
        close();
        return super.onUnbind(intent);
    }
    private final IBinder mBinder = new LocalBinder();

    // サービス取得用Binder
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the connection after the base teardown so no GATT object outlives the service.
        close();
    }


    // Bluetoothの初期化
    public boolean initialize() {
        // The manager is cached across calls, while the adapter is read again on each call;
        // connect and stopConnect use the adapter without a null check, so this must have returned
        // true first.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Logger.e("Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Logger.e("Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Only the authentication-failure branch of onDescriptorWrite assigns this, so once true it
     * stays true for this service instance.
     */
    public boolean needReconnect() { return mNeedReconnect; }

    /**
     * Clients call this when the bond state changes; it resumes setup only when discovery paused
     * for bonding and the device is now bonded, and otherwise just logs.
     */
    public void bondStateChangeNotify() {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) return;
        BluetoothDevice device = mBluetoothGatt.getDevice();
        loggingBondState(device, "bondStateChangeNotify");
        if (bondedWaiting && device.getBondState() == BluetoothDevice.BOND_BONDED) {
            setNotifyValue(characteristicRequest, true);
            bondedWaiting = false;
        }
    }


    // BT接続チェック
    public boolean checkBLEReady(String udid) {
        // A null udid skips the name check; a udid different from the one last passed to connect
        // returns false; otherwise the result is isConnected.
        if (udid!=null && (!udid.equals(mDeviceUdid))) return false;
        return isConnected();
    }
    public boolean checkBluetoothSupported() {
        // True once initialize has obtained an adapter; it says nothing about whether Bluetooth is
        // switched on.
        boolean result = mBluetoothAdapter!=null;
        Logger.i("Bluetooth ON?: " + result);
        return result;
    }
    public boolean checkBluetoothEnabled() {
        boolean result = false;
        if (mBluetoothAdapter != null) result = mBluetoothAdapter.isEnabled();
        Logger.i("Bluetooth ON?: " + result);
        return result;
    }

    /**
     * Null when there is no connection or the service has not been discovered on it.
     */
    public BluetoothGattService getGattService(UUID uuidService) {
        return mBluetoothGatt==null ? null : mBluetoothGatt.getService(uuidService);
    }
    public boolean isConnected() {
        // True from characteristic lookup until close, whatever the notification state.
        return mBluetoothGatt!=null && characteristicRequest!=null;
    }

    // 指定UDIDの機器へ接続(ペアリング済みになければスキャン)
     public void connect(String udid) {
         Logger.i("### connect: deviceUdid=%s, mScanning=%b ###", udid, mScanning);
         // 既に動いているようなので何もしない
         if (mScanning) return;
         // 対象となるUDIDを設定(タイムアウト時にも保証)
         mDeviceUdid = udid;

         // ペアリング済み一覧を取得
         Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
         for (BluetoothDevice device : devices) {
             // 見つかった機器が接続UDIDに合致しているか
             if (!mDeviceUdid.equals(device.getName())) {
                 Logger.i(String.format("指定された機器(%s)ではありません：%s",
                     mDeviceUdid, device.getName()));
                 continue;
             }

             Logger.i("Bondedから機器を発見：" + mDeviceUdid);

             // 発見したBLE機器へ接続
             mBluetoothAdapter.stopLeScan(mLeScanCallback);
             connectGatt(device.getAddress());

             // ループ脱出
             return;
         }

         // Stops scanning after a pre-defined scan period. A timeout left from an earlier scan
         // is dropped first.
         mHandler.removeCallbacksAndMessages(null);
         mHandler.postDelayed(new Runnable() {
             @Override
             public void run() {
                 // Runs only if onLeScan did not find the device and remove this runnable first.
                 mScanning = false;
                 mBluetoothAdapter.stopLeScan(mLeScanCallback);
                 broadcastUpdate(ACTION_SCAN_TIMEOUT);
             }
         }, SCAN_PERIOD);

         // Set before startLeScan so the first result is not dropped by the mScanning check in
         // onLeScan.
         mScanning = true;

         mBluetoothAdapter.startLeScan(mLeScanCallback);
    }


    // スキャンを中断
     public void stopConnect() {
         // The pending timeout stays posted, so ACTION_SCAN_TIMEOUT is still broadcast when the
         // scan period ends.
         mScanning = false;
         mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }


    // 切断
     public void disconnect() {
         // Only requests the disconnect; the STATE_DISCONNECTED callback then broadcasts and calls
         // close.
         if (mBluetoothAdapter == null || mBluetoothGatt == null) {
             Logger.w("BluetoothAdapter not initialized");
             return;
         }
         mBluetoothGatt.disconnect();
    }


    public void close() {
        // Does nothing without a connection; the finally block clears all three references, so
        // isConnected becomes false and request methods return false until a new connection is set
        // up.
        if (mBluetoothGatt == null) return;
        try {
            mBluetoothGatt.close();
            mBluetoothGatt.close();
        } catch (NullPointerException e) {}
        finally {
            // GC対象に追加
            mBluetoothGatt = null;
            characteristicRequest = null;
            characteristicData = null;
        }
    }

    // 機器情報取得
    public boolean requestAbout() {
        // Writes an empty payload to the request characteristic. deviceUsing stops the idle timer,
        // and the reply in onCharacteristicChanged restarts it. The result only says whether the
        // write was queued.
        if (characteristicRequest==null || mBluetoothGatt==null) return false;
        deviceUsing();
        characteristicRequest.setValue(new byte[]{});
        return mBluetoothGatt.writeCharacteristic(characteristicRequest);
    }

    public boolean requestReadSensorData() {
        if (characteristicRequest==null || mBluetoothGatt==null) return false;
        deviceUsing();
        // Same flow as requestAbout, but with a two-byte payload.
        characteristicRequest.setValue(new byte[]{1, 1});
        return mBluetoothGatt.writeCharacteristic(characteristicRequest);
    }

    // 測定終了
    public boolean requestTimerStop() {
        // Sends the same empty payload as requestAbout.
        if (characteristicRequest==null || mBluetoothGatt==null) return false;
        deviceUsing();
        characteristicRequest.setValue(new byte[]{});
        return mBluetoothGatt.writeCharacteristic(characteristicRequest);
    }


    // ファームウェア更新：読み込み済みバイナリを送付するためのヘッダを送信
    public boolean requestFarmwareUpdate(byte[] headerBinary, byte[] binaryData) {
        // Returns true without doing anything while an upload is running. Otherwise the header
        // goes to the request characteristic and the image is staged; chunks start only after the
        // device's reply switches notifications to the data characteristic.
        if (characteristicRequest==null || mBluetoothGatt==null) return false;
        // 送信中のバイナリがあれば何もしない
        if (binaryInputStream != null) return true;
        // ここで省電力タイマー停止
        deviceUsing();
        characteristicRequest.setValue(headerBinary);
        Logger.i("[headerBinary]"+dataString(headerBinary));
        binaryInputStream = new ByteArrayInputStream(binaryData);
        // For a ByteArrayInputStream, available() is the whole array length at this point, for
        // example 1000 for a 1000-byte image.
        binarySize = binaryInputStream.available();

        return mBluetoothGatt.writeCharacteristic(characteristicRequest);
    }

    /**
     * Sends one chunk per call; onCharacteristicWrite calls it again after each chunk completes.
     */
    public void sendNextBinaryData() {
        try {
            if (binaryInputStream == null) return;
            // The chunk is the smaller of the remaining length and 20: a 45-byte image goes out as
            // 20, 20 and 5 bytes, and an empty image as one empty write.
            byte[] b = new byte[binaryInputStream.available()>TOKEN_LENGTH ? TOKEN_LENGTH : binaryInputStream.available()];
            binaryInputStream.read(b);
            Logger.d("[sendData]%s (remain:%d)", dataString(b), binaryInputStream.available());
            characteristicData.setValue(b);
            mBluetoothGatt.writeCharacteristic(characteristicData);
            // Reports the running total of bytes read; the 45-byte example reports 20, 40 and 45.
            broardcastFarmUpdateProgress(binarySize - binaryInputStream.available());

            // Setting the stream to null after the last chunk makes the completion callback of
            // that final write stop the chain.
            if (binaryInputStream.available() == 0) {
                binaryInputStream.close();
                binaryInputStream = null;
            }

        } catch (IOException e) {
            Logger.e("エラー：ファームウェア送信エラー");
        }
    }

    // 一定時間通信しなければ省電力モードへ
    private void deviceUsed() {
        // Restarts the 60-second countdown; removing the task first keeps at most one pending.
        energySavingHandler.removeCallbacks(energySavingTask);
        energySavingHandler.postDelayed(energySavingTask, ENERGY_SAVING_WAIT_SEC * 1000);
    }
    // 通信中は既存の省電力タイマーをキャンセル
    private void deviceUsing() {
        // Cancels without restarting, so the service cannot shut down while it waits for a reply;
        // the reply handler calls deviceUsed again.
        energySavingHandler.removeCallbacks(energySavingTask);
    }

    private void loggingBondState(BluetoothDevice device, String method) {
        // Values other than the three known constants are logged with their number.
        String bondState = String.format("unknown(%d)", device.getBondState());
        if (device.getBondState() == BluetoothDevice.BOND_NONE) bondState = "BOND_NONE";
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) bondState = "BOND_BONDED";
        if (device.getBondState() == BluetoothDevice.BOND_BONDING) bondState = "BOND_BONDING";
        Logger.i("[%s]bondState: %s", method, bondState);
    }


    /**
     * Needs both steps: the local flag makes Android deliver notifications to the callback, and
     * the descriptor write tells the device to send them. The write's completion arrives in
     * onDescriptorWrite, which drives the next step, so this requires a live connection and a
     * characteristic that has the client configuration descriptor.
     */
    private void setNotifyValue(BluetoothGattCharacteristic characteristic, boolean isOn) {
        boolean result = mBluetoothGatt.setCharacteristicNotification(characteristic, isOn);
        Logger.i(String.format("", characteristic.getUuid().toString(), isOn) + (result ? "" : ""));
        // notificationを有効化 -> GATTCallbackで処理を継続
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(isOn
            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        );
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    private void broardcastFarmUpdateProgress(int i) {
        final Intent intent = new Intent(ACTION_UPDATE_PROGRESS);
        // The byte count is sent as an int extra, unlike the String EXTRA_DATA of data broadcasts.
        intent.putExtra(EXTRA_DATA, i);
        sendBroadcast(intent);
    }
}
