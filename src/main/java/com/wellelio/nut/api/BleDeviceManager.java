/*
 * Acts as the app-side client of BleService over Messenger IPC. Consumers call bind(), which opens
 * one ServiceConnection per consumer; when the service connects, its binder is wrapped in
 * mServiceMessenger, message 1 is sent, and each waiting consumer gets onServiceBound. Commands
 * travel as integer what codes with Bundles keyed by "device_id", and each one carries
 * mClientMessenger as replyTo. Replies reach IncomingHandler, are matched by id to BleDevice
 * objects in mCachedDevice, and are passed to the registered callback sets. When the last consumer
 * unbinds, message 2 is sent and the messenger and device cache are cleared.
 */
package com.wellelio.nut.api;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.wellelio.nut.api.ble.BleService;
import com.wellelio.nut.api.ble.NutDeviceController;
import com.wellelio.nut.api.ble.exception.BleNotAvailableException;
import com.wellelio.nut.api.ble.oauth.NewOauthHandler;
import com.wellelio.nut.api.ble.util.TypeConvertUtils;
import com.wellelio.nut.api.callback.BeaconResultCallback;
import com.wellelio.nut.api.callback.ConnectStateChangedCallback;
import com.wellelio.nut.api.callback.EventCallback;
import com.wellelio.nut.api.callback.ScanResultCallback;
import com.wellelio.nut.api.model.BleDevice;
import com.wellelio.nut.api.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Singleton whose constructor is private; only getInstance creates it, and only after the
 * package's open id check passes.
 */
public class BleDeviceManager {
    /**
     * Stays null until a getInstance call passes verifyOpenId, so each call repeats the check
     * until one succeeds.
     */
    private static BleDeviceManager client = null;

    // Lock object used in the getInstance() method.
    private static final Object OBJECT = new Object();

    /**
     * Maps each bound consumer to its own ServiceConnection and to a flag recording whether
     * onServiceBound was delivered; putIfAbsent in bind keeps one entry per consumer.
     */
    private final ConcurrentMap<BleDeviceConsumer, ConsumerInfo> mConsumers =
            new ConcurrentHashMap<BleDeviceConsumer, ConsumerInfo>();

    /**
     * Keyed by device id string and filled by scan replies and connect(); handleMessage resolves
     * every reply's id here, so replies for an id that was never scanned or connected pass null to
     * callbacks. Cleared when the last consumer unbinds.
     */
    private final Map<String, BleDevice> mCachedDevice = new HashMap<String, BleDevice>(7);

    /**
     * Set in onServiceConnected and nulled on service disconnect or last unbind; while it is null,
     * sendMsgToService drops every command.
     */
    private Messenger mServiceMessenger;
    /**
     * Sent to the service as replyTo on every outgoing message, so the service's replies come back
     * to IncomingHandler.
     */
    private Messenger mClientMessenger;

    /**
     * Copy-on-write sets let handleMessage iterate safely while callbacks are added or removed
     * during dispatch.
     */
    private final Set<ScanResultCallback> mScanResultCallbacks = new CopyOnWriteArraySet<>();
    private final Set<ConnectStateChangedCallback> mConnectStateChangedCallbacks = new CopyOnWriteArraySet<>();
    private final Set<EventCallback> mEventCallbacks = new CopyOnWriteArraySet<>();
    private final Set<BeaconResultCallback> mBeaconResultCallbacks = new CopyOnWriteArraySet<>();

    /**
     * Keeps only a weak reference to the manager, so a queued reply does not keep the manager
     * reachable; once it is collected, replies are dropped. The no-argument Handler constructor
     * binds to the Looper of the thread that builds the manager.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<BleDeviceManager> mReference;

        private IncomingHandler(BleDeviceManager manager) {
            mReference = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            BleDeviceManager manager = mReference.get();
            if (manager != null) {
                manager.handleMessage(msg);
            }
        }
    }

    /**
     * Messages with no Bundle or an empty "device_id" are ignored. Otherwise the cached device is
     * looked up first, and the what code picks which Bundle fields to read and which callback set
     * receives them.
     */
    private void handleMessage(Message msg) {
        Bundle data = msg.getData();
        if (data == null) {
            return;
        }

        String id = data.getString("device_id");
        if (TextUtils.isEmpty(id)) {
            return;
        }

        BleDevice device = mCachedDevice.get(id);
        switch (msg.what) {
            // Device found during scan
            case 20:
                // A known device only has its rssi refreshed. An unknown one is built from the
                // Bundle, with its MAC derived from the id parsed as a long, so the id must be a
                // decimal number. It is then cached so later replies for the id resolve to it.
                if (device != null) {
                    device.rssi = data.getInt("rssi");
                } else {
                    device = new BleDevice(
                            data.getString("name"),
                            TypeConvertUtils.convertDeviceIdToMacAddress(Long.valueOf(id)),
                            data.getInt("rssi"),
                            data.getString("device_id"),
                            data.getInt("product_id"));
                    mCachedDevice.put(id, device);
                }

                for (ScanResultCallback callback : mScanResultCallbacks) {
                    callback.onBleDeviceScanned(
                            device,
                            data.getBoolean("hasController"),
                            data.getInt("connectionState"));
                }
                break;

            // Connection state changed
            case 22:

                int state = data.getInt("connect_state");
                int error = data.getInt("pair_state_error");
                device = mCachedDevice.get(id);
                // A state equal to STATE_CONNECTED goes to onConnect; any other state goes to
                // onDisconnect along with the pair error code from the same Bundle.
                for (ConnectStateChangedCallback callback : mConnectStateChangedCallbacks) {
                    if (state == NutDeviceController.STATE_CONNECTED) {
                        Log.v("BleDeviceManager", "onConnect callback sent from Nut SDK");
                        callback.onConnect(device);
                    } else {
                        Log.v("BleDeviceManager", "onDisconnect callback sent from Nut SDK");

                        callback.onDisconnect(device, error);
                    }
                }
                break;

            // Device alert result
            case 33:
                boolean result = data.getBoolean("bluetooth_service_extra_result");

                for (EventCallback callback : mEventCallbacks) {
                    callback.onDeviceAlert(device, result);
                }
                break;

            // Beacon UUID result
            case 34:
                // Same code 34 that setBeaconUUID sends; the reply carries the UUID back together
                // with the result flag.
                result = data.getBoolean("bluetooth_service_extra_result");
                String beaconUUID = data.getString("beacon_uuid");
                for (BeaconResultCallback callback : mBeaconResultCallbacks) {
                    callback.onBeaconUUID(device, beaconUUID, result);
                }
                break;

            // Beacon major/minor result
            case 35:
                // Same code 35 that setBeaconMajorMinor sends; major and minor are read back from
                // the reply Bundle.
                result = data.getBoolean("bluetooth_service_extra_result");
                int beaconMajor = data.getInt("beacon_major");
                int beaconMinor = data.getInt("beacon_minor");
                for (BeaconResultCallback callback : mBeaconResultCallbacks) {
                    callback.onBeaconMajorMinor(device, beaconMajor, beaconMinor, result);
                }
                break;

            // DFU mode switch result
            case 36:
                // Same code 36 that switchToDFUMode sends; error_code accompanies the boolean
                // result.
                result = data.getBoolean("bluetooth_service_extra_result");
                int errorCode = data.getInt("error_code");
                for (EventCallback callback : mEventCallbacks) {
                    callback.onSwitchDFUMode(device, result, errorCode);
                }
                break;

            // Battery changed
            case 50:
                int battery = data.getInt("battery");

                for (EventCallback callback : mEventCallbacks) {
                    callback.onBatteryChangedEvent(device, battery);
                }
                break;

            // Hardware version
            case 51:
                // Hardware and firmware versions arrive under the same "device_extra_value" key.
                // They are stored on the cached device rather than reported through a callback,
                // and the put reinserts the same object under its id.
                String hardware = data.getString("device_extra_value");
                device = mCachedDevice.get(id);
                device.hardware = hardware;
                mCachedDevice.put(device.id, device);
                break;

            // Firmware version
            case 52:
                String firmware = data.getString("device_extra_value");
                device = mCachedDevice.get(id);
                device.firmware = firmware;
                mCachedDevice.put(device.id, device);
                break;

            // RSSI changed
            case 53:
                // Unlike case 20, this does not update the cached device's rssi field; the value
                // only goes to onRssiChangedEvent.
                int rssi = data.getInt("rssi");
                for (EventCallback callback : mEventCallbacks) {
                    callback.onRssiChangedEvent(device, rssi);
                }
                break;

            // Raw signal response from the device
            case 55:
                byte[] response = data.getByteArray("response");
                // A reply without a response array is dropped before any callback runs.
                if (response == null) {
                    return;
                }

                // The first byte selects the command, and only ring and quit-ring produce
                // callbacks. A second byte of 0 is reported as success, and any other value as
                // ERROR_WRITE_COMMAND_FAILED.
                switch (response[0]) {
                    case NewOauthHandler.COMMAND_QUIT_RING:
                    case NewOauthHandler.COMMAND_RING:
                        // Example: {COMMAND_RING, 0} yields STATE_RING with error 0, while
                        // {COMMAND_QUIT_RING, 3} yields STATE_QUIT with
                        // ERROR_WRITE_COMMAND_FAILED.
                        final int active = response[0] == NewOauthHandler.COMMAND_QUIT_RING ? BleDevice.STATE_QUIT : BleDevice.STATE_RING;
                        for (EventCallback callback : mEventCallbacks) {
                            callback.onDeviceRingStateChangedEvent(device, active,
                                    response[1] == 0 ? 0 : BleService.ERROR_WRITE_COMMAND_FAILED);
                        }
                        break;
                }
                break;

            // Button click
            case 70:
                final byte clickType = data.getByte("action");
                // Stays -1 for any action byte other than the three click commands, and callbacks
                // still receive that -1.
                int clickKind = -1;
                switch (clickType) {
                    case NewOauthHandler.COMMAND_CLICK_DEVICE_SINGLE:
                        clickKind = BleDevice.ACTION_SINGLE_CLICK;
                        break;

                    case NewOauthHandler.COMMAND_CLICK_DEVICE_DOUBLE:
                        clickKind = BleDevice.ACTION_DOUBLECLICK;
                        break;

                    case NewOauthHandler.COMMAND_CLICK_DEVICE_LONG:
                        clickKind = BleDevice.ACTION_LONGCLICK;
                        break;
                }

                for (EventCallback callback : mEventCallbacks) {
                    callback.onClickEvent(device, clickKind);
                }
                break;

            default:
                break;
        }
    }

    /**
     * isConnected starts false, so onServiceConnected delivers onServiceBound to this consumer
     * once.
     */
    private class ConsumerInfo {
        public boolean isConnected = false;
        public BleServiceConnection bleServiceConnection;

        public ConsumerInfo() {
            isConnected = false;
            bleServiceConnection = new BleServiceConnection();
        }
    }

    // SDK Management
    // Prevent direct instantiation.
    private BleDeviceManager() {
        // The reply messenger is created once per manager and is reused for every command and
        // every service connection.
        mClientMessenger = new Messenger(new IncomingHandler(this));
    }

    /**
     * Every consumer has its own instance, but all of them write the shared mServiceMessenger;
     * whichever connects first notifies every consumer still waiting.
     */
    private class BleServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mServiceMessenger = new Messenger(service);
            // Message 1 is sent on each connection, before any consumer learns the service is
            // bound.
            sendMsgToService(1);

            // Notify every consumer that has not yet been told the service is bound.
            synchronized (mConsumers) {
                Iterator<Map.Entry<BleDeviceConsumer, ConsumerInfo>> iter = mConsumers.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<BleDeviceConsumer, ConsumerInfo> entry = iter.next();
                    if (!entry.getValue().isConnected) {
                        entry.getKey().onServiceBound();
                        entry.getValue().isConnected = true;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the messenger is cleared. The isConnected flags stay true, so a reconnect does
            // not repeat onServiceBound for existing consumers.
            mServiceMessenger = null;
        }
    }

    /**
     * Resolves an explicit Intent for BleService; an empty match list means the manifest does not
     * declare it, and the unchecked exception propagates out of getInstance.
     */
    private void verifyServiceDeclaration(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(context, BleService.class);

        List<ResolveInfo> resolveInfo =
                packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.size() == 0) {
            throw new ServiceNotDeclaredException();
        }
    }

    /**
     * Returns null while the open id check fails or cannot run. The manifest check runs only when
     * the instance is created, so setsManifestCheckingDisabled must be called before the first
     * successful call to have any effect.
     */
    public static synchronized BleDeviceManager getInstance(Context context) {
        if (client == null) {
            synchronized (OBJECT) {
                try {
                    if (verifyOpenId(context)) {
                        synchronized (OBJECT) {
                            client = new BleDeviceManager();
                            if (!sManifestCheckingDisabled) {
                                client.verifyServiceDeclaration(context);
                            }
                        }
                    }
                } catch (UnVerifiedOpenIdException e) {
                    e.printStackTrace();
                }
            }
        }

        return client;
    }

    /**
     * Hashes the UTF-8 package name with MD5, hex-encodes the digest and compares it
     * case-insensitively with the openId meta-data value. A mismatch throws
     * UnVerifiedOpenIdException, and a missing algorithm or charset returns false.
     */
    private static boolean verifyOpenId(Context context) throws UnVerifiedOpenIdException {
        try {
            String openId = AppUtils.getStringMetaData(context, "com.wellelio.nut.api.openId");

            byte[] values = MessageDigest.getInstance("MD5")
                    .digest(AppUtils.getPackageName(context).getBytes("UTF-8"));

            String id = TypeConvertUtils.byteArrayToHexString(values);

            if (!id.equalsIgnoreCase(openId)) {
                throw new UnVerifiedOpenIdException();
            }

            return true;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Does nothing below API 18. putIfAbsent stops a consumer already in the map from binding
     * twice, and BIND_AUTO_CREATE creates the service if needed; onServiceBound arrives later from
     * onServiceConnected.
     */
    public void bind(BleDeviceConsumer consumer) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        synchronized (mConsumers) {
            ConsumerInfo newConsumerInfo = new ConsumerInfo();
            ConsumerInfo alreadyBoundConsumerInfo =
                    mConsumers.putIfAbsent(consumer, newConsumerInfo);
            if (alreadyBoundConsumerInfo == null) {
                Intent intent = new Intent(consumer.getApplicationContext(), BleService.class);
                consumer.bindService(intent,
                        newConsumerInfo.bleServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Consumers that are not registered are ignored. For the last consumer, message 2 is sent
     * while the messenger is still set, and only afterwards are the messenger and device cache
     * dropped, so a later bind starts fresh.
     */
    public void unbind(BleDeviceConsumer consumer) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        synchronized (mConsumers) {
            if (mConsumers.containsKey(consumer)) {
                consumer.unbindService(mConsumers.get(consumer).bleServiceConnection);
                mConsumers.remove(consumer);

                if (mConsumers.size() == 0) {
                    sendMsgToService(2);
                    mServiceMessenger = null;
                    mCachedDevice.clear();
                }
            }
        }
    }

    /**
     * Requires this consumer to be registered and a service messenger to exist; the messenger is
     * shared, so another consumer's connection also satisfies the check.
     */
    public boolean isBound (BleDeviceConsumer consumer) {
        synchronized (mConsumers) {
            return consumer != null && mConsumers.get(consumer) != null && mServiceMessenger != null;
        }
    }

    /**
     * True only when at least one consumer is registered and the shared service messenger is
     * currently set.
     */
    public boolean isAnyConsumerBound() {
        synchronized (mConsumers) {
            return mConsumers.size() > 0 && mServiceMessenger != null;
        }
    }

    /**
     * Throws when BLE is unsupported (API below 18 or no FEATURE_BLUETOOTH_LE) but returns false
     * when the adapter is only switched off; connect and disconnect let the exception propagate.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean checkBluetoothAvailability(Context context) throws BleNotAvailableException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }

        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }

        return true;
    }

    /**
     * Null is ignored, and adding a callback that is already registered has no effect; the other
     * add methods follow the same rule.
     */
    public void addScanResultCallback(ScanResultCallback callback) {
        if (callback != null && !mScanResultCallbacks.contains(callback)) {
            mScanResultCallbacks.add(callback);
        }
    }

    /**
     * Null is ignored and removing an unregistered callback does nothing; the other remove methods
     * behave the same way.
     */
    public void removeScanResultCallback(ScanResultCallback callback) {
        if (callback != null) {
            mScanResultCallbacks.remove(callback);
        }
    }

    public void addConnectStateChangedCallback(ConnectStateChangedCallback callback) {
        if (callback != null && !mConnectStateChangedCallbacks.contains(callback)) {
            mConnectStateChangedCallbacks.add(callback);
        }
    }

    public void removeConnectStateChangedCallback(ConnectStateChangedCallback callback) {
        if (callback != null) {
            mConnectStateChangedCallbacks.remove(callback);
        }
    }

    public void addEventCallback(EventCallback callback) {
        if (callback != null && !mEventCallbacks.contains(callback)) {
            mEventCallbacks.add(callback);
        }
    }

    public void removeEventCallback(EventCallback callback) {
        if (callback != null) {
            mEventCallbacks.remove(callback);
        }
    }

    public void addBeaconResultCallback(BeaconResultCallback callback) {
        if (callback != null && !mBeaconResultCallbacks.contains(callback)) {
            mBeaconResultCallbacks.add(callback);
        }
    }

    public void removeBeaconResultCallback(BeaconResultCallback callback) {
        if (callback != null) {
            mBeaconResultCallbacks.remove(callback);
        }
    }

    /**
     * Code 10 with single_scan_enable set to true starts a scan; stopScan sends the same code with
     * no Bundle.
     */
    public void startScan() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("single_scan_enable", true);
        sendMsgToService(10, bundle);
    }

    public void startScheduleScan() {
        sendMsgToService(11);
    }

    public void stopScan() {
        sendMsgToService(10);
    }

    /**
     * Returns silently when Bluetooth is off. The device is cached before the request is sent, and
     * an existing entry for its id is kept, so later replies for this id find a device.
     */
    public void connect(Context context, BleDevice device, boolean isAuto) {
        if (!checkBluetoothAvailability(context)) {
            return;
        }

        if (!mCachedDevice.containsKey(device.id)) {
            mCachedDevice.put(device.id, device);
        }

        Bundle bundle = new Bundle();
        bundle.putString("device_id", device.id);
        bundle.putBoolean("is_auto", isAuto);
        sendMsgToService(21, bundle);
    }

    /**
     * Returns silently when Bluetooth is off; otherwise sends code 23 with only the device id.
     */
    public void disconnect(Context context, BleDevice device) {
        if (!checkBluetoothAvailability(context)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("device_id", device.id);
        sendMsgToService(23, bundle);
    }

    /**
     * Fire-and-forget like every command here: nothing is returned, and without a bound service
     * the request is only logged as a stack trace.
     */
    public void readBattery(BleDevice device) {
        Bundle bundle = new Bundle();
        bundle.putString("device_id", device.id);
        sendMsgToService(30, bundle);
    }

    public void readRssi(BleDevice device) {
        Bundle bundle = new Bundle();
        bundle.putString("device_id", device.id);
        sendMsgToService(31, bundle);
    }

    public void shutdown(BleDevice device) {
        Bundle bundle = new Bundle();
        bundle.putString("device_id", device.id);
        sendMsgToService(37, bundle);
    }

    public void forceShutdown(BleDevice device) {
        Bundle bundle = new Bundle();
        bundle.putString("device_id", device.id);
        sendMsgToService(38, bundle);
    }

    /**
     * Any state other than STATE_RING is sent as call=false.
     */
    public void changeRingState(BleDevice device, int newState) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("call", newState == BleDevice.STATE_RING);
        bundle.putString("device_id", device.id);
        sendMsgToService(32, bundle);
    }

    /**
     * Sent as code 54 with the enabled flag under "open_disconnect_alert".
     */
    public void setDeviceAlert(BleDevice device, boolean enabled) {
        Log.v("BleDeviceManager", "setDeviceAlert for tag => " + device.address + " => " + enabled);
        Bundle bundle = new Bundle();
        bundle.putString("device_id", device.id);
        bundle.putBoolean("open_disconnect_alert", enabled);
        sendMsgToService(54, bundle);
    }

    public void setBeaconUUID(BleDevice device, String beaconUUID) {
        Bundle bundle = new Bundle();
        bundle.putString("device_id", device.id);
        bundle.putString("beacon_uuid", beaconUUID);
        sendMsgToService(34, bundle);
    }

    public void setBeaconMajorMinor(BleDevice device, int major, int minor) {
        Bundle bundle = new Bundle();
        bundle.putString("device_id", device.id);
        bundle.putInt("beacon_major", major);
        bundle.putInt("beacon_minor", minor);
        sendMsgToService(35, bundle);
    }

    public void switchToDFUMode(BleDevice device) {
        Bundle bundle = new Bundle();
        bundle.putString("device_id", device.id);
        sendMsgToService(36, bundle);
    }

    private void sendMsgToService(int what) {
        sendMsgToService(what, null);
    }

    /**
     * Message.obtain takes a message from the pool, and replyTo is set on every message. With no
     * bound service, ServiceNotBoundException is thrown and caught here, as is RemoteException
     * from the send, so callers get no signal beyond the printed stack trace.
     */
    private void sendMsgToService(int what, Bundle bundle) {
        try {
            Message msg = Message.obtain(null, what);
            if (msg != null) {
                if (bundle != null) {
                    msg.setData(bundle);
                }
                msg.replyTo = mClientMessenger;
                if (mServiceMessenger == null) {
                    throw new ServiceNotBoundException();
                }
                mServiceMessenger.send(msg);
            }
        } catch (RemoteException | ServiceNotBoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checked, but thrown and caught only inside sendMsgToService.
     */
    public static class ServiceNotBoundException extends Exception {
        public ServiceNotBoundException() {
            super("The BleService is not bound, you need to call bind() method to bind the BleService");
        }
    }

    /**
     * Unchecked, so it leaves getInstance without a throws clause.
     */
    public static class ServiceNotDeclaredException extends RuntimeException {
        public ServiceNotDeclaredException() {
            super("The BleService is not properly declared in AndroidManifest.xml.  If using " +
                    "Eclipse, please verify that your project.properties has manifestmerger.enabled=true");
        }
    }

    /**
     * Caught inside getInstance, which then returns null.
     */
    public static class UnVerifiedOpenIdException extends Exception {
        public UnVerifiedOpenIdException() {
            super("The app open id is not verified");
        }
    }

    /**
     * Read only at the moment getInstance creates the instance.
     */
    private static boolean sManifestCheckingDisabled = false;
    public static void setsManifestCheckingDisabled(boolean disabled) {
        sManifestCheckingDisabled = disabled;
    }
}
