/*
 * Decodes packets from a device, whose first byte picks the kind of packet and whose second byte
 * carries the status for acknowledgements. Each packet is first passed raw to the controller. Ring
 * and quit-ring acknowledgements then clear the cached command, delete acknowledgements report
 * success or failure, and click packets pass their kind byte on as the event. abort drops both the
 * controller and the listener.
 */
package com.wellelio.nut.api.ble.oauth;

import com.wellelio.nut.api.ble.NutDeviceController;

public class NewOauthHandler extends OauthHandler {
    public static final byte COMMAND_QUIT_RING = 0x03;
    public static final byte COMMAND_RING = 0x04;

    public static final byte COMMAND_CLICK_DEVICE_SINGLE = 0x11;
    public static final byte COMMAND_CLICK_DEVICE_DOUBLE = 0x12;
    public static final byte COMMAND_CLICK_DEVICE_LONG = 0x13;

    public static final byte COMMAND_WRITE_SUCCESS = 0x55;

    private OauthDeviceResultListener mOauthDeviceResultListener;

    public NewOauthHandler(NutDeviceController controller,
                           OauthDeviceResultListener listener) {
        super(controller);
        mOauthDeviceResultListener = listener;
    }

    @Override
    public void handleDeviceResponse(String macAddress, byte[] value) {
        mNutDeviceController.notifyDeviceResponse(value);
        // Reads index 0 unchecked, and the ring and delete cases also read index 1, so those
        // packets need at least two bytes.
        byte ack = value[0];
        switch (ack) {
            case COMMAND_QUIT_RING:
            case COMMAND_RING:
                byte response = value[1];
                if (response == COMMAND_WRITE_SUCCESS) {
                    // The ack byte is used as the cache key, so an acknowledgement of 0x04 with
                    // status 0x55 removes the entry for command 0x04; any other status leaves it
                    // cached.
                    mNutDeviceController.removeCachedCommand(ack);
                }
                break;
            // delete device response
            case 0x06:
                byte result = value[1];
                boolean isSuccess = (result == COMMAND_WRITE_SUCCESS);
                mNutDeviceController.notifyDeleteDeviceResult(isSuccess);
                break;
            // Click events
            case COMMAND_CLICK_DEVICE_SINGLE:
            case COMMAND_CLICK_DEVICE_DOUBLE:
            case COMMAND_CLICK_DEVICE_LONG:
                mNutDeviceController.notifyClickDeviceEvent(ack);
                break;
            default:
                break;
        }

    }

    @Override
    public void abort() {
        mNutDeviceController = null;
        mOauthDeviceResultListener = null;
    }

    public void notifyOauthResult(boolean isSuccess) {
        if (null != mOauthDeviceResultListener) {
            mOauthDeviceResultListener.onOauthResult(mNutDeviceController, isSuccess);
        }
    }

}
