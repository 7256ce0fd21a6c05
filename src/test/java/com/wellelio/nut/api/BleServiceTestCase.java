package com.wellelio.nut.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.wellelio.nut.api.ble.BleService;
import com.wellelio.nut.api.ble.GattAttributes;
import com.wellelio.nut.api.ble.util.TypeConvertUtils;
import com.wellelio.nut.api.callback.BeaconResultCallback;
import com.wellelio.nut.api.callback.ConnectStateChangedCallback;
import com.wellelio.nut.api.callback.EventCallback;
import com.wellelio.nut.api.callback.ScanResultCallback;
import com.wellelio.nut.api.model.BleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Binds BleDeviceManager to the real BleService as Android does, with a Nut tag played by
 * Robolectric's shadow GATT; every callback the app gets is written to {@link #mEvents}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BleServiceTestCase {
    static final String TAG_ADDRESS = "C0:11:22:33:44:55";

    final Application mApplication = RuntimeEnvironment.getApplication();
    /**
     * Callbacks are recorded in arrival order, and tests compare the whole list. Changing a format
     * in Events changes every assertion that uses it.
     */
    final List<String> mEvents = new ArrayList<>();
    final Events mCallbacks = new Events();
    final Consumer mConsumer = new Consumer();
    ServiceController<BleService> mServiceController;
    BleDeviceManager mManager;
    BluetoothAdapter mAdapter;
    Tag mTag;

    @Before
    public void bindToBleService() throws Exception {
        // Bluetooth is switched on and LE declared before the service is created.
        // connectThrowsWithoutBluetoothLe turns the feature off again to see the manager refuse.
        mAdapter = ((BluetoothManager) mApplication.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(mAdapter).setEnabled(true);
        shadowOf(mApplication.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        Intent intent = new Intent(mApplication, BleService.class);
        mServiceController = Robolectric.buildService(BleService.class, intent).create();
        // Robolectric binds to nothing by itself. This registers the binder from this service's
        // onBind, so the Consumer's bindService reaches this same instance.
        shadowOf(mApplication).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(mApplication, BleService.class), mServiceController.get().onBind(intent));

        // The licence check stays in getInstance: tests begin behind it.
        Constructor<BleDeviceManager> constructor = BleDeviceManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        mManager = constructor.newInstance();
        // The callbacks are registered before bind, so whatever binding reports is already
        // recorded.
        mManager.addScanResultCallback(mCallbacks);
        mManager.addConnectStateChangedCallback(mCallbacks);
        mManager.addEventCallback(mCallbacks);
        mManager.addBeaconResultCallback(mCallbacks);
        mManager.bind(mConsumer);
        // The bind is delivered on the main looper. Without idling, onServiceBound has not run and
        // mIsBound is still false.
        idle();

        // The Tag is built only here, because its constructor asks mAdapter, which is set above,
        // for the remote device.
        mTag = new Tag(TAG_ADDRESS);
    }

    @After
    public void destroyBleService() {
        // The tag leaves, so that no controller's timeout outlives the test, even once it has been let go.
        if (mTag.mGatt != null) {
            shadowOf(mTag.mGatt).getGattCallback().onConnectionStateChange(mTag.mGatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED);
        }
        // The service is destroyed only after the disconnection above has reached it.
        mServiceController.destroy();
    }

    /**
     * This runs only the tasks that are due now. Delayed retries and timeouts need idleFor.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This advances the looper clock, running every task due within that time.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Connects the tag through the manager and returns the device the app holds. */
    BleDevice connectTag(boolean isAuto) {
        // A fresh BleDevice is made on each call. The manager fills in its hardware and firmware
        // on connect.
        BleDevice device = mTag.device();
        mManager.connect(mApplication, device, isAuto);
        idle();
        // The events are cleared so a test sees only what follows the connection.
        mEvents.clear();
        return device;
    }


    /**
     * Binding goes through the Robolectric application, so the binder registered in
     * bindToBleService is the one delivered.
     */
    class Consumer implements BleDeviceConsumer {
        boolean mIsBound;

        @Override
        public void onServiceBound() {
            mIsBound = true;
        }

        @Override
        public Context getApplicationContext() {
            return mApplication;
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
            return mApplication.bindService(intent, connection, mode);
        }

        @Override
        public void unbindService(ServiceConnection connection) {
            mApplication.unbindService(connection);
        }
    }

    /** A Nut tag: Device Information, Battery and the 0xFF00 service, accepting every connection. */
    class Tag {
        final String mAddress;
        final BluetoothDevice mBluetoothDevice;
        final List<String> mWrites = new ArrayList<>();
        /**
         * The battery reads 87, so a read reports "battery 87".
         */
        final BluetoothGattCharacteristic mBattery = readable(GattAttributes.BATTERY, new byte[]{87});
        /**
         * Every setValue is logged as Arrays.toString, for example "[4]". notify also calls
         * setValue, and it removes that entry again.
         */
        final BluetoothGattCharacteristic mCommand = new BluetoothGattCharacteristic(GattAttributes.WRITE_COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                mWrites.add(Arrays.toString(value));
                return super.setValue(value);
            }
        };
        /** The services the tag offers once connected; a test may change them before it connects. */
        final List<BluetoothGattService> mServices = new ArrayList<>();
        /**
         * This stays null until the manager connects. destroyBleService checks it.
         */
        BluetoothGatt mGatt;

        Tag(String address) {
            mAddress = address;
            mBluetoothDevice = mAdapter.getRemoteDevice(address);
            // The command's notifications are switched on through its configuration descriptor. The battery
            // level has none here: Android refuses its write, which comes while the command's is pending, but
            // Robolectric's GATT is never busy.
            mCommand.addDescriptor(new BluetoothGattDescriptor(GattAttributes.DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            // The hardware is read as "HW1" and the firmware as "FW2", giving the event "connect
            // <address> HW1 FW2".
            mServices.add(service(GattAttributes.SERVICE_DEVICE_INFO,
                    readable(GattAttributes.HARDWARE_VERSION, "HW1".getBytes()),
                    readable(GattAttributes.FIRMWARE_VERSION, "FW2".getBytes())));
            mServices.add(service(GattAttributes.SERVICE_BATTERY, mBattery));
            mServices.add(service(GattAttributes.SERVICE_OAUTH, mCommand));
            // The interceptor runs when the manager connects. mServices is read at that moment, so
            // changes a test makes before connecting take effect. The services are added before
            // notifyConnection so that discovery finds them.
            shadowOf(mBluetoothDevice).setGattConnectionInterceptor(gatt -> {
                mGatt = gatt;
                for (BluetoothGattService service : mServices) {
                    shadowOf(gatt).addDiscoverableService(service);
                }
                shadowOf(gatt).notifyConnection(mAddress);
            });
        }

        BleDevice device() {
            // The device id is derived from the MAC address, as the manager does.
            return new BleDevice("nut", mAddress, -60, TypeConvertUtils.convertMacAddressToDeviceId(mAddress), 0);
        }

        /** A notification from the tag, as the stack delivers it. */
        void notify(BluetoothGattCharacteristic characteristic, byte... value) {
            characteristic.setValue(value);
            if (characteristic == mCommand) {
                // This drops the entry the setValue above just logged, so mWrites holds only what
                // the app wrote.
                mWrites.remove(mWrites.size() - 1);
            }
            shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, characteristic, value);
            // The callback's work is posted to the main looper, so a notification has been handled
            // once this returns.
            idle();
        }

        /** The tag's advertisement: flags, name, the link loss service and manufacturer data with product id 300. */
        ScanResult advertisement(String name, int rssi) {
            // 0x01, 0x2C read big-endian is 1 * 256 + 44 = 300, the product id.
            byte[] record = new byte[]{2, 1, 6, 4, 9, 0, 0, 0, 3, 3, 0x03, 0x18, 5, (byte) 0xFF, 0x59, 0, 0x01, 0x2C};
            // Exactly three name bytes go into offsets 5 to 7. A longer name is cut, and a shorter
            // one makes arraycopy throw.
            System.arraycopy(name.getBytes(), 0, record, 5, 3);
            return new ScanResult(mBluetoothDevice, ScanRecord.parseFromBytes(record), rssi, 0L);
        }

        BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                service.addCharacteristic(characteristic);
            }
            return service;
        }

        private BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.setValue(value);
            return characteristic;
        }
    }

    /**
     * Each callback becomes one line of mEvents.
     */
    class Events implements ScanResultCallback, ConnectStateChangedCallback, EventCallback, BeaconResultCallback {
        @Override
        public void onBleDeviceScanned(BleDevice device, boolean isFound, int connectionState) {
            mEvents.add("scanned " + device.name + " " + device.address + " " + device.rssi + " "
                    + device.productId + " found=" + isFound);
        }

        @Override
        public void onConnect(BleDevice device) {
            mEvents.add("connect " + device.address + " " + device.hardware + " " + device.firmware);
        }

        @Override
        public void onDisconnect(BleDevice device, int errorCode) {
            mEvents.add("disconnect " + device.address + " " + errorCode);
        }

        @Override
        public void onClickEvent(BleDevice device, int clickType) {
            mEvents.add("click " + clickType);
        }

        @Override
        public void onRssiChangedEvent(BleDevice device, int rssi) {
            mEvents.add("rssi " + rssi);
        }

        @Override
        public void onBatteryChangedEvent(BleDevice device, int battery) {
            mEvents.add("battery " + battery);
        }

        @Override
        public void onDeviceRingStateChangedEvent(BleDevice device, int ringState, int source) {
            mEvents.add("ring " + ringState + " " + source);
        }

        @Override
        public void onDeviceAlert(BleDevice device, boolean isAlert) {
            mEvents.add("alert " + isAlert);
        }

        @Override
        public void onSwitchDFUMode(BleDevice device, boolean isSuccess, int status) {
            mEvents.add("dfu " + isSuccess + " " + status);
        }

        @Override
        public void onBeaconUUID(BleDevice device, String uuid, boolean isSuccess) {
            mEvents.add("uuid " + uuid + " " + isSuccess);
        }

        @Override
        public void onBeaconMajorMinor(BleDevice device, int major, int minor, boolean isSuccess) {
            mEvents.add("majorminor " + major + " " + minor + " " + isSuccess);
        }
    }
}
