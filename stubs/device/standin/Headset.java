// Stand-in for the BrainLink_Pro headset, a device that can't be had here. Under Robolectric's
// shadows it is either a classic headset (found by discovery, accepts the RFCOMM link, see
// HeadsetShadows) or a BLE one (advertises its name, accepts the GATT connection, offers the command
// service of UUIDUtils, notifies packets once notifications are on). It sends packets in the format of
// protocol.md built from the values it is given, and keeps every byte the app writes to it.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.ble.utils.UUIDUtils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class Headset {
    public static final String NAME = "BrainLink_Pro";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile ShadowBluetoothSocket socket;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean notifying;

    // The adapter must be on.
    public Headset(String mac, boolean ble) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(NAME);
        if (ble) {
            shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
            shadow.setGattConnectionInterceptor(this::acceptGatt);
            ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
            scanner.addScanResult(new ScanResult(device, null, -60, 0));
        } else {
            shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
            HeadsetShadows.IN_RANGE.put(mac, this);
        }
    }

    void accept(ShadowBluetoothSocket socket) {
        this.socket = socket;
    }

    private void acceptGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UUIDUtils.CMD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(UUIDUtils.CMD_READ_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUIDUtils.CMD_WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        // The headset sees what the app does on the link, then the app gets its callbacks.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) notifying = false;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                received.writeBytes(characteristic.getValue());
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    public boolean isLinked() {
        return socket != null || notifying;
    }

    // [0xAA] [0xAA] [PLENGTH] [PAYLOAD] [CHKSUM]
    public static byte[] packet(int... payload) {
        byte[] bytes = new byte[payload.length + 4];
        bytes[0] = bytes[1] = (byte) 0xAA;
        bytes[2] = (byte) payload.length;
        int sum = 0;
        for (int i = 0; i < payload.length; i++) {
            bytes[i + 3] = (byte) payload[i];
            sum += payload[i] & 0xFF;
        }
        bytes[bytes.length - 1] = (byte) ~sum;
        return bytes;
    }

    // One reading: signal, heart rate, eSense, the level-1 values, then the band powers that end it.
    public void sendWave(BrainWave w) throws IOException {
        int temperature = Math.round(w.temperature * 10);
        int[] head = {0x02, w.signal, 0x03, w.heartRate, 0x04, w.att, 0x05, w.med,
                0x55, 0x01, w.batteryCapacity, 0x55, 0x02, w.hardwareversion, 0x55, 0x03, w.ap, 0x55, 0x04, w.grind,
                0x55, 0x85, 2, temperature >> 8, temperature, 0x83, 24};
        int[] powers = {w.delta, w.theta, w.lowAlpha, w.highAlpha, w.lowBeta, w.highBeta, w.lowGamma, w.middleGamma};
        int[] payload = Arrays.copyOf(head, head.length + 24);
        for (int i = 0; i < 8; i++) {
            payload[head.length + 3 * i] = powers[i] >> 16;
            payload[head.length + 3 * i + 1] = powers[i] >> 8;
            payload[head.length + 3 * i + 2] = powers[i];
        }
        send(packet(payload));
    }

    public void sendRaw(int... samples) throws IOException {
        send(packet(rows(0x80, samples)));
    }

    public void sendRR(int... intervals) throws IOException {
        send(packet(rows(0x86, intervals)));
    }

    public void sendGravity(int x, int y, int z) throws IOException {
        send(packet(0x55, 0x87, 6, x >> 8, x, y >> 8, y, z >> 8, z));
    }

    private static int[] rows(int code, int... values) {
        int[] payload = new int[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            payload[4 * i] = code;
            payload[4 * i + 1] = 2;
            payload[4 * i + 2] = values[i] >> 8;
            payload[4 * i + 3] = values[i];
        }
        return payload;
    }

    // Classic: the bytes go down the RFCOMM link. BLE: notifications of up to 20 bytes.
    public void send(byte[] bytes) throws IOException {
        if (socket != null) {
            socket.getInputStreamFeeder().write(bytes);
            socket.getInputStreamFeeder().flush();
        }
        // Notifications carry at most 20 bytes, the value size that the default 23-byte ATT MTU
        // allows. No MTU exchange is modelled, so a larger MTU the app requests leaves the chunk
        // size unchanged here.
        for (int i = 0; notifying && i < bytes.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
            notifyCharacteristic.setValue(chunk);
            app.onCharacteristicChanged(gatt, notifyCharacteristic, chunk);
        }
    }

    // Everything the app has written so far.
    public String received() throws IOException {
        if (socket != null) {
            InputStream sink = socket.getOutputStreamSink();
            while (sink.available() > 0) received.write(sink.read());
        }
        return received.toString(StandardCharsets.UTF_8);
    }

    // The headset goes out of range: the link drops.
    public void drop() throws IOException {
        if (socket != null) {
            // Closing the feeder shows the drop as end of stream: reads from the app's socket
            // return -1 once the buffered bytes run out. On a device, a dropped RFCOMM link makes
            // the socket's read throw an IOException instead.
            socket.getInputStreamFeeder().close();
            socket = null;
        }
        if (gatt != null) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(device.getAddress());
        }
        HeadsetShadows.IN_RANGE.remove(device.getAddress());
    }
}
