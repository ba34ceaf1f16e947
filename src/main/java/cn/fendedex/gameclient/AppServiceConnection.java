/*
 * Hands the bound download service to the callbacks that the application queued before the
 * connection existed. The service reference is stored on the application, and then each queued
 * callback is removed, oldest first, and called with it.
 */
package cn.fendedex.gameclient;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.fendedex.gameclient.image.ResultCallback;
import cn.fendedex.gameclient.service.DownloadBinder;

class AppServiceConnection implements ServiceConnection {
    final FendeDexClientApplication app;

    AppServiceConnection(FendeDexClientApplication app) {
        this.app = app;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (app.pendingServiceCallbacks) {
            app.downloadService = ((DownloadBinder) service).getService();
        }

        // Execute all buffered callbacks
        while (app.pendingServiceCallbacks.size() > 0) {
            ResultCallback callback = (ResultCallback) app.pendingServiceCallbacks.removeFirst();
            // Each callback receives the service object returned by the binder, not the binder
            // itself.
            callback.onResult(app.downloadService);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
