/*
 * GameLog compares these levels only by equality, never by order.
 */
package com.qz.sdk.log;

public enum LogLevel {
    CLOSE,
    DEBUG,
    WARNING,
    ERROR,
}
