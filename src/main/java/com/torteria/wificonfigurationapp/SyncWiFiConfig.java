package com.torteria.wificonfigurationapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

public class SyncWiFiConfig extends Service {

    private Looper looper;
    private ServiceHandler serviceHandler;
    private InternetCheckToSyncWiFiConfig internetCheckReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("OnBind", "exec");
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("OnCreate", "exec");
        internetCheckReceiver = new InternetCheckToSyncWiFiConfig();
        HandlerThread thread = new HandlerThread("TutorialService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        Log.d("OnDestroy", "exec");
        unregisterReceiver(internetCheckReceiver);

    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Listen for connectivity changes on the background thread
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(internetCheckReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("OnStartCommand", "exec");
        // For each start request, send a message carrying the start ID to the handler thread
        Message msg = serviceHandler.obtainMessage();
        Log.d("servicehandlermsg", msg.toString());
        msg.arg1 = startId;
        serviceHandler.sendMessage(msg);
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("OnTaskRemoved", "exec");
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);
    }

}
