package com.alranix.quqibg.util;

/**
 * 日志控制类，目前不输出任何日志
 */
public class LogUtil {

    /**
     * 普通调试日志
     * @param tag
     * @param msg
     */
    public static void logDebug(String tag, String msg) {
    }

    /**
     * 外部日志，登录、上传、下载等
     * @param tag
     * @param msg
     */
    public static void logInfo(String tag, String msg) {
    }
}
