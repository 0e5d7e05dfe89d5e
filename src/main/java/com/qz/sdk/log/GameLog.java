/*
 * Static logging front for the app's SDK glue code. Every message goes to Android's log under one
 * fixed tag, filtered by a single shared level that any caller can change at run time. Each output
 * method checks the current level on every call.
 */
package com.qz.sdk.log;

import android.util.Log;

public class GameLog {

    public final static String Log_TAG = "Unity_SDK";
    /**
     * Starts at WARNING, so d() prints nothing and w() and e() print until the level is changed.
     */
    private static LogLevel m_logLevel = LogLevel.WARNING;

    /**
     * 设置当前Log输出级别
     */
    public static void setLogLevel(String logLevelStr) {
        // The old and target values are logged before the change, so that line appears only if the
        // current level is DEBUG or WARNING.
        try {
            w(String.format("**** setLogLevel. old:(%s), taraget:(%s)", m_logLevel, logLevelStr));
            // valueOf is case-sensitive: an unknown name or null throws, the catch prints the
            // stack trace, and the level stays unchanged.
            m_logLevel = LogLevel.valueOf(logLevelStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setLogLevel(LogLevel logLevel) {
        m_logLevel = logLevel;
    }

    /**
     * Debug级日志
     */
    public static void d(String strMsg) {
        if (m_logLevel == LogLevel.DEBUG) {
            Log.d(Log_TAG, strMsg);
        }
    }

    /**
     * Warning级日志
     */
    public static void w(String strMsg) {
        if (m_logLevel == LogLevel.DEBUG
                || m_logLevel == LogLevel.WARNING) {
            Log.w(Log_TAG, strMsg);
        }
    }

    /**
     * Error级日志
     */
    public static void e(String strMsg) {
        // e() prints at every level but CLOSE, including ERROR.
        if (m_logLevel != LogLevel.CLOSE) {
            Log.e(Log_TAG, strMsg);
        }
    }

    /**
     * 获取当前Log显示级别
     */
    public static LogLevel getLogLevel() {
        return m_logLevel;
    }
}
