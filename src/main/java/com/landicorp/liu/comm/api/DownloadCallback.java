package com.landicorp.liu.comm.api;

/**
 * 下载状态回调.
 */
public interface DownloadCallback {
    /**
     * 下载完成.
     * @param path
     * 下载文件的路径
     */
    void onDownloadComplete(String path);

    /** 下载出错. */
    void onDownloadError(int errorCode, String errorMessage);
}
