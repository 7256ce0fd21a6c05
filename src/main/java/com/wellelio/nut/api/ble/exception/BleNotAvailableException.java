/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.wellelio.nut.api.ble.exception;

public class BleNotAvailableException extends RuntimeException {
    public BleNotAvailableException(String message) {
        super(message);
    }
}
