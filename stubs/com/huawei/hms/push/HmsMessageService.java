package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for the push SDK's message service (the HMS push host cannot run here): the host calls
 * onMessageReceived for each data message and onNewToken when the device's push token changes. The
 * start (StartApp -Dpush) and the tests play the host.
 */
public class HmsMessageService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token, Bundle bundle) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
