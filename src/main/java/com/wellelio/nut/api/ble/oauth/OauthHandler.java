/*
 * Base for handlers that interpret bytes from a device on behalf of one controller. Subclasses
 * share the protected controller reference, implement response handling and abort, and report
 * results through the nested listener.
 */
package com.wellelio.nut.api.ble.oauth;

import com.wellelio.nut.api.ble.NutDeviceController;

public abstract class OauthHandler {

    protected NutDeviceController mNutDeviceController;

    public OauthHandler(NutDeviceController controller) {
        mNutDeviceController = controller;
    }

    public abstract void handleDeviceResponse(String macAddress, byte[] value);

    public abstract void abort();

    /**
     * Oauth 结果监听器
     *
     */
    public interface OauthDeviceResultListener {
        void onOauthResult(NutDeviceController controller, boolean result);
    }
}
