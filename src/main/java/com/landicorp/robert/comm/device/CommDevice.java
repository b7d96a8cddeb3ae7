/*
 * Contract between a card-reader link and its user: open starts the link with its parameters and a
 * listener, each send method pushes one command frame, and release ends it. AudioJackDevice
 * implements it; CalibrationManager drives it through open, sendHandshake and release.
 */
package com.landicorp.robert.comm.device;

import android.content.Context;

import com.landicorp.robert.comm.packet.CommPacket;

/**
 * 通信设备: the phone's side of a link to a card reader.
 */
public interface CommDevice {
    /**
     * 设备事件监听, called from the device's receive thread.
     */
    interface CommDeviceListener {
        /**
         * Fired for a handshake frame; CalibrationManager takes it as the reader's answer.
         */
        void onParameter(byte[] requestData);

        void onAck(byte slaveRequest);

        void onData(byte[] packet);

        void onMessage(byte[] packet);

        void onCancel(byte[] packet);

        void onShutdown(byte[] packet);

        void onReset();

        void onDisconnect();

        void onError(int aErrorCode, String aErrorMsg);
    }

    /**
     * 打开设备.
     * @return
     * 0 on success, a negative error code otherwise
     */
    int open(CommPacket packet, Context context, CommDeviceListener listener);

    boolean isOpen();

    int sendHandshake();

    int sendData(byte[] data);

    int sendCancel();

    int sendShutdown();

    /**
     * 丢弃未完成的接收.
     */
    void resetExchange();

    /**
     * 释放设备资源, in any state and more than once.
     */
    void release();
}
