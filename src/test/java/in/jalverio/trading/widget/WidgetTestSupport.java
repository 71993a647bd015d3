package in.jalverio.trading.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import in.jalverio.trading.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Runs the app under Robolectric against the broker stand-in (stubs/broker), started once per JVM
 * on a free port before any widget code reads the broker URLs. Each test starts from the sample
 * data file, empty prefs and an empty widget list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTestSupport.ShadowProviderAppWidgetManager.class)
public abstract class WidgetTestSupport {
    static final String SAMPLE_DATA = "stubs/broker/broker_data.json";

    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        startBroker();
        Files.copy(Paths.get(SAMPLE_DATA), Paths.get(System.getProperty("broker.data")),
                StandardCopyOption.REPLACE_EXISTING);
        app = RuntimeEnvironment.getApplication();
        widgetManager().setAlwaysRecreateViewsDuringUpdate(true);
        WatchlistItemAdapter.watchlistList.clear();
    }

    private static synchronized void startBroker() throws Exception {
        if (System.getProperty("broker.api.url") != null) {
            return;
        }
        File data = File.createTempFile("broker", ".json");
        File log = File.createTempFile("broker", ".log");
        Process server = new ProcessBuilder("python3", "stubs/broker/broker_server.py", "--port", "0",
                "--data", data.getPath()).redirectError(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        String url = line.substring(line.indexOf("http://"));
        System.setProperty("broker.data", data.getPath());
        System.setProperty("broker.log", log.getPath());
        System.setProperty("broker.feed.url", url);
        System.setProperty("broker.api.url", url);
    }

    /** Changes one scrip's quote in the data file the stand-in reads on every request. */
    static void setScripQuote(String token, double ltp, double change, double percentChange) throws Exception {
        String path = System.getProperty("broker.data");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        data.getJSONObject("scrips").getJSONObject(token)
                .put("ltp", ltp).put("change", change).put("percentChange", percentChange);
        Files.write(Paths.get(path), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The stand-in's request log: one line a request, with the Authorization scheme sent. */
    static String brokerLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get(System.getProperty("broker.log"))), StandardCharsets.UTF_8);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(WidgetConstants.SHARED_PREF_NAME, 0);
    }

    void saveWatchlist(String typeAndId, String name) {
        prefs().edit().putString(WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST, typeAndId)
                .putString(WidgetConstants.SHARED_PREF_DEFAULT_WL_NAME, name).commit();
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleMainFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Idles the main looper, where Volley delivers its replies, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idleMain();
        }
    }

    ShadowAppWidgetManager widgetManager() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    View widgetView(int widgetId) {
        return widgetManager().getViewFor(widgetId);
    }

    /** Places a widget as the host does, then lets its initial load and broker calls finish. */
    int placeAndLoadWidget() throws InterruptedException {
        int widgetId = widgetManager().createWidget(MarketStatusWidget.class, R.layout.market_status_widget_dark);
        idleMain();
        idleMainFor(Duration.ofSeconds(1));
        waitFor(() -> widgetView(widgetId).findViewById(R.id.progBarWatchlist).getVisibility() == View.GONE
                && widgetView(widgetId).findViewById(R.id.progBarNiftySensexView).getVisibility() == View.GONE);
        return widgetId;
    }

    /** Reaches the bridge as the app's JavaScript does: through the Application's packages, by name. */
    WidgetNativeTaskBridge bridge() {
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        for (ReactPackage reactPackage : ((ReactApplication) app).getReactNativeHost()
                .getReactInstanceManager().getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                if (module.getName().equals("WidgetNativeTaskBridge")) {
                    return (WidgetNativeTaskBridge) module;
                }
            }
        }
        throw new AssertionError("WidgetNativeTaskBridge is not registered");
    }

    /**
     * As the host does, a full update replaces the widget's views (set in setUpApp) and a partial
     * one applies its changes to them; Robolectric leaves partiallyUpdateAppWidget to the
     * framework, which changes nothing here.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowProviderAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int appWidgetId : appWidgetIds) {
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
            }
        }
    }
}
