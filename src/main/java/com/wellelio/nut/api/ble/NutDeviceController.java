/*
 * Drives one Bluetooth LE GATT connection to a single device and acts as its own
 * BluetoothGattCallback. connect() opens the link. Once connected, it waits briefly, asks for
 * service discovery and then chains reads and notification set-ups in a fixed order: hardware,
 * firmware and manufacturer strings, then the phone-alert notification when that service exists,
 * then the command and battery notifications, and finally it reports authorization success to the
 * NewOauthHandler. Discovery and authorization timeouts and periodic RSSI reads run on a scheduled
 * pool, but they only post messages to a main-looper Handler, which does the actual work. Commands
 * are byte arrays whose first byte is the command type, and write acknowledgements are routed by
 * that byte to listeners held in fields.
 */
package com.wellelio.nut.api.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.wellelio.nut.api.ble.callback.DeviceNotifyDataListener;
import com.wellelio.nut.api.ble.oauth.NewOauthHandler;
import com.wellelio.nut.api.ble.oauth.OauthHandler;
import com.wellelio.nut.api.ble.util.TypeConvertUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static com.wellelio.nut.api.ble.GattAttributes.BATTERY;
import static com.wellelio.nut.api.ble.GattAttributes.DESCRIPTOR;
import static com.wellelio.nut.api.ble.GattAttributes.FIRMWARE_VERSION;
import static com.wellelio.nut.api.ble.GattAttributes.HARDWARE_VERSION;
import static com.wellelio.nut.api.ble.GattAttributes.MANUFACTURER_NAME;
import static com.wellelio.nut.api.ble.GattAttributes.OAUTH_READ_RANDOM;
import static com.wellelio.nut.api.ble.GattAttributes.OAUTH_WRITE_PWD;
import static com.wellelio.nut.api.ble.GattAttributes.PHONE_ALERT;
import static com.wellelio.nut.api.ble.GattAttributes.SERVICE_BATTERY;
import static com.wellelio.nut.api.ble.GattAttributes.SERVICE_DEVICE_INFO;
import static com.wellelio.nut.api.ble.GattAttributes.SERVICE_OAUTH;
import static com.wellelio.nut.api.ble.GattAttributes.SERVICE_PHONE_ALERT;
import static com.wellelio.nut.api.ble.GattAttributes.WRITE_COMMAND;

/**
 * Each GATT step is started from the callback of the step before it, so the order of calls inside
 * these callbacks is what keeps the connection sequence moving.
 */
public class NutDeviceController extends BluetoothGattCallback {

    public interface ReadRemoteRssiCallback{
        void onReadRemoteRssi(int rssi);
    }

    public interface ReadDeviceConfigsListener{
        void onReadDeviceConfigs(NutDeviceController deviceController);
    }

    public interface ResetDeviceListener{
        void resetResult(NutDeviceController deviceController, boolean successful);
    }

    public interface DeviceStateChangeListener{
        void onDeviceStateChanged(NutDeviceController deviceController, int state, int errorCode);
    }

    public interface DeviceAlertListener{
        void onDeviceAlert(NutDeviceController controller, boolean result);
    }

    public interface WriteBeaconUUIDListener{
        void onWriteBeaconUUID(NutDeviceController controller, boolean result, byte[] uuid);
    }

    public interface WriteBeaconMajorMinorListener{
        void onWriteBeaconMajorMinor(NutDeviceController controller, boolean result, int major, int minor);
    }

    public interface WriteDFUModeListener{
        void onWriteDFUMode(NutDeviceController controller, boolean result, int errorCode);
    }

    /**
     * Transient and connected states are negative and disconnected is 0, which is also the int
     * default, so a new controller reads as disconnected.
     */
    public static final int STATE_CONNECTING = -1;
    public static final int STATE_CONNECTED = -2;
    public static final int STATE_DISCONNECTING = -3;
    public static final int STATE_DISCONNECTED = 0;

    /** The time period for discovering services. */
    private static final int DISCOVER_SERVICE_PERIOD = 10 * 1000; // 10s

    private static final int OAUTH_PERIOD = 10 * 1000; // 10s

    /** The interval time to read device rssi after each read rssi. */
    private static final long RSSI_UPDATE_TIME_INTERVAL = 2500;

    /**
     * What codes MyHandler switches on; all of them are handled on the main looper.
     */
    private static final int MSG_DISCOVER_SERVICE_TIMEOUT = 1000;
    private static final int MSG_OAUTH_TIMEOUT = 1001;
    private static final int MSG_READ_RSSI = 1002;
    private static final int MSG_RESEND_COMMAND = 1003;
    private static final int MSG_SET_DISCONNECTED = 1004;

    /**
     * First byte of a command array; onCharacteristicWrite switches on this byte to find the
     * listener to call.
     */
    private static final byte COMMAND_SHUTDOWN_DEVICE = 6;
    private static final byte COMMAND_READ_DEVICE_CONFIGS = 28;
    private static final byte COMMAND_WRITE_ALERT_TIME = 37;
    private static final byte COMMAND_WRITE_BEACON_UUID = 0x20;
    private static final byte COMMAND_WRITE_BEACON_MAJOR_MINOR = 0x21;
    private static final byte COMMAND_SWITCH_DFU_MODE = 0x22;

    /**
     * Set to null by shutDownScheduleService, so after that call no later connection can schedule
     * its timeouts or RSSI reads.
     */
    private ScheduledExecutorService mScheduledExecutorService;

    private String mHardwareVersion = null;
    private String mFirmwareVersion = null;
    private String mManufactureName = null;
    /**
     * Payload of the last 0x1D notification on OAUTH_READ_RANDOM, with the type byte removed.
     */
    private byte[] mDeviceConfigs;

    /** Connection state. */
    private int mState;

    /** Nut auto reconnect. */
    private boolean mIsAutoConnect = false;

    /** Is waiting sending disconnect message to device. */
    private boolean mIsDelayingSendDisconnectMsg = false;

    /** Whether device disconnected message has been alerted. */
    private boolean mIsDisconnectAlerted = true;

    /**
     * Holds the first battery byte as a signed Java byte, and stays 0 until the first battery read
     * or notification arrives.
     */
    private int mBattery = 0;

    private Context mContext;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothGatt mBluetoothGatt;
    private DeviceStateChangeListener mStateChangeListener;

    private DeviceNotifyDataListener mDeviceNotifyDataListener;

    private OauthHandler mOauthHandler;

    private ResetDeviceListener mResetDeviceListener;
    private ReadRemoteRssiCallback mReadRemoteRssiCallback;
    private ReadDeviceConfigsListener mReadDeviceConfigsListener;
    private DeviceAlertListener mDeviceAlertListener;
    private WriteBeaconUUIDListener mWriteBeaconUUIDListener;
    private WriteBeaconMajorMinorListener mWriteBeaconMajorMinorListener;
    private WriteDFUModeListener mWriteDFUModeListener;

    private ReadRssiRunnable mReadRssiRunnable;
    private ScheduledFuture mScheduledFutureReadRssi;
    private DiscoverServiceTimeoutRunnable mDiscoverServiceTimeoutRunnable;
    private OauthTimeoutRunnable mOauthTimeoutRunnable;
    private ScheduledFuture mScheduledFutureDiscoverTimeout;
    private ScheduledFuture mScheduledFutureOauthTimeout;

    /**
     * Last ring or quit-ring command sent by setDeviceImmediateAlertEnabled. It is kept until
     * removeCachedCommand is called with the same type byte, and MSG_RESEND_COMMAND writes it
     * again.
     */
    private byte[] mCachedCommand = null;

    private MyHandler mHandler;

    /**
     * Only wires up state; no connection starts until connect(). The three timeout and RSSI
     * runnables share the one main-looper handler.
     */
    public NutDeviceController(Context context, BluetoothDevice device, boolean isAutoConnect,
                               DeviceStateChangeListener stateChangeListener){
        mContext = context;
        mBluetoothDevice = device;
        mIsAutoConnect = isAutoConnect;
        mStateChangeListener = stateChangeListener;
        mScheduledExecutorService = Executors.newScheduledThreadPool(3);
        mHandler = new MyHandler(this);
        mDiscoverServiceTimeoutRunnable = new DiscoverServiceTimeoutRunnable(mHandler);
        mOauthTimeoutRunnable = new OauthTimeoutRunnable(mHandler);
        mReadRssiRunnable = new ReadRssiRunnable(mHandler);
    }

    /**
     * Each call builds a fresh NewOauthHandler; startOauth casts to that class. A delayed
     * MSG_SET_DISCONNECTED left by an earlier terminateConnection is removed first, so it cannot
     * overwrite the new connecting state. connectGatt gets autoConnect false, and mIsAutoConnect
     * is not read here.
     */
    public void connect(DeviceNotifyDataListener deviceNotifyDataListener,
                        OauthHandler.OauthDeviceResultListener oauthDeviceResultListener){
        mDeviceNotifyDataListener = deviceNotifyDataListener;
        mOauthHandler = new NewOauthHandler(this, oauthDeviceResultListener);
        mHandler.removeMessages(MSG_SET_DISCONNECTED);
        setState(STATE_CONNECTING, 0);
        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, this);
    }

    public Context getContext(){
        return mContext;
    }

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public String getManufactureName() {
        return mManufactureName;
    }

    public int getBattery() {
        return mBattery;
    }

    public byte[] getDeviceConfigs(){
        return mDeviceConfigs;
    }

    /**
     * Synchronized, and the listener is called only when the value changes. For example, two
     * setState(STATE_DISCONNECTED, e) calls produce one callback, and the errorCode of the second
     * call is dropped.
     */
    private synchronized void setState(int state, int errorCode){
        if(mState != state){
            mState = state;
            if(mStateChangeListener != null){
                mStateChangeListener.onDeviceStateChanged(this, state, errorCode);
            }
        }
    }

    public int getState(){
        return mState;
    }

    public BluetoothDevice getBluetoothDevice(){
        return mBluetoothDevice;
    }

    public void setAutoConnect(boolean isAutoConnect) {
        mIsAutoConnect = isAutoConnect;
    }

    public boolean isAutoConnect() {
        return mIsAutoConnect;
    }

    public void setDelayingSendDisconnectMsg(boolean isSend) {
        mIsDelayingSendDisconnectMsg = isSend;
    }

    public boolean isDelayingSendDisconnectMsg() {
        return mIsDelayingSendDisconnectMsg;
    }

    public void setDisconnectAlerted(boolean isAlerted) {
        mIsDisconnectAlerted = isAlerted;
    }

    public boolean isDisconnectAlerted() {
        return mIsDisconnectAlerted;
    }

    public OauthHandler getOauthHandler(){
        return mOauthHandler;
    }

    /**
     * Timeouts are cancelled first so that they cannot fire and start a second termination. Then
     * the oauth handler is aborted, listeners are cleared, and disconnect() moves the state to
     * STATE_DISCONNECTING. With isWaitCallback true, the final STATE_DISCONNECTED is left to
     * onConnectionStateChange.
     */
    public void terminateConnection(boolean isWaitCallback, int errorCode) {
        // Remove pending timeouts.
        removeDiscoverServiceTimeoutRunnable();
        removeOauthTimeoutRunnable();

        // Release resource
        if(mOauthHandler != null) {
            mOauthHandler.abort();
            mOauthHandler = null;
        }

        // Unregister listeners.
        unRegisterListener();

        // Disconnecting
        disconnect();

        if (!isWaitCallback){
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Don't block the main thread: set the state to disconnected once the wait is over.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_DISCONNECTED, errorCode, 0), 3100 + 100);
                return;
            }
            // Off the main thread, the caller blocks for up to 3200 ms. wait() releases this
            // monitor, so synchronized setState calls from callbacks can still run during the
            // wait.
            try {
                synchronized (this){
                    wait(3100 + 100);
                }
            } catch (InterruptedException e) {
            }

            // Set state to disconnected.
            setState(STATE_DISCONNECTED, errorCode);
        }
    }

    /**
     * Releases the GATT client. After this, getCharacteristic sees no GATT and terminates the
     * connection if the state is not disconnected.
     */
    public void close(){
        if(mBluetoothGatt != null){
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Asks the platform to drop its cached services for this device, so the next discovery reads
     * them fresh.
     */
    public void clearCache() {
        if(mBluetoothGatt != null){
            refreshDeviceCache(mBluetoothGatt);
        }
    }

    private void disconnect() {
        setState(STATE_DISCONNECTING, 0);
        if(mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
        }
    }

    private void unRegisterListener(){
        mResetDeviceListener = null;
        mDeviceNotifyDataListener = null;
        stopMonitoringRssiValue();
        mReadDeviceConfigsListener = null;
    }

    public void shutDownScheduleService() {
        if (mScheduledExecutorService != null){
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService = null;
        }
    }

    /**
     * Looks up BluetoothGatt's non-public refresh() method by reflection and calls it. Any
     * failure, including a missing method, is caught and only printed.
     */
    private void refreshDeviceCache(BluetoothGatt gatt) {
        try {
            final Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                refresh.invoke(gatt);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses only the device, matching equals, so two controllers for the same BluetoothDevice hash
     * and compare alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 2;
        result = prime * result + ((mBluetoothDevice == null) ? 0 : mBluetoothDevice.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Controllers are equal when both devices are null, or when both are non-null and equal.
        if (!(o instanceof NutDeviceController))
            return false;
        if (o == this)
            return true;
        NutDeviceController nutDevice = (NutDeviceController) o;
        BluetoothDevice device = nutDevice.getBluetoothDevice();
        if (mBluetoothDevice == null && device == null)
            return true;
        if (mBluetoothDevice != null && device != null) {
            return mBluetoothDevice.equals(device);
        } else {
            return false;
        }
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        // On connect, the GATT is stored first because every later step reads mBluetoothGatt
        // rather than the gatt parameter.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mBluetoothGatt = gatt;

            setState(STATE_CONNECTED, status);

            // Blocks the callback thread for 800 ms before discovery starts.
            try {
                synchronized (this) {
                    wait(600 + 200);
                }
            } catch (InterruptedException e) {
            }

            // Clears any earlier discovery timeout so that only one is ever pending.
            removeDiscoverServiceTimeoutRunnable();

            // Discovery is requested from the main looper. If it cannot start, or the GATT was
            // cleared meanwhile, the link ends with the connect status as the error code.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean success = mBluetoothGatt != null && mBluetoothGatt.discoverServices();
                    if (!success) {
                        terminateConnection(false, status);
                    }
                }
            });

            // If onServicesDiscovered has not arrived within 10 s, MSG_DISCOVER_SERVICE_TIMEOUT
            // ends the connection with ERROR_CONNECT_TIMEOUT.
            mScheduledFutureDiscoverTimeout = mScheduledExecutorService.schedule(mDiscoverServiceTimeoutRunnable,
                    DISCOVER_SERVICE_PERIOD, TimeUnit.MILLISECONDS);
        } else {
            // Any other new state counts as disconnected. The state is set before cleanup, so a
            // MSG_SET_DISCONNECTED that arrives later from terminateConnection does nothing,
            // because setState ignores unchanged values. Unlike terminateConnection, it does not
            // call disconnect().
            setState(STATE_DISCONNECTED, status);
            // Remove pending timeouts.
            removeDiscoverServiceTimeoutRunnable();
            removeOauthTimeoutRunnable();

            // Release resource
            if (mOauthHandler != null) {
                mOauthHandler.abort();
                mOauthHandler = null;
            }

            // Unregister listeners.
            unRegisterListener();
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {

        gatt.getServices();

        removeDiscoverServiceTimeoutRunnable();

        // On success, the device-info chain starts and a 10 s authorization timeout is armed. The
        // first later read, change or descriptor-write callback cancels it, and nothing rearms it,
        // so the timeout covers only the wait for that first response.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            readAndWriteCharacterSerially();
            mScheduledFutureOauthTimeout = mScheduledExecutorService.schedule(mOauthTimeoutRunnable,
                    OAUTH_PERIOD, TimeUnit.MILLISECONDS);
        } else {
            terminateConnection(false, status);
        }
    }

    /**
     * Picks the first step of the chain; each later step is started from a callback. With hardware
     * version present, the order is hardware, then firmware, then manufacturer if present, then
     * startOauthOrSetPhoneAlert. With only firmware present, the chain starts at firmware. With
     * neither present, it goes straight to the alert or authorization step.
     */
    private void readAndWriteCharacterSerially(){
        if(isContainService(SERVICE_DEVICE_INFO)){
            if(isContainCharacteristic(SERVICE_DEVICE_INFO, HARDWARE_VERSION)){
                readDeviceInfo(HARDWARE_VERSION);
            }else if(isContainCharacteristic(SERVICE_DEVICE_INFO, FIRMWARE_VERSION)){
                readDeviceInfo(FIRMWARE_VERSION);
            }else{
                startOauthOrSetPhoneAlert();
            }
        }else{
            startOauthOrSetPhoneAlert();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // The value is stored without checking status, and the next read is issued from this
        // callback so that reads stay one at a time.
        final UUID uuid = characteristic.getUuid();

        removeOauthTimeoutRunnable();

        if (HARDWARE_VERSION.equals(uuid)) {
            setDeviceInfo(uuid, characteristic.getValue());
            // Firmware is read next without checking that it exists. If it is missing,
            // readDeviceInfo ends the connection with ERROR_CHARACTERISTIC_NOT_FOUND.
            readDeviceInfo(FIRMWARE_VERSION);
        } else if (FIRMWARE_VERSION.equals(uuid)) {
            setDeviceInfo(uuid, characteristic.getValue());
            if(isContainCharacteristic(SERVICE_DEVICE_INFO, MANUFACTURER_NAME)){
                readDeviceInfo(MANUFACTURER_NAME);
            }else{
                startOauthOrSetPhoneAlert();
            }
        } else if (MANUFACTURER_NAME.equals(uuid)) {
            setDeviceInfo(uuid, characteristic.getValue());
            startOauthOrSetPhoneAlert();
        } else if (BATTERY.equals(uuid)) {
            // A battery read result goes through the same path as a battery notification.
            onCharacteristicChanged(gatt, characteristic);
        }
    }

    /**
     * Both branches end in startOauth. With the phone-alert service present, it is reached from
     * onDescriptorWrite once the PHONE_ALERT descriptor write completes.
     */
    private void startOauthOrSetPhoneAlert(){
        if(isContainService(SERVICE_PHONE_ALERT)){
            setPhoneAlert();
        }else{
            startOauth();
        }
    }

    /**
     * A present service without this characteristic ends the connection. Otherwise the descriptor
     * write that follows drives the chain forward.
     */
    private void setPhoneAlert(){
        BluetoothGattCharacteristic phoneAlertCharacteristic = getCharacteristic(SERVICE_PHONE_ALERT, PHONE_ALERT);
        if (phoneAlertCharacteristic == null) {
            terminateConnection(false, BleService.ERROR_CHARACTERISTIC_NOT_FOUND);
            return;
        }
        setCharacteristicNotification(phoneAlertCharacteristic, true);
    }

    /**
     * Enables notifications on WRITE_COMMAND and then BATTERY. The cast to NewOauthHandler holds
     * because connect() always creates that class.
     */
    private void startOauth(){
        setNewOauthNotify();
        setBatteryNotification();
        // A missing service or characteristic has terminated the connection and released the handler.
        if (mOauthHandler != null) {
            ((NewOauthHandler) mOauthHandler).notifyOauthResult(true);
        }
    }

    /**
     * Decodes the bytes as US-ASCII; for example, {0x31, 0x2E, 0x30} becomes "1.0". Null data or
     * an empty result is ignored and keeps the previous value. The manufacturer name is stored but
     * not sent to the listener.
     */
    private void setDeviceInfo(UUID uuid, byte[] data) {

        if (data != null) {
            String result = null;
            try {
                result = new String(data, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                //Do nothing.
            }

            if(TextUtils.isEmpty(result)){
                return;
            }

            if (HARDWARE_VERSION.equals(uuid)) {
                mHardwareVersion = result;
                if (mDeviceNotifyDataListener != null) {
                    mDeviceNotifyDataListener.onDeviceHardware(this, result);
                }
            } else if (FIRMWARE_VERSION.equals(uuid)) {
                mFirmwareVersion = result;
                if (mDeviceNotifyDataListener != null) {
                    mDeviceNotifyDataListener.onDeviceFirmware(this, result);
                }
            } else if (MANUFACTURER_NAME.equals(uuid)) {
                mManufactureName = result;
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only WRITE_COMMAND writes are handled here. Writes made by writeCharacteristicValue go
        // to OAUTH_WRITE_PWD and get no acknowledgement here.
        if (characteristic.getUuid().equals(WRITE_COMMAND)) {
            final byte[] data = characteristic.getValue();
            // A successful shutdown write turns off auto-connect and reports a reset. A failed
            // write does not call the reset listener from here.
            if(data[0] == COMMAND_SHUTDOWN_DEVICE){
                if(mResetDeviceListener != null && status == BluetoothGatt.GATT_SUCCESS) {
                    mIsAutoConnect = false;
                    mResetDeviceListener.resetResult(this, true);
                }
            }
            boolean result = status == BluetoothGatt.GATT_SUCCESS;
            switch (data[0]) {
                // Types 0 and 1 are the single-byte values written by
                // setDeviceDisconnectImmediateAlertEnabled.
                case 0:
                case 1:
                    if (mDeviceAlertListener != null) {
                        mDeviceAlertListener.onDeviceAlert(this, result);
                    }
                    break;
                case COMMAND_WRITE_BEACON_UUID:
                    if (mWriteBeaconUUIDListener != null) {
                        // Bytes 1 through 16 are the UUID bytes that setBeaconUUID placed after
                        // the type byte.
                        mWriteBeaconUUIDListener.onWriteBeaconUUID(this, result, Arrays.copyOfRange(data, 1, 17));
                    }
                    break;
                case COMMAND_WRITE_BEACON_MAJOR_MINOR:
                    if (mWriteBeaconMajorMinorListener != null) {
                        // Bytes 1-2 and 3-4 carry major and minor, high byte first, as
                        // setBeaconMajorMinor writes them, and TypeConvertUtils turns them back
                        // into ints.
                        mWriteBeaconMajorMinorListener.onWriteBeaconMajorMinor(this, result,
                                TypeConvertUtils.byteArrayToInt(Arrays.copyOfRange(data, 1, 3)),
                                TypeConvertUtils.byteArrayToInt(Arrays.copyOfRange(data, 3, 5)));
                    }
                    break;
                case COMMAND_SWITCH_DFU_MODE:
                    if (mWriteDFUModeListener != null) {
                        mWriteDFUModeListener.onWriteDFUMode(this, result, status);
                    }
                    break;
            }
            // Every command write is also passed to the oauth handler as a pair of type byte and
            // status. The status is narrowed to a byte, so 0 stays 0 and 133 becomes -123.
            if (mOauthHandler != null) {
                byte[] results = new byte[2];
                results[0] = data[0];
                results[1] = (byte) (status);
                mOauthHandler.handleDeviceResponse(gatt.getDevice().getAddress(), results);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // Any notification counts as a response and cancels the authorization timeout.
        removeOauthTimeoutRunnable();

        final UUID uuid = characteristic.getUuid();
        final byte[] data = characteristic.getValue();

        // Data that TypeConvertUtils.isEmpty rejects is dropped before data[0] is read.
        if(TypeConvertUtils.isEmpty(data)){
            return;
        }

        if(OAUTH_READ_RANDOM.equals(uuid)){
            // The first byte is the notification type; the rest is its payload.
            byte type = data[0];
            switch(type){
                case 0x1B:
                    // Ignored.
                    break;

                case 0x1D:
                    // Get device configs.
                    mDeviceConfigs = new byte[data.length - 1];
                    System.arraycopy(data, 1, mDeviceConfigs, 0, mDeviceConfigs.length);
                    if(mReadDeviceConfigsListener != null){
                        mReadDeviceConfigsListener.onReadDeviceConfigs(this);
                    }
                    break;

                default:
                    // Every other type on this characteristic is handed whole, type byte included,
                    // to the oauth handler.
                    if (mOauthHandler != null) {
                        mOauthHandler.handleDeviceResponse(gatt.getDevice().getAddress(), data);
                    }
                    break;
            }
        }else if(BATTERY.equals(uuid)){
            // A Java byte is signed, so raw values above 127 appear negative here.
            mBattery = data[0];
            // A value of -128 is not reported.
            if(mDeviceNotifyDataListener != null && mBattery != -128){
                mDeviceNotifyDataListener.onBatteryChanged(this, mBattery);
            }
        }else if(WRITE_COMMAND.equals(uuid)){
            // Notifications on the command characteristic also go to the oauth handler.
            if (mOauthHandler != null) {
                mOauthHandler.handleDeviceResponse(gatt.getDevice().getAddress(), data);
            }
        }
    }

    /**
     * Forwards a click event only while a GATT client exists and a data listener is registered.
     */
    public void notifyClickDeviceEvent(byte eventType){
        if(mBluetoothGatt != null){
            if(mDeviceNotifyDataListener != null){
                mDeviceNotifyDataListener.onClickDeviceEvent(this, eventType);
            }
        }
    }

    public void notifyDeviceResponse(byte[] data){
        if(mDeviceNotifyDataListener != null){
            mDeviceNotifyDataListener.onReceiveResponse(this, data);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Do nothing.
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        // The completed descriptor write is identified by its characteristic. A write to the
        // WRITE_COMMAND descriptor takes neither branch.
        final UUID uuid = descriptor.getCharacteristic().getUuid();

        removeOauthTimeoutRunnable();

        // Finishing the phone-alert subscription moves on to authorization.
        if (uuid.equals(PHONE_ALERT)) {
            startOauth();
        }else if(uuid.equals(BATTERY)){
            // Finishing the battery subscription runs readAndWriteCharacterSerially again, which
            // starts the device-info reads anew.
            readAndWriteCharacterSerially();
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        // Do nothing.
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // A failed RSSI read ends the connection with the GATT status as its error code.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (mReadRemoteRssiCallback != null) {
                mReadRemoteRssiCallback.onReadRemoteRssi(rssi);
            }
        } else {
            terminateConnection(false, status);
        }
    }

    /**
     * Runs on the main looper through MSG_READ_RSSI. If the GATT is gone while the state still
     * says connected, the connection is ended with ERROR_GATT_DISCONNECT. Otherwise a missing GATT
     * or a disconnected state simply stops.
     */
    private void readRssi() {
        if (mState == STATE_DISCONNECTED || mBluetoothGatt == null) {
            if (mBluetoothGatt == null && mState == STATE_CONNECTED) {
                terminateConnection(false, BleService.ERROR_GATT_DISCONNECT);
            }

            // If has disconnected device, don't read rssi anymore.
            return;
        }

        // A false return means the read could not be queued, and no onReadRemoteRssi will follow.
        if (!mBluetoothGatt.readRemoteRssi()) {
            terminateConnection(false, BleService.ERROR_READ_RSSI_ERROR);
        }
    }

    /**
     * One-shot read. The callback stays registered until stopMonitoringRssiValue or
     * unRegisterListener clears it, so later periodic results also reach it.
     */
    public void readRssiValue(ReadRemoteRssiCallback readRemoteRssiCallback) {
        mReadRemoteRssiCallback = readRemoteRssiCallback;
        readRssi();
    }

    void startMonitoringRssiValue(ReadRemoteRssiCallback readRemoteRssiCallback) {
        // Cancels any earlier schedule so that only one periodic RSSI task exists.
        stopMonitoringRssiValue();
        mReadRemoteRssiCallback = readRemoteRssiCallback;
        readPeriodicallyRssiValue();
    }

    private void readPeriodicallyRssiValue() {
        if (mState == STATE_DISCONNECTED || mBluetoothGatt == null) {
            if (mBluetoothGatt == null && mState == STATE_CONNECTED) {
                terminateConnection(false, BleService.ERROR_GATT_DISCONNECT);
            }

            // If has disconnected device, don't read rssi anymore.
            return;
        }

        // Starts at once, then waits 2500 ms after each run ends. Each run only posts
        // MSG_READ_RSSI, so the reads themselves happen on the main thread.
        mScheduledFutureReadRssi = mScheduledExecutorService.scheduleWithFixedDelay(mReadRssiRunnable, 0, RSSI_UPDATE_TIME_INTERVAL,
                TimeUnit.MILLISECONDS);
    }

    public void stopMonitoringRssiValue() {
        // The callback is cleared before cancelling, so an RSSI result still in flight is dropped.
        mReadRemoteRssiCallback = null;
        if (mScheduledFutureReadRssi != null) {
            mScheduledFutureReadRssi.cancel(true);
            mScheduledFutureReadRssi = null;
        }
    }

    /**
     * Five bytes: the type byte followed by four zeros. The outcome arrives in
     * onCharacteristicWrite, which tells the reset listener on success.
     */
    public void shutdownDevice(){
        byte[] data = new byte[5];
        data[0] = COMMAND_SHUTDOWN_DEVICE;

        BluetoothGattCharacteristic command = getCharacteristic(SERVICE_OAUTH, WRITE_COMMAND);
        if (command == null) {
            return;
        }
        command.setValue(data);
        mBluetoothGatt.writeCharacteristic(command);
    }

    /**
     * Clears only when the type matches the cached first byte. For example, with ring cached, a
     * quit-ring acknowledgement leaves the cache and the resend timer in place.
     */
    public void removeCachedCommand(byte commandType){
        if(mCachedCommand == null || commandType != mCachedCommand[0]){
            return;
        }

        if(mHandler != null) {
            mHandler.removeMessages(MSG_RESEND_COMMAND);
        }
        mCachedCommand = null;
    }

    /**
     * Writes the cached command again but does not re-arm the timer, so each
     * setDeviceImmediateAlertEnabled call produces at most one resend.
     */
    public void resendCachedCommand(){
        if(mCachedCommand != null) {
            setDeviceImmediateAlertEnabledForNewOauth(mCachedCommand);
        }
    }

    /**
     * Shared writer for WRITE_COMMAND, also used by the beacon and DFU commands. If the
     * characteristic is missing it returns quietly, although getCharacteristic may already have
     * ended the connection for a missing service.
     */
    private void setDeviceImmediateAlertEnabledForNewOauth(byte[] data){
        BluetoothGattCharacteristic command = getCharacteristic(SERVICE_OAUTH, WRITE_COMMAND);
        if (command == null) {
            return;
        }
        command.setValue(data);
        mBluetoothGatt.writeCharacteristic(command);
    }

    public void setDeviceImmediateAlertEnabled(boolean enabled){
        byte[] data = enabled ? new byte[]{NewOauthHandler.COMMAND_RING} : new byte[]{NewOauthHandler.COMMAND_QUIT_RING};
        setDeviceImmediateAlertEnabledForNewOauth(data);

        // Caches the command so that MSG_RESEND_COMMAND can write it again after 3 s unless
        // removeCachedCommand clears it first.
        mCachedCommand = data;
        // Resend the command unless it is acknowledged in time.
        mHandler.removeMessages(MSG_RESEND_COMMAND);
        mHandler.sendEmptyMessageDelayed(MSG_RESEND_COMMAND, 3000);
    }

    public void setDeviceDisconnectImmediateAlertEnabled(boolean enabled){
        BluetoothGattCharacteristic command = getCharacteristic(SERVICE_OAUTH, WRITE_COMMAND);
        if (command == null) {
            return;
        }
        // One byte, 1 or 0. The acknowledgement reaches DeviceAlertListener through the type 0/1
        // case of onCharacteristicWrite.
        byte[] data = enabled ? new byte[]{1} : new byte[]{0};
        command.setValue(data);
        mBluetoothGatt.writeCharacteristic(command);
    }

    public void setDeviceAlert(boolean enabled, DeviceAlertListener deviceAlertListener){
        mDeviceAlertListener = deviceAlertListener;
        setDeviceDisconnectImmediateAlertEnabled(enabled);
    }

    public void setBeaconUUID(String uuid, WriteBeaconUUIDListener writeBeaconUUIDListener){
        // Dashes are removed and the rest parsed as hex, which must give exactly 16 bytes (32 hex
        // digits). On failure, the passed listener gets false and null immediately, and the stored
        // listener stays as it was.
        byte[] uuidBytes = TypeConvertUtils.hexStringToByteArray(uuid.replace("-", ""));
        if (uuidBytes == null || uuidBytes.length != 16) {
            writeBeaconUUIDListener.onWriteBeaconUUID(this, false, null);
            return;
        }
        mWriteBeaconUUIDListener = writeBeaconUUIDListener;
        byte[] data = new byte[17];
        data[0] = COMMAND_WRITE_BEACON_UUID;
        System.arraycopy(uuidBytes, 0, data, 1, uuidBytes.length);
        setDeviceImmediateAlertEnabledForNewOauth(data);
    }

    public void setBeaconMajorMinor(int major, int minor, WriteBeaconMajorMinorListener writeBeaconMajorMinorListener){
        mWriteBeaconMajorMinorListener = writeBeaconMajorMinorListener;
        // Each value is written high byte first and cut to 16 bits. For example, major 258 becomes
        // 0x01, 0x02, and 65536 becomes 0x00, 0x00.
        setDeviceImmediateAlertEnabledForNewOauth(new byte[]{COMMAND_WRITE_BEACON_MAJOR_MINOR,
                (byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor});
    }

    public void setDeviceDFUMode(WriteDFUModeListener writeDFUModeListener){
        mWriteDFUModeListener = writeDFUModeListener;
        setDeviceImmediateAlertEnabledForNewOauth(new byte[]{COMMAND_SWITCH_DFU_MODE});
    }

    /**
     * The result comes from onCharacteristicWrite, or from whoever calls notifyDeleteDeviceResult.
     */
    public void resetDevicePassword(ResetDeviceListener resetDeviceListener) {
        mResetDeviceListener = resetDeviceListener;
        shutdownDevice();
    }

    public void notifyDeleteDeviceResult(boolean isSuccess){
        if(mResetDeviceListener != null) {
            mResetDeviceListener.resetResult(this, isSuccess);
        }
    }

    /**
     * A missing characteristic or service ends the connection. Otherwise the read result continues
     * the chain in onCharacteristicRead.
     */
    private void readDeviceInfo(UUID uuid){

        BluetoothGattCharacteristic commandForReadDeviceVersion
                = getCharacteristic(SERVICE_DEVICE_INFO, uuid);
        if (commandForReadDeviceVersion == null) {
            terminateConnection(false, BleService.ERROR_CHARACTERISTIC_NOT_FOUND);
            return;
        }
        mBluetoothGatt.readCharacteristic(commandForReadDeviceVersion);
    }

    /**
     * The result arrives in onCharacteristicRead and is handled as a battery notification.
     */
    protected void readBattery() {
        BluetoothGattCharacteristic batteryInfo = getCharacteristic(SERVICE_BATTERY, BATTERY);
        if (batteryInfo == null) {
            terminateConnection(false, BleService.ERROR_CHARACTERISTIC_NOT_FOUND);
            return;
        }
        mBluetoothGatt.readCharacteristic(batteryInfo);
    }

    protected void writeDeviceAlertTime(int alertTimeValue){
        byte[] cmdValue = new byte[2];
        cmdValue[0] = COMMAND_WRITE_ALERT_TIME; // command type.
        // Byte.valueOf parses the decimal text, so 30 gives {37, 30}, and values outside -128..127
        // throw NumberFormatException.
        cmdValue[1] = Byte.valueOf("" + alertTimeValue); // alert time value.
        writeCharacteristicValue(cmdValue);
    }

    /**
     * Runs on a pool thread and only posts a message, so the timeout's terminateConnection runs on
     * the main looper and takes the delayed-message path there.
     */
    private static class DiscoverServiceTimeoutRunnable implements Runnable {
        private MyHandler mHandler;
        public DiscoverServiceTimeoutRunnable(MyHandler handler){
            mHandler = handler;
        }
        @Override
        public void run() {
            mHandler.sendEmptyMessage(MSG_DISCOVER_SERVICE_TIMEOUT);
        }
    }

    private void removeDiscoverServiceTimeoutRunnable() {
        if (mScheduledFutureDiscoverTimeout != null){
            // cancel(true) is harmless if the runnable has already posted its message, but that
            // message will still end the connection.
            mScheduledFutureDiscoverTimeout.cancel(true);
            mScheduledFutureDiscoverTimeout = null;
        }
    }

    private static class OauthTimeoutRunnable implements Runnable {
        private MyHandler mHandler;
        public OauthTimeoutRunnable(MyHandler handler){
            mHandler = handler;
        }
        @Override
        public void run() {
            mHandler.sendEmptyMessage(MSG_OAUTH_TIMEOUT);
        }
    }

    /**
     * Bound to the main looper. The weak reference lets a controller with queued messages be
     * collected, and messages that arrive afterwards are dropped.
     */
    private static class MyHandler extends Handler {

        WeakReference<NutDeviceController> mReference;

        public MyHandler(NutDeviceController deviceController) {
            super(Looper.getMainLooper());
            mReference = new WeakReference<>(deviceController);
        }

        @Override
        public void handleMessage(Message msg) {
            NutDeviceController deviceController = mReference.get();
            if (deviceController == null) {
                return;
            }
            switch (msg.what) {
                case MSG_DISCOVER_SERVICE_TIMEOUT:
                case MSG_OAUTH_TIMEOUT:
                    // Both the discovery and the authorization timeout report
                    // ERROR_CONNECT_TIMEOUT.
                    deviceController.terminateConnection(false, BleService.ERROR_CONNECT_TIMEOUT);
                    break;
                case MSG_READ_RSSI:
                    deviceController.readRssi();
                    break;

                case MSG_RESEND_COMMAND:
                   deviceController.resendCachedCommand();
                    break;

                case MSG_SET_DISCONNECTED:
                    // arg1 carries the error code that terminateConnection put into the message.
                    deviceController.setState(STATE_DISCONNECTED, msg.arg1);
                    break;

                default:
            }
        }
    }

    private static class ReadRssiRunnable implements Runnable {
        private  MyHandler mHandler;
        public ReadRssiRunnable(MyHandler handler){
            mHandler = handler;
        }
        @Override
        public void run() {
            mHandler.sendEmptyMessage(MSG_READ_RSSI);
        }
    }

    private void removeOauthTimeoutRunnable() {
        if (mScheduledFutureOauthTimeout != null){
            mScheduledFutureOauthTimeout.cancel(true);
            mScheduledFutureOauthTimeout = null;
        }
    }

    /**
     * The reply arrives as a 0x1D notification on OAUTH_READ_RANDOM, which fills mDeviceConfigs
     * and calls this listener.
     */
    public void readDeviceConfigs(ReadDeviceConfigsListener readDeviceConfigsListener){
        mReadDeviceConfigsListener = readDeviceConfigsListener;
        byte[] cmdValue = new byte[1];
        cmdValue[0] = COMMAND_READ_DEVICE_CONFIGS;
        writeCharacteristicValue(cmdValue);
    }

    public void setDeviceConfigs(String configs) {
        // Write configs.
        byte[] data = TypeConvertUtils.hexStringToByteArray(configs);
        if(TypeConvertUtils.isEmpty(data)){
            return;
        }
        byte[] cmdValue = new byte[data.length + 1];
        cmdValue[0] = 0x1a;
        System.arraycopy(data, 0, cmdValue, 1, cmdValue.length - 1);
        writeCharacteristicValue(cmdValue);
    }

    /**
     * Without a GATT client or a characteristic, this does nothing. Without the configuration
     * descriptor, no descriptor write is made, so onDescriptorWrite never fires for this
     * characteristic.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if(mBluetoothGatt == null){
            return;
        }
        if (characteristic == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // The device sends notifications once its configuration descriptor says so.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * The battery characteristic is required; if it is missing, the connection ends with
     * ERROR_CHARACTERISTIC_NOT_FOUND.
     */
    private void setBatteryNotification() {
        BluetoothGattCharacteristic batteryCharacteristic = getCharacteristic(SERVICE_BATTERY, BATTERY);

        if (batteryCharacteristic == null) {
            terminateConnection(false, BleService.ERROR_CHARACTERISTIC_NOT_FOUND);
            return;
        }
        setCharacteristicNotification(batteryCharacteristic, true);
    }

    /**
     * The command characteristic is required for authorization; if it is missing, the connection
     * ends before notifications are enabled.
     */
    private void setNewOauthNotify() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(SERVICE_OAUTH, WRITE_COMMAND);

        if (characteristic == null) {
            terminateConnection(false, BleService.ERROR_CHARACTERISTIC_NOT_FOUND);
            return;
        }
        setCharacteristicNotification(characteristic, true);
    }

    /**
     * Has side effects: a missing GATT client or service ends the connection unless the state is
     * already disconnected. A missing characteristic inside a present service returns null without
     * ending anything, and the caller decides what to do.
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID){
        if(mBluetoothGatt == null){
            if (mState != STATE_DISCONNECTED) {
                terminateConnection(false, BleService.ERROR_GATT_DISCONNECT);
            }
            return null;
        }
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) {
            if (mState != STATE_DISCONNECTED) {
                terminateConnection(false, BleService.ERROR_SERVICE_NOT_FOUND);
            }
            return null;
        }
        return service.getCharacteristic(characteristicUUID);
    }

    /**
     * Pure lookup with no side effects, unlike getCharacteristic, so the chain can test for
     * optional services safely.
     */
    private boolean isContainService(UUID serviceUUID){
        if(mBluetoothGatt == null){
            return false;
        }
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        return service != null;
    }

    /**
     * The service is looked up twice; a missing service simply yields false.
     */
    private boolean isContainCharacteristic(UUID serviceUUID, UUID characteristicUUID){
        if(isContainService(serviceUUID)){
            BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
            return service.getCharacteristic(characteristicUUID) != null;
        }else{
            return false;
        }
    }

    /**
     * Writes to OAUTH_WRITE_PWD, which onCharacteristicWrite does not handle. Replies to these
     * commands come only as notifications.
     */
    private void writeCharacteristicValue(byte[] value) {
        BluetoothGattCharacteristic cmd = getCharacteristic(SERVICE_OAUTH, OAUTH_WRITE_PWD);
        if (cmd == null) {
            return;
        }
        cmd.setValue(value);
        mBluetoothGatt.writeCharacteristic(cmd);
    }
}
