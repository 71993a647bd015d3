// Stand-in for React Native (com.facebook.react), which needs native libraries and a JavaScript
// engine that cannot load in a JVM. It holds only what this project calls and runs no JavaScript.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

public class HeadlessJsTaskConfig {
    private final String mTaskKey;
    private final WritableMap mData;
    private final long mTimeout;
    private final boolean mAllowedInForeground;

    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        mTaskKey = taskKey;
        mData = data;
        mTimeout = timeout;
        mAllowedInForeground = allowedInForeground;
    }

    public String getTaskKey() {
        return mTaskKey;
    }

    public WritableMap getData() {
        return mData;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public boolean isAllowedInForeground() {
        return mAllowedInForeground;
    }
}
