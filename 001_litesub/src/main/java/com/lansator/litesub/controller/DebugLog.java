/*
 * Wraps android.util.Log behind one global on/off switch and an optional shared tag. logWithCaller
 * and dumpPreferences read the calling class's simple name from the stack. They use that name as
 * the tag, or put it in front of the message when logTag is set; log passes its tag through
 * unchanged. Every path ends in writeLog, which picks the Log method by level, and nothing is
 * written while loggingEnabled is false.
 */
package com.lansator.litesub.controller;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

/*
 * loggingEnabled==true の時だけログを出力する
 * logTag!=null の場合は指定のタグで出力し、メッセージの前に呼び出し元クラス名を付ける
 */
public final class DebugLog{
    /**
     * Static and mutable: setting it anywhere switches logging for the whole process, and it
     * starts off.
     */
    public static boolean loggingEnabled = false;
    /**
     * When non-null it replaces the per-class tags, and the caller's class name moves into the
     * message instead.
     */
    public static String logTag = null;

    /**
     * Returns s1 unless it is null, in which case it returns s2, which may itself be null.
     */
    public static String firstNonNull(String s1,String s2){
        if (s1 == null) {
            return s2;
        }
        return s1;
    }

    /*
     *logWithCaller:
     * Usage
     * DebugLog.logWithCaller(Log.VERBOSE, "log message"); //for Log.v()
     * DebugLog.logWithCaller(Log.DEBUG, "log message"); //for Log.d()
     * DebugLog.logWithCaller(Log.INFO,  "log message"); //for Log.i()
     * DebugLog.logWithCaller(Log.WARN,  "log message"); //for Log.w()
     * DebugLog.logWithCaller(Log.ERROR, "log message"); //for Log.e()
     */
    public static void logWithCaller(int level,String message) {
        if (loggingEnabled == false) return;
        // Index 0 of the trace is this method, so index 1 is its direct caller; calling this
        // through another helper would report the helper instead.
        String callerClass = new Throwable()
                .getStackTrace()[1]
                .getClassName();
        // Drops the package, so "com.lansator.litesub.controller.MainReceiver" becomes
        // "MainReceiver"; nested and anonymous classes keep their $ suffix.
        String className = callerClass.substring(callerClass.lastIndexOf('.') + 1);
        if (logTag != null) {
            writeLog(level, logTag, className + " >>> " + message, null);
        } else {
            writeLog(level, className, message, null);
        }
    }
    /*
     * log:
     * Usage
     * DebugLog.log(Log.VERBOSE, tag, "log message");
     * DebugLog.log(Log.DEBUG, tag, "log message");
     * DebugLog.log(Log.INFO,  tag, "log message");
     * DebugLog.log(Log.WARN,  tag, "log message");
     * DebugLog.log(Log.ERROR, tag, "log message");
     */
    public static void log(int level,String tag,String message) {

        if (loggingEnabled == false) return;
        writeLog(level, tag, message, null);
    }

    /**
     * Public, and it checks the switch itself, so direct callers also respect loggingEnabled. A
     * non-null thr adds its stack trace to the entry.
     */
    public static void writeLog(int level,String tag,String message,Throwable thr) {
        if (loggingEnabled == false) return;
        switch(level) {
            case Log.VERBOSE:
                if (thr == null){
                    Log.v(tag, message);
                } else {
                    Log.v(tag, message, thr);
                }
                break;
            case Log.DEBUG:
                if (thr == null){
                    Log.d(tag, message);
                } else {
                    Log.d(tag, message, thr);
                }
                break;
            case Log.INFO:
                if (thr == null){
                    Log.i(tag, message);
                } else {
                    Log.i(tag, message, thr);
                }
                break;
            case Log.WARN:
                if (thr == null){
                    Log.w(tag, message);
                } else {
                    Log.w(tag, message, thr);
                }
                break;
            case Log.ERROR:
                if (thr == null){
                    Log.e(tag, message);
                } else {
                    Log.e(tag, message, thr);
                }
                break;
            // ASSERT and any unknown level are dropped without output.
            case Log.ASSERT:
            default:
                break;
        }
    }

    public static void dumpPreferences(Context context) {
        if (loggingEnabled == false) return;
        // Like logWithCaller, this must be called directly from the class whose name should
        // appear.
        String callerClass = new Throwable().getStackTrace()[1].getClassName();
        String className = callerClass.substring(callerClass.lastIndexOf('.') + 1);
        Map<String, ?> map = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        Iterator<String> itr = map.keySet().iterator();
        if (logTag != null) {
            writeLog(Log.DEBUG, logTag,className + " >>> [DUMP] SharedPreferences", null);
            while (itr.hasNext()) {
                String key = itr.next();
                // Each entry is written at DEBUG level as key --> value, in the map's iteration
                // order.
                String value = firstNonNull(map.get(key).toString(),"null");
                log(Log.DEBUG, logTag, className + " >>> " + key + " --> " + value);
            }
        } else {
            writeLog(Log.DEBUG, className, "[DUMP] SharedPreferences", null);
            while (itr.hasNext()) {
                String key = itr.next();
                String value = firstNonNull(map.get(key).toString(),"null");
                log(Log.DEBUG, className, "  >> " + key + " --> " + value);
            }
        }
    }
}
