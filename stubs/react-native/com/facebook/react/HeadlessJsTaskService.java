// Stand-in for React Native (com.facebook.react), which needs native libraries and a JavaScript
// engine that cannot load in a JVM. It holds only what this project calls and runs no JavaScript.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {

    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    // Takes the task's config as the real service does; with no engine nothing runs it.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getTaskConfig(intent);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
