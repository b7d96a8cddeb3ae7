package com.landicorp.robert.comm.api;

import com.landicorp.robert.comm.protocol.CommConfig;

/**
 * AudioJackManager forwards these from the calibration manager while holding its instance monitor.
 */
public interface CalibrationListener {
    /**
     * 校准完成后回调校准后的参数包
     * @param event
     * 校准类型
     * @param params
     * 校准后参数包内容
     */
    void onCalibrationPacket(int event, CommConfig params);

    /**
     * 回调校准返回的消息
     * @param message
     * 校准返回的消息
     */
    void onCalibrationText(String message);

    /**
     * 回调校准进度
     * @param progress
     * 校准进度
     */
    void onCalibrationProgress(double progress);
}
