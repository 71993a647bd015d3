package in.jalverio.trading;

import com.facebook.react.ReactActivity;

/**
 * The app's main screen, drawn by its JavaScript. The widget's add-scrip button opens it.
 */
public class MainActivity extends ReactActivity {

    // Name of the component the JavaScript registers
    @Override
    protected String getMainComponentName() {
        return "TradingApp";
    }
}
