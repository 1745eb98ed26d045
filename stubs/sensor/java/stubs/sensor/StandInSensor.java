package stubs.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the airmon sensor, the Bluetooth LE device that jp.e3e.airmon.bluetooth
 * .BluetoothLeService talks to, over Robolectric's Bluetooth shadows. It is a bonded device named
 * as the app's stored id, offers the VSP service with its request and data characteristics
 * (GattInfo), connects when the app calls connectGatt, and answers as the sensor does:
 * <ul>
 * <li>request notifications turned on: {@code 40 00 00 <battery>};</li>
 * <li>an empty request (about, or timer stop when told so by {@link #timerStopNext()}):
 * {@code 21 <hardware> <software>}, or {@code 42};</li>
 * <li>request {@code 01 01}: {@code 01 02} with its clock and the reading given by
 * {@link #reading}, laid out as Atmospheric.parseSensorData reads it (none until given);</li>
 * <li>any other request is a firmware header: {@code 33}, after which it takes the binary on the
 * data characteristic (length at header bytes 8-9, version at byte 5), and once all has come,
 * notifies the data characteristic and takes the new version.</li>
 * </ul>
 * Replies, link changes and write confirmations reach the app on the main looper, as Android
 * posts them (Robolectric's shadow would confirm a write within the write call itself).
 */
public final class StandInSensor {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("BAEFF316-6BE0-4264-9401-142F3E28CF55");
    private static final UUID REQUEST = UUID.fromString("7121461C-7157-453F-B86C-31B691B135A9");
    private static final UUID DATA = UUID.fromString("E4856E91-1303-4861-B644-2278014488A7");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic request;
    private BluetoothGattCharacteristic data;
    private int battery = 80;
    private int hardVer = 1;
    private int softVer = 4;
    private int[] reading;
    private boolean timerStopNext;
    private boolean silent;
    private int firmwareLength;
    private int firmwareVersion;
    private int connections;

    private StandInSensor() {
    }

    /** Turns the phone's Bluetooth on and bonds a sensor of that name. */
    public static StandInSensor pair(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        StandInSensor sensor = new StandInSensor();
        shadowOf(device).setGattConnectionInterceptor(sensor::connect);
        return sensor;
    }

    public StandInSensor battery(int percent) {
        battery = percent;
        return this;
    }

    public StandInSensor versions(int hardware, int software) {
        hardVer = hardware;
        softVer = software;
        return this;
    }

    /** The next measurement: PM2.5 and PM10 in µg/m³, temperature and humidity in tenths. */
    public StandInSensor reading(int pm25, int pm10, int tempTenths, int humidityTenths) {
        reading = new int[] {tempTenths, humidityTenths, pm25, pm10};
        return this;
    }

    /** The next empty request is the timer stop of a firmware update, answered with 42. */
    public StandInSensor timerStopNext() {
        timerStopNext = true;
        return this;
    }

    /** Connects but never answers. */
    public StandInSensor silent() {
        silent = true;
        return this;
    }

    /** Refuses the app's writes from now on, as a sensor whose link is failing. */
    public void refuseWrites() {
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
    }

    /** Drops the link, as a sensor switched off or out of range. */
    public void disconnect() {
        BluetoothGatt g = gatt;
        main.post(() -> shadowOf(g).notifyDisconnection(ADDRESS));
    }

    public byte[] firmware() {
        return firmware.toByteArray();
    }

    public int connections() {
        return connections;
    }

    private void connect(BluetoothGatt newGatt) {
        gatt = newGatt;
        connections++;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        request = characteristic(REQUEST);
        data = characteristic(DATA);
        service.addCharacteristic(request);
        service.addCharacteristic(data);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(request);
        shadow.allowCharacteristicNotification(data);
        main.post(() -> shadow.notifyConnection(ADDRESS));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private void received(BluetoothGattCharacteristic c, byte[] v) {
        if (c == data) {
            firmware.write(v, 0, v.length);
            if (firmware.size() == firmwareLength) {
                softVer = firmwareVersion;
                send(data, new byte[] {0});
            }
        } else if (v.length == 0) {
            send(request, timerStopNext ? new byte[] {0x42} : new byte[] {0x21, (byte) hardVer, (byte) softVer});
            timerStopNext = false;
        } else if (Arrays.equals(v, new byte[] {1, 1})) {
            if (reading != null) {
                send(request, measurement());
            }
        } else {
            firmwareVersion = v[5];
            firmwareLength = (v[8] & 0xff) << 8 | (v[9] & 0xff);
            firmware.reset();
            send(request, new byte[] {0x33});
        }
    }

    private byte[] measurement() {
        Calendar now = Calendar.getInstance();
        byte[] m = {1, 2, (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND), 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            m[8 + 2 * i] = (byte) reading[i];
            m[9 + 2 * i] = (byte) (reading[i] >> 8);
        }
        return m;
    }

    private void send(BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGatt g = gatt;
        main.post(() -> {
            if (!silent && g == gatt && shadowOf(g).isConnected()) {
                c.setValue(value);
                app.onCharacteristicChanged(g, c, value);
            }
        });
    }

    /** The sensor's end of the link: passes each event on to the app and acts on its writes. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Link(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean subscribed = d.getCharacteristic() == request
                    && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            main.post(() -> to.onDescriptorWrite(g, d, status));
            if (subscribed) {
                send(request, new byte[] {0x40, 0, 0, (byte) battery});
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            received(c, c.getValue());
            main.post(() -> to.onCharacteristicWrite(g, c, status));
        }
    }
}
