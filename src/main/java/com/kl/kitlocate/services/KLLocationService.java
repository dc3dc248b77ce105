/*
 * An Android service whose create, start and destroy callbacks all go to the ServiceManager
 * singleton, with the service itself passed in so the manager knows which host is calling.
 */
package com.kl.kitlocate.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.kl.kitlocate.obfuscated.ServiceManager;

/**
 * Hosts the location and communication modes; ServiceManager runs them.
 */
public class KLLocationService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceManager.getInstance().onServiceCreate(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return ServiceManager.getInstance().onServiceStartCommand(this, intent);
    }

    @Override
    public void onDestroy() {
        ServiceManager.getInstance().onServiceDestroy(this);
        // The manager hears of the destroy before the superclass tears the service down.
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null makes the service start-only: binding to it yields no interface.
        return null;
    }
}
