// Stand-in for React Native (com.facebook.react), which needs native libraries and a JavaScript
// engine that cannot load in a JVM. It holds only what this project calls and runs no JavaScript.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private ReactInstanceManager mReactInstanceManager;

    // The real host keeps the application to build its React instance; no instance is built here.
    protected ReactNativeHost(Application application) {
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = new ReactInstanceManager(getPackages());
        }
        return mReactInstanceManager;
    }

    protected abstract List<ReactPackage> getPackages();
}
