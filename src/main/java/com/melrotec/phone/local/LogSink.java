/*
 * Line-oriented logging contract, implemented by LogBuffer and used by LaunchPatch.
 */
package com.melrotec.phone.local;

/** 简单日志接口。 */
interface LogSink {
    void log(String line);

    void logThrowable(String where, Throwable t);
}
