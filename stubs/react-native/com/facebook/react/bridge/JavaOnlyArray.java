// Stand-in for React Native (com.facebook.react), which needs native libraries and a JavaScript
// engine that cannot load in a JVM. It holds only what this project calls and runs no JavaScript.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
    private final List<ReadableMap> mBackingList = new ArrayList<>();

    @Override
    public int size() {
        return mBackingList.size();
    }

    @Override
    public ReadableMap getMap(int index) {
        return mBackingList.get(index);
    }

    @Override
    public void pushMap(ReadableMap map) {
        mBackingList.add(map);
    }
}
