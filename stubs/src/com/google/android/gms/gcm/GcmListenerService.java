// Stand-in for Google Cloud Messaging (not available here): a service that hands each message it
// is started with (the intent's extras; "from" names the sender) to onMessageReceived on a worker
// thread, as GCM does, then stops itself.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {}

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(() -> {
            try {
                Bundle data = intent != null && intent.getExtras() != null ? new Bundle(intent.getExtras()) : null;
                if (data != null) {
                    String from = data.getString("from");
                    data.remove("from");
                    onMessageReceived(from, data);
                }
            } finally {
                new Handler(Looper.getMainLooper()).post(() -> stopSelf(startId));
            }
        }, "GcmListenerService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
