// Part of the headset stand-in (see README): Robolectric shadows that make a Headset in range reachable
// over the classic link. Classic discovery broadcasts ACTION_FOUND for each one, and an RFCOMM
// connect to its address is accepted by it; any other address refuses the connection.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HeadsetShadows {
    // Classic headsets in range, by address. Tests clear it when they end.
    public static final Map<String, Headset> IN_RANGE = new ConcurrentHashMap<>();

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startDiscovery() {
            super.startDiscovery();
            for (Headset headset : IN_RANGE.values()) {
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, headset.device)
                        .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
            }
            return true;
        }
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        @RealObject
        BluetoothSocket socket;

        @Implementation
        @Override
        protected void connect() throws IOException {
            Headset headset = IN_RANGE.get(socket.getRemoteDevice().getAddress());
            if (headset == null) throw new IOException("no device answers at " + socket.getRemoteDevice().getAddress());
            super.connect();
            headset.accept(this);
        }
    }
}
