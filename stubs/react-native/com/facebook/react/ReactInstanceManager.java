// Stand-in for React Native (com.facebook.react), which needs native libraries and a JavaScript
// engine that cannot load in a JVM. It holds only what this project calls and runs no JavaScript.
package com.facebook.react;

import java.util.List;

public class ReactInstanceManager {
    private final List<ReactPackage> mPackages;

    ReactInstanceManager(List<ReactPackage> packages) {
        mPackages = packages;
    }

    public List<ReactPackage> getPackages() {
        return mPackages;
    }
}
