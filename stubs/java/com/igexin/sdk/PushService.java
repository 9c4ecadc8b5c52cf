// Stand-in for the Getui push SDK's PushService (com.igexin.sdk): the base class of the service the
// push channel runs in. The stand-in channel is in-process, so this is a plain service that cannot
// be bound.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
