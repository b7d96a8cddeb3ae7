package com.landicorp.robert.comm.device;

/**
 * 日志管理接口.
 */
public interface LogController {
    /**
     * 写一行日志.
     * @param fileName
     * 日志文件名
     * @param message
     * 日志内容
     */
    void write(String fileName, String message);
}
