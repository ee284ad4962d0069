// Stand-in for the Bluetooth LE link to the real BMS hardware: a Robolectric shadow of
// BluetoothGatt that connects to a BmsDevice, offers its service, hands each written packet to
// it and brings its notifications back to the app's callback on the main looper, where a real
// stack would call back from a binder thread. advertise() makes the device visible to a scan.
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@Implements(BluetoothGatt.class)
public class ShadowBmsGatt extends ShadowBluetoothGatt {

    private static final String TAG = "ShadowBmsGatt";

    @RealObject
    private BluetoothGatt gatt;

    private BmsDevice bms;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic notifyChara;
    private volatile boolean linked;
    private boolean dropped;
    private boolean closed;
    private boolean subscribed;
    private boolean notifying;
    private long writeDoneAt;                       // System.nanoTime when the link has sent the last write

    /**
     * Puts bms in the results of the default adapter's scanner, with its name in the advertising
     * data, and lets a connectGatt to it connect. Call after the adapter is enabled.
     */
    public static BluetoothDevice advertise(BmsDevice bms, int rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(bms.getAddress());
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(bms.getName());
        shadowDevice.setGattConnectionInterceptor(gatt -> ((ShadowBmsGatt) Shadow.extract(gatt)).open(bms));

        byte[] name = bms.getName().getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01);                                    // flags
        adv.write(0x06);                                    // general discoverable, LE only
        adv.write(3);
        adv.write(0x03);                                    // complete list of 16-bit service UUIDs
        long uuid16 = BmsDevice.SERVICE_UUID.getMostSignificantBits() >>> 32;
        adv.write((int) uuid16);
        adv.write((int) (uuid16 >> 8));
        adv.write(name.length + 1);
        adv.write(0x09);                                    // complete local name
        adv.write(name, 0, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        return device;
    }

    /** The device this link reaches, or null before connectGatt. */
    public BmsDevice getBmsDevice() {
        return bms;
    }

    private void open(BmsDevice device) {
        bms = device;
        service = new BluetoothGattService(BmsDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BmsDevice.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyChara = new BluetoothGattCharacteristic(BmsDevice.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyChara.addDescriptor(new BluetoothGattDescriptor(BmsDevice.CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyChara);
        allowCharacteristicNotification(notifyChara);
        post(() -> {
            // A device that is out of reach never gets a callback here, while a real direct
            // connect ends with onConnectionStateChange and a failure status once the connection
            // attempt times out.
            if (dropped || !bms.isInReach()) {
                return;
            }
            linked = true;
            bms.linkUp();
            notifyConnection(bms.getAddress());
        });
    }

    @Implementation
    protected boolean discoverServices() {
        if (!linked) {
            return false;
        }
        addDiscoverableService(service);
        post(() -> {
            if (linked && !closed) {
                super.discoverServices();
            }
        });
        return true;
    }

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (characteristic == notifyChara) {
            subscribed = enable;
        }
        return super.setCharacteristicNotification(characteristic, enable);
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (!linked) {
            return false;
        }
        boolean ok = super.writeDescriptor(descriptor);
        if (ok && descriptor.getCharacteristic() == notifyChara && BmsDevice.CCC_UUID.equals(descriptor.getUuid())) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        return ok;
    }

    /**
     * Hands the packet to the device, posts its confirmation and one delivery per notification it
     * queued. As a real stack does, it refuses a write while the one before is still going out,
     * which takes one connection interval of 7.5 ms.
     */
    @Implementation
    protected synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        long now = System.nanoTime();
        // A real BluetoothGatt stays busy until the callback for the pending operation, a
        // descriptor write included, has come back; here only the 7.5 ms since the last
        // characteristic write counts, so a second write can go through before
        // onCharacteristicWrite for the first has run.
        if (!linked || now - writeDoneAt < 0) {
            return false;
        }
        writeDoneAt = now + 7_500_000L;
        int count = bms.receive(characteristic.getValue().clone());
        post(() -> getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        for (int i = 0; i < count; i++) {
            post(this::deliver);
        }
        return true;
    }

    /** The link goes down; the app hears of it unless it closes first, as with a real stack. */
    @Implementation
    protected void disconnect() {
        dropped = true;
        if (!linked) {
            return;
        }
        linked = false;
        post(() -> {
            if (!closed) {
                notifyDisconnection(bms.getAddress());
            }
        });
    }

    /** The device goes out of reach: the link drops without the app asking. */
    public void dropLink() {
        linked = false;
        post(() -> {
            if (!closed) {
                notifyDisconnection(bms.getAddress());
            }
        });
    }

    /** The link drops with the given status, such as 8 when the connection timed out. */
    public void dropLink(int status) {
        linked = false;
        post(() -> {
            if (!closed) {
                getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    @Implementation
    protected void close() {
        dropped = true;
        linked = false;
        closed = true;
        super.close();
    }

    private void deliver() {
        byte[] value = bms.nextNotification();
        if (value == null || !linked || closed || !subscribed || !notifying) {
            return;
        }
        notifyChara.setValue(value);
        getGattCallback().onCharacteristicChanged(gatt, notifyChara, value);
    }

    // A real stack calls back on a binder thread, where an exception the app's callback throws is
    // logged and the link goes on; these runnables do the same on the main looper.
    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "app callback threw", e);
            }
        });
    }
}
