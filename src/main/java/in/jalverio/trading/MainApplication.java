package in.jalverio.trading;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import in.jalverio.trading.widget.WidgetNativeTaskPackage;

import java.util.Collections;
import java.util.List;

/**
 * The app's Application. Its ReactNativeHost lists the packages whose native modules the
 * JavaScript can call, the widget bridge among them.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new WidgetNativeTaskPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
