/*
 * Keeps a binding to MainService alive while clients are bound to this service. onBind and
 * onRebind bind to MainService, and the connection callback rebinds after a disconnect. onUnbind
 * tears everything down, including the process, unless the last connection event was a disconnect.
 * The bound flag guards each bind and unbind, so neither is issued twice in a row.
 */
package com.lansator.litesub.controller;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * MainServiceにbindし続け、切断された場合は再びbindするサービス
 */
public class MainHelperService
        extends Service {

    /**
     * Set while MainService is disconnected; onUnbind reads it to decide whether to shut down.
     */
    boolean disconnected = false;
    /**
     * Clients receive only this empty binder, so binding keeps the service alive but offers no
     * methods to call.
     */
    private final IBinder binder = new LocalBinder();
    private boolean bound = false;

    /* for Main Service */
    private ServiceConnection mainConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DebugLog.logWithCaller(Log.ERROR, "MainHelperService Activity:onServiceConnected:" + className);
            disconnected = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            DebugLog.logWithCaller(Log.ERROR, "MainHelperService Activity:onServiceDisconnected:" + className);
            // Unbinding first clears bound; without it, bindMainService would skip the rebind.
            unbindMainService();
            disconnected = true;
            bindMainService();
        }
    };
    void bindMainService() {
        if (!bound) {
            bindService(new Intent(getApplicationContext(), MainService.class), mainConnection, Context.BIND_AUTO_CREATE);
            DebugLog.logWithCaller(Log.ERROR, "MainHelperService bindMainService");
            bound = true;
        }
    }

    void unbindMainService() {
        if (bound) {
            unbindService(mainConnection);
            DebugLog.logWithCaller(Log.ERROR, "MainHelperService unbindMainService");
            bound = false;
        }
    }

    /*
     * 他のコンポーネントからはこのサービスをbindする
     */
    @Override
    public IBinder onBind(Intent _intent) {
        DebugLog.logWithCaller(Log.ERROR, "MainHelperService#onBind");
        bindMainService();
        return binder;
    }

    @Override
    public void onDestroy() {
        DebugLog.logWithCaller(Log.ERROR, "MainHelperService#onDestroy");
        super.onDestroy();
    }

    /* 再びbindされた場合 */
    @Override
    public void onRebind(Intent intent) {
        DebugLog.logWithCaller(Log.ERROR, "MainHelperService#onRebind");
        bindMainService();
    }

    public class LocalBinder extends Binder {

    }

    /* startService()の処理 */
    @Override
    public int onStartCommand(Intent _arg0, int _arg1, int _arg2) {
        // Asks to be restarted after being killed; starting the service does no other work.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DebugLog.logWithCaller(Log.ERROR, "MainHelperService#onUnbind: " + intent);
        if (!disconnected) {
            unbindMainService();
            stopSelf();
            // Kills the whole process after stopping, not just this service.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // Returning true makes later bindings arrive through onRebind, which binds MainService
        // again.
        return true;
    }
}
