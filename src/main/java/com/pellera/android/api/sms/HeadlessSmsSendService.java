/*
 * Service with no binding interface: onBind returns null and no other work is defined.
 */
package com.pellera.android.api.sms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSmsSendService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
