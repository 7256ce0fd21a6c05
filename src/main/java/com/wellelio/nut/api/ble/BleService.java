/*
 * Runs a bound Android service that scans for BLE tags, connects to them through
 * NutDeviceController objects and relays results to one client over a Messenger. Client requests
 * arrive as Message codes on IncomingHandler, which passes them to handleMessage. Scan results,
 * executor timers and delayed-disconnect runnables are also posted back as messages, so they are
 * handled on the handler's thread. A scheduled cycle scans for 12 seconds, then waits 4 seconds or
 * 5 minutes depending on whether an auto-connect device is disconnected; a manual single scan
 * replaces it for up to two minutes. Controllers enter the device cache only after a successful
 * oauth result, and that cache decides which devices count as bound.
 */
package com.wellelio.nut.api.ble;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.wellelio.nut.api.RestartBleServiceBroadcast;
import com.wellelio.nut.api.ble.callback.DeviceNotifyDataListener;
import com.wellelio.nut.api.ble.oauth.OauthHandler;
import com.wellelio.nut.api.ble.util.ScanRecord;
import com.wellelio.nut.api.ble.util.TypeConvertUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the listener for controller state changes, oauth results, device notifications and
 * config reads, so every controller reports back into the same cache and client messenger.
 */
public class BleService extends Service
        implements NutDeviceController.DeviceStateChangeListener,
        OauthHandler.OauthDeviceResultListener,
        DeviceNotifyDataListener, NutDeviceController.ReadDeviceConfigsListener {
    private static final String TAG = BleService.class.getSimpleName();

    /**
     * ----------- connection state ---------
     */
    public static final int STATE_IDLE = 0;
    /**
     * mState uses these as a connection lock: LOCKED is set when a connect starts, UNLOCKED after
     * an oauth result, and IDLE after a disconnect or on destroy.
     */
    public static final int STATE_BLUETOOTH_LOCKED = 1;
    public static final int STATE_BLUETOOTH_UNLOCKED = 2;

    /**
     * ----------- NutService error code ---------
     */
    public static final int ERROR_BLUETOOTH_OFF = 1000; //< Bluetooth is turned off.
    public static final int ERROR_SERVICE_NOT_FOUND = 1001; //< Service not found by the mobile device.
    public static final int ERROR_CHARACTERISTIC_NOT_FOUND = 1002; //< Characteristic not found by the mobile device.
    public static final int ERROR_CONNECT_TIMEOUT = 1003; //< Connect timeout.
    public static final int ERROR_GATT_DISCONNECT = 1004; //< Unexpected disconnect.
    public static final int ERROR_READ_RSSI_ERROR = 1005; //< Failed to read RSSI from the Nut remote device.
    public static final int ERROR_WRITE_COMMAND_FAILED = 1006; //< Failed to write command characteristics
    public static final int ERROR_DEVICE_ALREADY_DISCONNECT = 1007; //< the device is already disconnected
    public static final int ERROR_SHUTDOWN_FAILURE = 1008; //< the device shutdown failure

    /**
     * 120000 ms; the length of a manual single scan started by message 10.
     */
    public static final int DEFAULT_SINGLE_SCAN_PERIOD = (int) (2 * DateUtils.MINUTE_IN_MILLIS);
    public static final int TWO_MINUTES = (int) (2 * DateUtils.MINUTE_IN_MILLIS);

    /**
     * ----------- Delay Scan Constants ---------
     */
    private static final int SCAN_PERIOD = 12 * (int) DateUtils.SECOND_IN_MILLIS;
    /**
     * 4000 ms wait between scheduled scans while some cached auto-connect controller is not
     * connected.
     */
    private static final int SCAN_INTERVAL_ACTIVATION = 4 * (int) DateUtils.SECOND_IN_MILLIS;
    /**
     * 300000 ms wait between scheduled scans when no such controller exists.
     */
    private static final int SCAN_INTERVAL_IDLE = 5 * (int) DateUtils.MINUTE_IN_MILLIS;

    /**
     * ----------- Scan Handler variables ---------
     */
    private Map<String, NutDeviceController> mCachedNutDeviceControllers = new HashMap<>(7);
    /**
     * Pending delayed disconnect notifications keyed by device id; an entry stops a second one
     * being scheduled for the same device, and it is removed when its message 24 is handled or on
     * destroy.
     */
    private Map<String, ScheduledFuture> mSendDisconnectMsgRunnableMap = new HashMap<>(7);

    /**
     * Filled lazily by getBluetoothAdapter; stays null if the system has no BluetoothManager.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created in onCreate; it backs mMessenger and both scan runnables.
     */
    private IncomingHandler mHandler;

    /**
     * Binder handed out by onBind so clients can send request codes into mHandler.
     */
    private Messenger mMessenger;
    private Messenger mClientMessenger; // messenger of the registered client, replies go there.

    /**
     * Connection lock read by doConnect; see the STATE_ constants.
     */
    private int mState = STATE_IDLE;
    /**
     * True between a successful platform start and stop; startScan and stopScan check it so a
     * second start, or a stop without a scan, does nothing.
     */
    private boolean mDeviceScanning = false;
    /**
     * True while a client-requested single scan runs; it changes how scan period expiry (12) and
     * scan results (20) are handled.
     */
    private boolean mIsManuallyScan = false;

    /**
     * Runs the stop-scan, next-scan and delayed-disconnect timers, whose runnables only post
     * messages to mHandler. It is shut down and set to null in onDestroy, after which the
     * scheduling helpers skip because of their null checks.
     */
    private ScheduledExecutorService mScheduledExecutorService = Executors.newScheduledThreadPool(8);
    /**
     * Pending timer that ends the current scan; replaced by each successful startScan.
     */
    private ScheduledFuture mScheduledFutureStopScan;
    /**
     * Pending timer that starts the next scheduled scan.
     */
    private ScheduledFuture mScheduledFutureNextScan;

    /**
     * Controller created by message 21 for a device not in the cache. It is the only controller
     * doConnect lets through while the lock is held, and it is cleared when oauth caches it or
     * when it disconnects unbound.
     */
    private NutDeviceController mNewNutDeviceController;

    private StopScanRunnable mStopScanRunnable;
    private ScheduleScanRunnable mScheduleScanRunnable;

    /**
     * Turns one advertisement into a message 20 for the handler, carrying name, device id, RSSI
     * and a product id. A device passes when its advertised name starts with nut, DfuTarg or
     * JioTag, or when its id is already cached, so bound devices are still seen under another
     * name. The prefix test matters most for pre-Lollipop scans, which run without filters.
     */
    private void sendDeviceScannedMsg(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Drops results once Bluetooth is off so late callbacks do not reach the handler.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return;
        }

        final ScanRecord parsedScanRecord = ScanRecord.parseFromBytes(scanRecord);
        // The device id is derived from the MAC address with the same conversion used for every
        // cache lookup, so keys match across scans and callbacks.
        String deviceId = TypeConvertUtils.convertMacAddressToDeviceId(device.getAddress());

        Log.d(TAG, String.format("device name %s mac address %s is found rssi is %d service %s deviceId is %s",
                parsedScanRecord.getDeviceName(), device.getAddress(),
                rssi, parsedScanRecord.getServiceUuids(), deviceId));

        String deviceName = parsedScanRecord.getDeviceName();

        Log.v(TAG, "TAGTAG device scanned from sdk => " + device.getAddress() + " " + deviceName);

        if ((!TextUtils.isEmpty(deviceName) &&
                (deviceName.startsWith("nut") ||
                deviceName.startsWith("DfuTarg") ||
                        deviceName.startsWith("JioTag"))) ||
                mCachedNutDeviceControllers.containsKey(deviceId)) {
            // Stays 0 when the record is too short or byte 13 is not 0xFF.
            int productId = 0;
            byte[] manufacturerSpecificData = parsedScanRecord.getBytes();
            // The length must exceed 17 so indexes 16 and 17 exist; for an 18-byte record with
            // byte 13 equal to 0xFF, bytes 16 and 17 are combined by byteArrayToInt into the
            // product id.
            if (manufacturerSpecificData != null && manufacturerSpecificData.length > 17
                    && manufacturerSpecificData[13] == (byte) 0xFF) {
                byte[] productIdArray = new byte[2];
                productIdArray[0] = manufacturerSpecificData[16];
                productIdArray[1] = manufacturerSpecificData[17];
                productId = TypeConvertUtils.byteArrayToInt(productIdArray);
            }
            Bundle bundle = new Bundle();
            bundle.putString("name", deviceName);
            bundle.putString("device_id", deviceId);
            bundle.putInt("rssi", rssi);
            bundle.putInt("product_id", productId);
            // Posted rather than handled inline so the cache lookup in case 20 runs on the
            // handler's thread.
            Message msg = mHandler.obtainMessage();
            msg.setData(bundle);
            msg.what = 20;
            mHandler.sendMessage(msg);
        }
    }

    private void setState(int state) {
        mState = state;
    }

    /**
     * Holds the service weakly so a queued message cannot keep a destroyed service alive; messages
     * arriving after it is collected are dropped.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<BleService> mReference;

        public IncomingHandler(BleService context) {
            mReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BleService service = mReference.get();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }

    /**
     * Dispatches by msg.what. Client request codes are 1, 2, 10, 11, 21, 23, 30 to 32, 34 to 38
     * and 54, while 12, 13, 20 and 24 are posted internally by timers, scan callbacks and
     * delayed-disconnect runnables. Most device requests take their target from the bundle key
     * device_id and do nothing when no cached controller matches.
     */
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        String deviceId = bundle == null ? null
                : bundle.getString("device_id");

        switch (msg.what) {
            case 1: // register client
                // Only the first client is kept; later registrations are ignored until message 2
                // clears it, and registering starts the scheduled scan cycle.
                if (mClientMessenger == null) {
                    mClientMessenger = msg.replyTo;
                    startScheduleScan();
                }
                break;
            case 2: // unregister client
                // After this sendMessage drops every reply, but scanning carries on.
                mClientMessenger = null;
                break;
            case 10: // single scan on / off
                // A missing bundle or key counts as disabling.
                boolean singleScanEnable = bundle != null && bundle.getBoolean("single_scan_enable", false);
                if (singleScanEnable) {
                    // The scheduled cycle and its timers are stopped first so the two scans do not
                    // overlap; turning the single scan off does not restart the cycle.
                    stopScheduledScan();
                    startSingleScan();
                } else {
                    stopSingleScan();
                }
                break;
            case 11: // schedule scan
                startScheduleScan();
                break;
            case 12: // scan period elapsed
                // A manual scan ends here and queues nothing more; a scheduled scan is stopped and
                // the next one queued after 4 s or 5 min.
                if (mIsManuallyScan) {
                    stopSingleScan();
                } else {
                    stopScan();
                    scheduleNextScan();
                }
                break;
            case 13: // next scheduled scan is due
                // A new 12 s scan starts 200 ms later.
                delayStartScan(100 * 2, SCAN_PERIOD);
                break;
            case 20: // device scanned

                Log.v(TAG, "MessageConst.MSG_DEVICE_SCANNED :: " + deviceId);

                // Scanner messages carry a bundle; this guard covers other senders.
                if (bundle == null) {
                    return;
                }

                Log.v(TAG, "MessageConst.MSG_DEVICE_SCANNED :: cache size => " + mCachedNutDeviceControllers.size());


                NutDeviceController controller = mCachedNutDeviceControllers.get(deviceId);
                // During a manual scan every result is forwarded with hasController and
                // connectionState, where -999 means no cached controller; cached auto-connect
                // controllers that are not already connecting are also reconnected.
                if (mIsManuallyScan) {

                    Log.v(TAG, "MessageConst.MSG_DEVICE_SCANNED isManuallyScan true :: " + deviceId + " controller is not null " + (controller != null));

                    // A fresh message is needed because the client receives the scanner's bundle
                    // plus the two extra keys.
                    Message message = obtainDefaultMsg(null, 20);
                    bundle.putBoolean("hasController", controller != null);
                    if(controller != null) {
                        bundle.putInt("connectionState", controller.getState());
                    } else {
                        bundle.putInt("connectionState", -999);
                    }

                    message.setData(bundle);
                    sendMessage(message);

                    if (controller != null && controller.isAutoConnect() && controller.getState() != NutDeviceController.STATE_CONNECTING) {
                        Log.v(TAG, "controller state => " +  controller.getState());
                        Log.v(TAG, "MessageConst.MSG_DEVICE_SCANNED isManuallyScan true :: " + deviceId + " controller is not null doConnect will call");
                        doConnect(controller);
                    }

                } else {
                    // In the scheduled cycle only uncached devices are forwarded, so the client
                    // sees new tags; cached ones are reconnected quietly when auto-connect is on.
                    if (controller == null) {
                        Log.v(TAG, "MessageConst.MSG_DEVICE_SCANNED isManuallyScan false :: " + deviceId + " controller is null");
                        mCachedNutDeviceControllers.remove(deviceId);

                        Message message = obtainDefaultMsg(null, 20);
                        bundle.putBoolean("hasController", false);

                        message.setData(bundle);
                        sendMessage(message);
                        return;
                    }
                    if (controller.isAutoConnect()) {
                        Log.v(TAG, "MessageConst.MSG_DEVICE_SCANNED :: " + deviceId + " isAutoConnect " + controller.isAutoConnect());

                        doConnect(controller);
                    }
                }
                break;
            case 21: // connect device
                if (bundle == null) {
                    return;
                }

                // For an uncached device, device_id must be a decimal number string, since
                // getBluetoothDevice parses it with Long.valueOf.
                controller = mCachedNutDeviceControllers.get(deviceId);
                boolean autoConnect = bundle.getBoolean("is_auto");
                if (controller == null) {
                    BluetoothDevice device = getBluetoothDevice(deviceId);
                    // The new controller is not cached yet; onOauthResult adds it after a
                    // successful handshake.
                    mNewNutDeviceController = new NutDeviceController(this, device,
                            autoConnect, this);
                    doConnect(mNewNutDeviceController);
                } else {
                    // An existing controller keeps its object and only has its auto-connect flag
                    // replaced.
                    controller.setAutoConnect(autoConnect);
                    doConnect(controller);
                }
                break;
            case 23: // close connection
                if (bundle == null) {
                    return;
                }
                // Uncached ids get no reply.
                controller = mCachedNutDeviceControllers.get(deviceId);
                if (controller != null) {
                    // Clearing auto-connect stops scan-driven reconnects, and marking the
                    // disconnect as alerted makes onDeviceStateChanged report it at once instead
                    // of after the 3 s delay.
                    if (controller.getState() != NutDeviceController.STATE_DISCONNECTED) {
                        controller.setAutoConnect(false);
                        controller.setDisconnectAlerted(true);
                        controller.setDelayingSendDisconnectMsg(false);
                        controller.terminateConnection(true, BluetoothGatt.GATT_SUCCESS);
                    } else {
                        // Already disconnected: the client still gets a message 22, with
                        // ERROR_DEVICE_ALREADY_DISCONNECT.
                        Message message = obtainDefaultMsg(controller, 22);
                        message.getData().putInt("pair_state_error",
                                ERROR_DEVICE_ALREADY_DISCONNECT);
                        message.getData().putInt("connect_state", NutDeviceController.STATE_DISCONNECTED);
                        sendMessage(message);
                    }
                }
                break;
            case 38: // delete device

                if (bundle == null) {
                    return;
                }
                // Delete only drops the controller from the cache; a live connection first has its
                // password reset, and the controller is removed only if that reset reports
                // success.
                controller = mCachedNutDeviceControllers.get(deviceId);
                if (controller != null) {
                    if (controller.getState() != NutDeviceController.STATE_DISCONNECTED) {
                        controller.setAutoConnect(false);
                        controller.setDisconnectAlerted(true);
                        controller.setDelayingSendDisconnectMsg(false);
                        doShutdown(controller);
                    } else {
                        deleteDevice(controller);
                    }

                }

                break;
            case 24: // delayed disconnect notification is due
                tryToSendDisconnectMsg(msg);
                break;
            case 32: // find device
                // call defaults to true when the key is absent, but to false when the bundle
                // itself is missing.
                boolean call = bundle != null &&
                        bundle.getBoolean("call", true);
                if (!TextUtils.isEmpty(deviceId)) {
                    setDeviceFind(deviceId, call);
                }
                break;
            case 54: // enable disconnect alert
                boolean enabled = bundle != null &&
                        bundle.getBoolean("open_disconnect_alert", false);
                if (!TextUtils.isEmpty(deviceId)) {
                    setDeviceAlert(deviceId, enabled);
                }
                break;

            case 36: // switch to DFU mode
                if (!TextUtils.isEmpty(deviceId)) {
                    switchDeviceDFUMode(deviceId);
                }
                break;
            case 34: // write beacon uuid
                if (!TextUtils.isEmpty(deviceId)) {
                    // An empty uuid is not written and gets no reply.
                    String uuidStr = bundle.getString("beacon_uuid", "");
                    if (!TextUtils.isEmpty(uuidStr)) {
                        setBeaconUUID(deviceId, uuidStr);
                    }
                }
                break;
            case 35: // write beacon major / minor
                if (!TextUtils.isEmpty(deviceId)) {
                    // Missing major or minor keys read as 0.
                    int major = bundle.getInt("beacon_major");
                    int minor = bundle.getInt("beacon_minor");
                    setBeaconMajorMinor(deviceId, major, minor);
                }
                break;
            case 37: // shutdown device
                if (bundle == null) {
                    return;
                }
                // Same flags as close, but the connection is ended through doShutdown; when
                // already disconnected the client gets ERROR_DEVICE_ALREADY_DISCONNECT and the
                // controller stays cached.
                controller = mCachedNutDeviceControllers.get(deviceId);
                if (controller != null) {
                    if (controller.getState() != NutDeviceController.STATE_DISCONNECTED) {
                        controller.setAutoConnect(false);
                        controller.setDisconnectAlerted(true);
                        controller.setDelayingSendDisconnectMsg(false);
                        doShutdown(controller);
                    } else {
                        Message message = obtainDefaultMsg(controller, 22);
                        message.getData().putInt("pair_state_error",
                                ERROR_DEVICE_ALREADY_DISCONNECT);
                        message.getData().putInt("connect_state", NutDeviceController.STATE_DISCONNECTED);
                        sendMessage(message);
                    }

                }
                break;
            case 30: // read battery
                readDeviceBattery(deviceId);
                break;
            case 31: // read rssi
                // The value comes back as message 53 from the callback in readDeviceRssi.
                readDeviceRssi(deviceId);
                break;

            default:
                break;
        }
    }

    /**
     * Created on first use; returns null when BLUETOOTH_SERVICE is unavailable, and callers check
     * for that.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (btManager != null) {
                mBluetoothAdapter = btManager.getAdapter();
            }
        }
        return mBluetoothAdapter;
    }

    private BluetoothDevice getBluetoothDevice(String deviceId) {
        BluetoothDevice device = null;
        // Long.valueOf throws NumberFormatException for a null or non-numeric id; the number is
        // turned back into a MAC address, reversing the conversion in sendDeviceScannedMsg.
        String address = TypeConvertUtils.convertDeviceIdToMacAddress(Long.valueOf(deviceId));
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null) {
            // Stays null without an adapter.
            device = adapter.getRemoteDevice(address);
        }
        return device;
    }

    private boolean isBluetoothEnable() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * ==============================================================
     * Start and stop LeScan
     * ==============================================================
     */


    private List<ScanFilter> getScanFilters() {
        // Builds three filters, and the Lollipop scanner reports a result matching any of them.
        // Each one requires an exact device name and the listed service UUID, and the all-ones
        // mask makes every UUID bit significant.
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter.Builder builder;
        ParcelUuid uuid;
        ParcelUuid uuidMask = ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");

        // nut filter
        builder = new ScanFilter.Builder();
        builder.setDeviceName("nut");
        // nut and JioTag tags are both matched on the link loss service, DfuTarg on the DFU
        // service.
        uuid = ParcelUuid.fromString(GattAttributes.SERVICE_LINK_LOSS.toString());
        builder.setServiceUuid(uuid, uuidMask);
        filters.add(builder.build());

        // dfu filter
        builder = new ScanFilter.Builder();
        builder.setDeviceName("DfuTarg");
        uuid = ParcelUuid.fromString(GattAttributes.SERVICE_DFU.toString());
        builder.setServiceUuid(uuid, uuidMask);
        filters.add(builder.build());

        // jio filter
        builder = new ScanFilter.Builder();
        builder.setDeviceName("JioTag");
        uuid = ParcelUuid.fromString(GattAttributes.SERVICE_LINK_LOSS.toString());
        builder.setServiceUuid(uuid, uuidMask);
        filters.add(builder.build());

        return filters;
    }

    /**
     * Favours quick discovery: low-latency scanning, a callback for each match, aggressive
     * matching and the few-advertisement match count.
     */
    private ScanSettings getScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        builder.setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT);
        return builder.build();
    }

    /**
     * Used on API 21 and above; every result, single or batched, goes through
     * sendDeviceScannedMsg.
     */
    @TargetApi(21)
    private final ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            sendDeviceScannedMsg(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                sendDeviceScannedMsg(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }

        // Failures are only logged; mDeviceScanning stays true, so the armed stop timer still
        // fires and stopScan then clears it.
        @Override
        public void onScanFailed(int errorCode) {
            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    Log.e(TAG, "Scan failed, A BLE scan with the same settings is already started by the app");
                    break;

                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    Log.e(TAG, "Scan failed, App cannot be registered");
                    break;

                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Log.e(TAG, "Scan failed, Power optimized scan feature is not supported");
                    break;

                case SCAN_FAILED_INTERNAL_ERROR:
                    Log.e(TAG, "Scan failed with internal error");
                    break;

                default:
                    Log.e(TAG, String.format("Scan failed with unknown error (errorCode=%d)", errorCode));
            }
        }
    };

    /**
     * Pre-Lollipop callback; startLeScan runs without filters, so all advertisements reach the
     * name check.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            sendDeviceScannedMsg(device, rssi, scanRecord);
        }
    };


    /**
     * Starts one platform scan and arms its stop timer, doing nothing if Bluetooth is off or a
     * scan is already running, so repeated requests do not stack timers. A scanPeriod of 0 falls
     * back to SCAN_PERIOD, giving a 12000 ms scan.
     */
    private void startScan(final int scanPeriod) {
        if (!isBluetoothEnable()) {
            Log.e(TAG, "Start Scan fail, BluetoothAdapter is disabled.");
            return;
        }

        try {
            if (!mDeviceScanning) {
                Log.i(TAG, String.format("Start Scan, scan period %s", scanPeriod));

                // Stops scanning after a pre-defined scan period.
                BluetoothAdapter adapter = getBluetoothAdapter();
                // Older platforms use the adapter's own scan call; newer ones use
                // BluetoothLeScanner with filters and settings.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    adapter.startLeScan(mLeScanCallback);
                } else {
                    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                    scanner.startScan(getScanFilters(), getScanSettings(), mScanCallback);
                }

                // Set only after the platform call returns, so an exception leaves the flag false
                // and no stop timer armed.
                mDeviceScanning = true;
                setStopScanFuture(scanPeriod == 0 ? SCAN_PERIOD : scanPeriod);
            }
        } catch (IllegalStateException e) {
            // No scan is running after the failure, so any pending stop timer is cancelled.
            cancelStopScanFuture();
            Log.e(TAG, "Start Scan throw exception. Bluetooth may be turned off.");
        } catch (NullPointerException npe) {
            cancelStopScanFuture();
            Log.e(TAG, "Start Scan throw exception. Unexpected NPE.");
        }
    }

    /**
     * Stops the platform scan if one is running; it leaves the stop timer alone, so callers that
     * must cancel it do so themselves, as stopScheduledScan does.
     */
    private void stopScan() {
        // With the adapter off the flag is still reset, so the next startScan is not skipped.
        if (!isBluetoothEnable()) {
            Log.e(TAG, "Stop Scan fail, BluetoothAdapter is disabled.");
            // Turning Bluetooth off has ended the scan.
            mDeviceScanning = false;
            return;
        }

        try {
            if (mDeviceScanning) {
                Log.i(TAG, "Stop Scan");
                BluetoothAdapter adapter = getBluetoothAdapter();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    adapter.stopLeScan(mLeScanCallback);
                } else {
                    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                    scanner.stopScan(mScanCallback);
                }
                mDeviceScanning = false;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Stop Scan throw exception. Bluetooth may be turned off.");
        } catch (NullPointerException npe) {
            Log.e(TAG, "Stop Scan throw exception. Unexpected NPE.");
        }
    }

    /**
     * Starts a scan after delay ms on the handler's thread; skipped silently before onCreate has
     * set mHandler.
     */
    private void delayStartScan(int delay, final int scanPeriod) {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScan(scanPeriod);
                }
            }, delay);
        }
    }

    // =============================================================
    // Start and stop Scan manually.
    // =============================================================

    private void startSingleScan() {
        Log.i(TAG, "Start Single Scan handle");
        // Set before the delayed start so results and the period expiry are treated as manual.
        mIsManuallyScan = true;
        delayStartScan(100 * 2, DEFAULT_SINGLE_SCAN_PERIOD);
    }

    private void stopSingleScan() {
        Log.i(TAG, "Stop Single Scan handle");
        // Cleared first, so later scan results and period expiry follow the scheduled rules.
        mIsManuallyScan = false;
        stopScan();
    }

    // =============================================================
    // Schedule Scan
    // =============================================================

    private void startScheduleScan() {
        // Cancels the current scan and both timers before queuing a fresh start 200 ms later.
        stopScheduledScan();
        Log.i(TAG, "Start Schedule Scan handle");
        delayStartScan(100 * 2, SCAN_PERIOD);
    }

    private void stopScheduledScan() {
        // Ends the scan and cancels both the stop timer and the next-scan timer.
        Log.i(TAG, "Stop Schedule Scan handle");
        stopScan();
        cancelStopScanFuture();
        cancelNextScanFuture();
    }

    private void scheduleNextScan() {
        cancelNextScanFuture();
        // For example, one cached auto-connect tag that is disconnected gives 4000 ms; with every
        // cached controller connected or not auto-connecting the wait is 300000 ms.
        int interval = isDisconnectDeviceExist() ? SCAN_INTERVAL_ACTIVATION : SCAN_INTERVAL_IDLE;
        Log.i(TAG, String.format("Schedule next scan after %s", interval));
        setNextScanFuture(interval);
    }

    /**
     * True when any cached controller is not connected yet still wants to auto-connect; false for
     * an empty cache.
     */
    private boolean isDisconnectDeviceExist() {
        for (Map.Entry<String, NutDeviceController> entry : mCachedNutDeviceControllers.entrySet()) {
            NutDeviceController nutDeviceController = entry.getValue();
            if (nutDeviceController.getState() != NutDeviceController.STATE_CONNECTED
                    && nutDeviceController.isAutoConnect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skipped after onDestroy has nulled the executor.
     */
    private void setStopScanFuture(long duration) {
        if (mScheduledExecutorService != null) {
            mScheduledFutureStopScan = mScheduledExecutorService.schedule(mStopScanRunnable, duration, TimeUnit.MILLISECONDS);
        }
    }

    private void cancelStopScanFuture() {
        if (mScheduledFutureStopScan != null) {
            // cancel(true) interrupts the runnable if it is already running; the field is nulled
            // so a later cancel does nothing.
            mScheduledFutureStopScan.cancel(true);
            mScheduledFutureStopScan = null;
        }
    }

    private void setNextScanFuture(long duration) {
        if (mScheduledExecutorService != null) {
            mScheduledFutureNextScan = mScheduledExecutorService.schedule(mScheduleScanRunnable, duration, TimeUnit.MILLISECONDS);
        }
    }

    private void cancelNextScanFuture() {
        if (mScheduledFutureNextScan != null) {
            mScheduledFutureNextScan.cancel(true);
            mScheduledFutureNextScan = null;
        }
    }

    /**
     * Runs on an executor thread and only posts message 12, so stopping the scan happens on the
     * handler's thread.
     */
    private static class StopScanRunnable implements Runnable {

        private Handler mHandler;

        public StopScanRunnable(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
            mHandler.sendEmptyMessage(12);
        }
    }

    /**
     * Same pattern for message 13, which begins the next scheduled scan.
     */
    private static class ScheduleScanRunnable implements Runnable {
        private Handler mHandler;

        public ScheduleScanRunnable(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
            mHandler.sendEmptyMessage(13);
        }
    }

    // =============================================================
    // Connect to a BLE device
    // =============================================================


    private void doConnect(NutDeviceController nutDeviceController) {
        // Ignores a controller without a device. While mState is locked only
        // mNewNutDeviceController may start a connect, so a scan-driven reconnect cannot begin
        // during another device's connect and oauth; onOauthResult or a disconnect releases the
        // lock.
        if (nutDeviceController == null || nutDeviceController.getBluetoothDevice() == null) {
            return;
        }
        Log.i(TAG, String.format("connect device %s current state is %s",
                nutDeviceController.getBluetoothDevice().getAddress(), mState));
        if (mState == STATE_BLUETOOTH_LOCKED
                && !nutDeviceController.equals(mNewNutDeviceController)) {
            return;
        }
        setState(STATE_BLUETOOTH_LOCKED);
        Log.v(TAG, "controller.connect() called");
        nutDeviceController.connect(this, this);
    }

    /**
     * Ends a connected device by resetting its password; the controller leaves the cache only when
     * the reset callback reports success, otherwise it stays cached.
     */
    private void doShutdown(NutDeviceController nutDeviceController) {
        if (nutDeviceController == null || nutDeviceController.getBluetoothDevice() == null) {
            return;
        }
        nutDeviceController.resetDevicePassword(new NutDeviceController.ResetDeviceListener() {
            @Override
            public void resetResult(final NutDeviceController controller, final boolean result) {
                if (result) {
                    deleteDevice(controller);
                }
            }
        });
    }

    private void deleteDevice(NutDeviceController nutDeviceController) {
        if (mCachedNutDeviceControllers != null) {
            // Removes through the values view because the caller holds the controller, not its
            // key; only one mapping to it is removed.
            mCachedNutDeviceControllers.values().remove(nutDeviceController);
        }
    }

    // =============================================================
    // Nut Service
    // =============================================================

    private void setDeviceFind(String deviceId, boolean call) {
        // Uncached ids are ignored; call is passed on to the controller's immediate alert setting.
        NutDeviceController deviceController = mCachedNutDeviceControllers.get(deviceId);
        if (deviceController != null) {
            deviceController.setDeviceImmediateAlertEnabled(call);
        }
    }

    private void setDeviceAlert(String deviceId, boolean startAlert) {
        NutDeviceController deviceController = mCachedNutDeviceControllers.get(deviceId);
        if (deviceController != null) {
            // The outcome comes back to the client as message 33 with
            // bluetooth_service_extra_result.
            deviceController.setDeviceAlert(startAlert, new NutDeviceController.DeviceAlertListener() {
                @Override
                public void onDeviceAlert(NutDeviceController controller, boolean result) {
                    Message message = obtainDefaultMsg(controller, 33);
                    message.getData().putBoolean("bluetooth_service_extra_result", result);
                    sendMessage(message);
                }
            });
        }
    }

    private void readDeviceBattery(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        NutDeviceController controller = mCachedNutDeviceControllers.get(deviceId);
        if (controller != null) {
            controller.readBattery();
        }
    }

    private void readDeviceRssi(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        // The controller is final so the callback can use it; the callback answers with message 53
        // carrying the rssi.
        final NutDeviceController controller = mCachedNutDeviceControllers.get(deviceId);
        if (controller != null) {
            controller.readRssiValue(new NutDeviceController.ReadRemoteRssiCallback() {
                @Override
                public void onReadRemoteRssi(int rssi) {
                    Message msg = obtainDefaultMsg(controller, 53);
                    Bundle bundle = msg.getData();
                    bundle.putInt("rssi", rssi);
                    sendMessage(msg);
                }
            });
        }
    }

    private void setBeaconUUID(String deviceId, String uuidStr) {
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(uuidStr)) {
            return;
        }

        NutDeviceController controller = mCachedNutDeviceControllers.get(deviceId);
        if (controller != null) {
            // On success the written bytes come back as a hex string in beacon_uuid; on failure
            // only the false result is sent as message 34.
            controller.setBeaconUUID(uuidStr, new NutDeviceController.WriteBeaconUUIDListener() {
                @Override
                public void onWriteBeaconUUID(NutDeviceController controller, boolean result, byte[] uuid) {
                    Message message = obtainDefaultMsg(controller, 34);
                    message.getData().putBoolean("bluetooth_service_extra_result", result);
                    if (result) {
                        message.getData().putString("beacon_uuid",
                                TypeConvertUtils.byteArrayToHexString(uuid));
                    }
                    sendMessage(message);
                }
            });
        }
    }

    private void setBeaconMajorMinor(String deviceId, int major, int minor) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        NutDeviceController controller = mCachedNutDeviceControllers.get(deviceId);
        if (controller != null) {
            // Message 35 carries the result and, on success, the major and minor values the
            // callback reports.
            controller.setBeaconMajorMinor(major, minor, new NutDeviceController.WriteBeaconMajorMinorListener() {
                @Override
                public void onWriteBeaconMajorMinor(NutDeviceController controller, boolean result, int major, int minor) {
                    Message message = obtainDefaultMsg(controller, 35);
                    message.getData().putBoolean("bluetooth_service_extra_result", result);
                    if (result) {
                        message.getData().putInt("beacon_major", major);
                        message.getData().putInt("beacon_minor", minor);
                    }
                    sendMessage(message);
                }
            });
        }
    }

    private void switchDeviceDFUMode(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        NutDeviceController controller = mCachedNutDeviceControllers.get(deviceId);
        if (controller != null) {
            // Message 36 carries both the result and the controller's error code.
            controller.setDeviceDFUMode(new NutDeviceController.WriteDFUModeListener() {
                @Override
                public void onWriteDFUMode(NutDeviceController controller, boolean result, int errorCode) {
                    Message message = obtainDefaultMsg(controller, 36);
                    message.getData().putBoolean("bluetooth_service_extra_result", result);
                    message.getData().putInt("error_code", errorCode);
                    sendMessage(message);
                }
            });
        }
    }

    /**
     * Ends every cached connection with status 0, stops each controller's scheduler and empties
     * the cache; called from onDestroy.
     */
    private void closeController() {
        Log.v(TAG, "closeController() called");
        for (Map.Entry<String, NutDeviceController> entry : mCachedNutDeviceControllers.entrySet()) {
            NutDeviceController controller = entry.getValue();
            controller.terminateConnection(true, 0);
            controller.shutDownScheduleService();
        }
        mCachedNutDeviceControllers.clear();
    }

    /**
     * Handles message 24, sent three seconds after an unalerted disconnect. The map entry is
     * removed first so a later disconnect can schedule again. The client hears of the disconnect
     * only if the device is still disconnected or disconnecting and has not been alerted
     * meanwhile, so a reconnect within three seconds goes unreported.
     */
    private void tryToSendDisconnectMsg(Message msg) {
        String deviceId = msg.getData().getString("device_id");
        mSendDisconnectMsgRunnableMap.remove(deviceId);
        NutDeviceController controller = mCachedNutDeviceControllers.get(deviceId);
        if (controller != null &&
                (controller.getState() == NutDeviceController.STATE_DISCONNECTED ||
                        controller.getState() == NutDeviceController.STATE_DISCONNECTING) &&
                !controller.isDisconnectAlerted()) {
            controller.setDelayingSendDisconnectMsg(false);
            controller.setDisconnectAlerted(true);
            Message stateChangeMsg = obtainDefaultMsg(controller, 22);
            // Reuses the runnable's bundle, so the error saved at disconnect time arrives as
            // pair_state_error.
            stateChangeMsg.setData(msg.getData());
            stateChangeMsg.getData().putInt("connect_state", NutDeviceController.STATE_DISCONNECTED);
            sendMessage(stateChangeMsg);
        }
    }

    /**
     * Cancels every pending delayed notification and empties the map; called from onDestroy.
     */
    private void clearSendDisconnectMsgHashMap() {
        for (Map.Entry<String, ScheduledFuture> entry : mSendDisconnectMsgRunnableMap.entrySet()) {
            ScheduledFuture future = entry.getValue();
            future.cancel(true);
        }
        mSendDisconnectMsgRunnableMap.clear();
    }

    // =============================================================
    // Lifecycle Callback Methods
    // =============================================================

    public void onCreate() {
        super.onCreate();
        // The handler must exist before the messenger and both runnables, which all post to it.
        mHandler = new IncomingHandler(this);
        mMessenger = new Messenger(mHandler);
        mStopScanRunnable = new StopScanRunnable(mHandler);
        mScheduleScanRunnable = new ScheduleScanRunnable(mHandler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client gets the same messenger; only the one that registers with message 1
        // receives replies.
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Tears down in order: stop both scan modes, drop controllers and pending notices, reset the
     * lock, then shut the executor down and null it so later scheduling calls are skipped.
     */
    public void onDestroy() {
        stopSingleScan();
        stopScheduledScan();
        closeController();
        clearSendDisconnectMsgHashMap();
        setState(STATE_IDLE);
        if (mScheduledExecutorService != null) {
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService = null;
        }
        // A controller still in its first connect is not in the cache, so closeController misses
        // it and it is ended here.
        if (mNewNutDeviceController != null) {
            mNewNutDeviceController.terminateConnection(true, BluetoothGatt.GATT_SUCCESS);
        }

        super.onDestroy();
    }

    /**
     * Turns controller state changes into message 22. Connecting and connected are reported only
     * for cached controllers. A disconnect always closes the controller and resets the lock, then
     * its report depends on whether the device is cached, is the pending new controller, or
     * neither.
     */
    @Override
    public void onDeviceStateChanged(NutDeviceController nutDeviceController, int state, int error) {

        Log.v(TAG, "onDeviceStateChanged() called with " + state);

        String deviceId = TypeConvertUtils.convertMacAddressToDeviceId(
                nutDeviceController.getBluetoothDevice().getAddress());
        NutDeviceController deviceController = mCachedNutDeviceControllers.get(deviceId);
        switch (state) {

            case NutDeviceController.STATE_CONNECTING: {

                Log.v(TAG, "onDeviceStateChanged() state connecting");

                if (deviceController != null && isDeviceBound(deviceController)) {
                    Message msg = obtainDefaultMsg(nutDeviceController, 22);
                    msg.getData().putInt("connect_state", NutDeviceController.STATE_CONNECTING);
                    sendMessage(msg);
                }
                break;
            }
            case NutDeviceController.STATE_CONNECTED: {


                Log.v(TAG, "onDeviceStateChanged() state connected");

                if (deviceController != null && isDeviceBound(deviceController)) {

                    Message msg = obtainDefaultMsg(nutDeviceController, 22);
                    msg.getData().putInt("connect_state", NutDeviceController.STATE_CONNECTED);
                    sendMessage(msg);
                }
                break;
            }
            case NutDeviceController.STATE_DISCONNECTED: {

                Log.v(TAG, "onDeviceStateChanged() state disconnected");

                // Error 133 additionally clears the controller's cache before closing.
                if (error == 133) {
                    nutDeviceController.clearCache();
                }
                nutDeviceController.close();
                // Releases the connection lock so doConnect can serve other devices.
                setState(STATE_IDLE);

                if (isDeviceBound(nutDeviceController)) {
                    // An alerted disconnect, such as one requested by a client close, is reported
                    // immediately with its error.
                    if (nutDeviceController.isDisconnectAlerted()) {
                        Message msg = obtainDefaultMsg(nutDeviceController, 22);
                        msg.getData().putInt(
                                "pair_state_error",
                                error);
                        msg.getData().putInt(
                                "connect_state",
                                NutDeviceController.STATE_DISCONNECTED);
                        sendMessage(msg);
                    } else {
                        // Otherwise the report waits 3000 ms through message 24, at most one
                        // pending per device, and the controller is marked as delaying so
                        // onOauthResult holds back a connected message if it reconnects meanwhile.
                        if (!mSendDisconnectMsgRunnableMap.containsKey(deviceId)) {
                            nutDeviceController.setDelayingSendDisconnectMsg(true);
                            DelaySendDisconnectMsgRunnable delaySendDisconnectMsgRunnable =
                                    new DelaySendDisconnectMsgRunnable(mHandler, deviceId, error);
                            if (mScheduledExecutorService != null) {
                                ScheduledFuture future =
                                        mScheduledExecutorService.schedule(delaySendDisconnectMsgRunnable,
                                                3000, TimeUnit.MILLISECONDS);
                                mSendDisconnectMsgRunnableMap.put(deviceId, future);
                            }
                        }
                    }

                    // Restarts the scheduled cycle so a bound device that dropped can be found and
                    // reconnected, unless a manual scan is running.
                    if (!mIsManuallyScan) {
                        mHandler.sendEmptyMessage(11);
                    }
                } else if (nutDeviceController.equals(mNewNutDeviceController)) {
                    // A failed first connect: the pending new controller is forgotten and the
                    // client gets the disconnect with its error.
                    mNewNutDeviceController = null;
                    Message message = obtainDefaultMsg(nutDeviceController, 22);
                    message.getData().putInt(
                            "connect_state",
                            NutDeviceController.STATE_DISCONNECTED);
                    message.getData().putInt(
                            "pair_state_error",
                            error);
                    sendMessage(message);
                } else {
                    // Any other uncached controller is reported the same way.
                    Message message = obtainDefaultMsg(nutDeviceController, 22);
                    message.getData().putInt(
                            "connect_state",
                            NutDeviceController.STATE_DISCONNECTED);
                    message.getData().putInt(
                            "pair_state_error",
                            error);
                    sendMessage(message);
                }



            }
        }
    }

    /**
     * Carries the device id and disconnect error from the executor thread into a message 24 for
     * the handler.
     */
    private static class DelaySendDisconnectMsgRunnable implements Runnable {
        private Handler mHandler;
        private String mDeviceId;
        private int mError;

        public DelaySendDisconnectMsgRunnable(Handler handler, String deviceId, int error) {
            mHandler = handler;
            mDeviceId = deviceId;
            mError = error;
        }

        @Override
        public void run() {
            Bundle bundle = new Bundle();
            bundle.putString("device_id", mDeviceId);
            bundle.putInt("pair_state_error", mError);
            Message message = mHandler.obtainMessage();
            message.setData(bundle);
            message.what = 24;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Hardware and firmware strings go to the client as device_extra_value in messages 51 and 52.
     */
    @Override
    public void onDeviceHardware(NutDeviceController nutDeviceController, String hardware) {
        Message msg = obtainDefaultMsg(nutDeviceController, 51);
        msg.getData().putString("device_extra_value", hardware);
        sendMessage(msg);
    }

    @Override
    public void onDeviceFirmware(NutDeviceController nutDeviceController, String firmware) {
        Message msg = obtainDefaultMsg(nutDeviceController, 52);
        msg.getData().putString("device_extra_value", firmware);
        sendMessage(msg);
    }

    /**
     * Called when the handshake after a connect finishes; the lock is set to UNLOCKED even on
     * failure. A successful first connect moves the controller into the cache, which makes it
     * bound from then on.
     */
    @Override
    public void onOauthResult(NutDeviceController nutDeviceController, boolean result) {
        setState(STATE_BLUETOOTH_UNLOCKED);
        if (result) {

            Log.v(TAG, "onOAuthResult() if(result) inside");

            if (!isDeviceBound(nutDeviceController)) {
                String deviceId = TypeConvertUtils.convertMacAddressToDeviceId(
                        nutDeviceController.getBluetoothDevice().getAddress());
                mCachedNutDeviceControllers.put(deviceId, nutDeviceController);
                mNewNutDeviceController = null;

                Log.v(TAG, "onOAuthResult() !isDeviceBound(controller) inside");

            }
        }

        // Connected is reported only when the last disconnect was reported to the client and no
        // delayed notice is pending, so a short drop hidden by the 3 s delay stays invisible in
        // both directions.
        if (!nutDeviceController.isDelayingSendDisconnectMsg()
                && nutDeviceController.isDisconnectAlerted() && result) {
            Message msg = obtainDefaultMsg(nutDeviceController, 22);
            msg.getData().putInt("connect_state", NutDeviceController.STATE_CONNECTED);
            sendMessage(msg);

            Log.v(TAG, "onOAuthResult() sendMsg() NutDeviceController.STATE_CONNECTED");
        }

        if (result) {
            // Clearing the flag sends the next disconnect through the delayed path.
            nutDeviceController.setDisconnectAlerted(false);

            Log.v(TAG, "onOAuthResult() if(result) last is true");

        } else {
            // A failed handshake ends the connection with status 0.
            nutDeviceController.terminateConnection(true, 0);

            Log.v(TAG, "onOAuthResult() if(result) last is false");

        }
    }

    @Override
    public void onClickDeviceEvent(NutDeviceController nutDeviceController, byte key) {
        // Forwards the raw key byte as action in message 70, whether or not the controller is
        // cached.
        Message msg = obtainDefaultMsg(nutDeviceController, 70);
        msg.getData().putByte("action", key);
        sendMessage(msg);
    }

    @Override
    public void onBatteryChanged(NutDeviceController nutDeviceController, int battery) {
        // Battery levels of uncached controllers are not reported.
        if (isDeviceBound(nutDeviceController)) {
            Message msg = obtainDefaultMsg(nutDeviceController, 50);
            msg.getData().putInt("battery", battery);
            sendMessage(msg);
        }
    }

    /**
     * Bound means present in the cache; containsValue compares with equals and walks every entry.
     */
    private boolean isDeviceBound(NutDeviceController deviceController) {
        return mCachedNutDeviceControllers.containsValue(deviceController);
    }

    @Override
    public void onReceiveResponse(NutDeviceController nutDeviceController, byte[] data) {
        // Raw response bytes go to the client in message 55.
        Message msg = obtainDefaultMsg(nutDeviceController, 55);
        Bundle bundle = msg.getData();
        bundle.putByteArray("response", data);
        sendMessage(msg);
    }

    @Override
    public void onReadDeviceConfigs(NutDeviceController nutDeviceController) {
        byte[] deviceConfigs = nutDeviceController.getDeviceConfigs();
        // Configs shorter than 12 bytes are ignored, since bytes up to index 11 are read below.
        if (TypeConvertUtils.isEmpty(deviceConfigs) || deviceConfigs.length < 12) {
            return;
        }
        byte[] tempBytes = new byte[2];
        tempBytes[0] = deviceConfigs[4];
        tempBytes[1] = deviceConfigs[5];
        int minInterval = (int) TypeConvertUtils.convertByteArrayToLong(tempBytes);
        tempBytes[0] = deviceConfigs[6];
        tempBytes[1] = deviceConfigs[7];
        int maxInterval = (int) TypeConvertUtils.convertByteArrayToLong(tempBytes);
        int delay = (int) TypeConvertUtils.convertByteArrayToLong(new byte[]{deviceConfigs[8]});
        int txPower = (int) TypeConvertUtils.convertByteArrayToLong(new byte[]{deviceConfigs[9]});
        tempBytes[0] = deviceConfigs[10];
        tempBytes[1] = deviceConfigs[11];
        int link = (int) TypeConvertUtils.convertByteArrayToLong(tempBytes);

    }

    // =============================================================
    // Send Messages to the client.
    // =============================================================

    private Message obtainDefaultMsg(NutDeviceController deviceController, int msgType) {
        // Every reply starts from a fresh bundle; device_id is filled from the controller's MAC,
        // so callers passing null, like case 20, supply the bundle themselves.
        Message msg = Message.obtain(null, msgType);
        Bundle bundle = new Bundle();
        if (deviceController != null) {
            String deviceId = TypeConvertUtils.convertMacAddressToDeviceId(
                    deviceController.getBluetoothDevice().getAddress());
            bundle.putString("device_id", deviceId);
        }
        msg.setData(bundle);
        return msg;
    }

    private void sendMessage(Message msg) {
        // Without a registered client, replies are dropped.
        if (mClientMessenger == null) {
            return;
        }

        // A RemoteException, such as when the client process is gone, is logged and the message is
        // lost.
        try {
            mClientMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, String.format("send message to client exception %s", e.getMessage()));
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Asks RestartBleServiceBroadcast to bring the service back when the app's task is
        // removed.
        restartThisService();
        super.onTaskRemoved(rootIntent);
    }

    private void restartThisService() {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("restartBleService");
        // The explicit class means only that receiver gets the restartBleService action.
        broadcastIntent.setClass(this, RestartBleServiceBroadcast.class);

        this.sendBroadcast(broadcastIntent);

    }

}
