/*
 * Callback contract for incoming text messages and for connection success, failure and close
 * events.
 */
package com.taldetor.utils;

public interface IReceiveMessage {
    void onMessage(String message);
    void onConnectSuccess();
    void onConnectFailed();
    void onClose();
}
