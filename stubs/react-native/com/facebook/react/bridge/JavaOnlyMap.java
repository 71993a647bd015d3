// Stand-in for React Native (com.facebook.react), which needs native libraries and a JavaScript
// engine that cannot load in a JVM. It holds only what this project calls and runs no JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
    private final Map<String, String> mBackingMap = new HashMap<>();

    @Override
    public String getString(String name) {
        return mBackingMap.get(name);
    }

    @Override
    public void putString(String key, String value) {
        mBackingMap.put(key, value);
    }
}
