/*
 * Hands React Native one native module, a WidgetNativeTaskBridge built on the given context, and
 * no view managers. MainApplication's host lists this package, which is how the JavaScript and the
 * tests find the bridge by its name.
 */
package in.jalverio.trading.widget;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers WidgetNativeTaskBridge with React Native, so the JavaScript reaches it by getName().
 */
public class WidgetNativeTaskPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new bridge on the context passed in.
        return Collections.<NativeModule>singletonList(new WidgetNativeTaskBridge(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
