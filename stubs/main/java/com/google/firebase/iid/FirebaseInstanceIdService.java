package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for firebase-iid's FirebaseInstanceIdService, which no served firebase-iid still has:
 * a plain Service that binds nothing.
 */
public class FirebaseInstanceIdService extends Service {
    /**
     * Unlike firebase-iid's class, no token-refresh callback ever runs.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
