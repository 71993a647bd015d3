/*
 * Calls WidgetNativeTaskBridge's methods as the JavaScript would, finding the bridge by name
 * through the Application's packages. It then checks the prefs, the broadcasts to
 * MarketStatusWidget and the broker requests that result. The tests cover a registered user's
 * authenticated fetch, forced reloads, and switches back to the default watchlist.
 */
package in.jalverio.trading.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;

import java.time.Duration;

import org.junit.Test;

public class WidgetNativeTaskBridgeTest extends WidgetTestSupport {

    /**
     * Counts only broadcasts with the given action that are addressed to MarketStatusWidget.
     */
    private boolean broadcastSent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction())
                && MarketStatusWidget.class.getName().equals(intent.getComponent().getClassName()));
    }

    @Test
    public void registeredUserLoadsTheirListWithTheBearerToken() throws Exception {
        bridge().setUserPreferences(true, "token-1");
        saveWatchlist("user/7", "Mine");
        placeAndLoadWidget();
        assertEquals("INFY", WatchlistItemAdapter.watchlistList.get(0).symbol);
        // A user watchlist is fetched from the custom feed path with a Bearer header, unlike the
        // guest path used for global lists.
        assertTrue(brokerLog().contains("GET /ms-feed-service/custom/watchlist/feed/user/7 HTTP/1.1\" 200 auth=Bearer"));
    }

    @Test
    public void forceUpdateClearsTheCacheAndReloadsOnlyWithSavedWatchlist() throws Exception {
        // With nothing saved, a forced update sends no initial load.
        bridge().forceUpdateWidgetWatchlist();
        assertFalse(broadcastSent(WidgetConstants.WIDGET_INITIAL_LOAD));

        saveWatchlist("global/1", "Nifty");
        prefs().edit().putString(WidgetConstants.SHARED_PREF_WATCHLIST_RECORD, "[{\"stale\":1}]").commit();
        bridge().forceUpdateWidgetWatchlist();
        // The stale cache is emptied and an initial load is broadcast, and the load then fetches
        // the four sample rows.
        assertEquals("", prefs().getString(WidgetConstants.SHARED_PREF_WATCHLIST_RECORD, null));
        assertTrue(broadcastSent(WidgetConstants.WIDGET_INITIAL_LOAD));
        idleMain();
        idleMainFor(Duration.ofSeconds(1));
        waitFor(() -> WatchlistItemAdapter.watchlistList.size() == 4);
    }

    @Test
    public void defaultWatchlistReplacesTheSavedOneUnlessItIsNiftyAndDeleteActsOnlyForTheSavedId() {
        saveWatchlist("user/7", "Mine");
        // Deleting id 8 while user/7 is saved changes nothing. Deleting 7 resets the saved
        // watchlist to global/1, Nifty, and updates the widget.
        bridge().forceChangeOnWatchlistDelete("8");
        assertEquals("user/7", prefs().getString(WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST, ""));
        assertFalse(broadcastSent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));

        bridge().forceChangeOnWatchlistDelete("7");
        assertEquals("global/1", prefs().getString(WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST, ""));
        assertEquals("Nifty", prefs().getString(WidgetConstants.SHARED_PREF_DEFAULT_WL_NAME, ""));
        assertTrue(broadcastSent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));

        shadowOf(app).clearBroadcastIntents();
        // When global/1 is already saved, switching to the default sends no update. From user/9 it
        // resets the watchlist and sends one.
        bridge().forceChangeToDefaultWatchlist();
        assertFalse(broadcastSent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));

        saveWatchlist("user/9", "Other");
        bridge().forceChangeToDefaultWatchlist();
        assertEquals("global/1", prefs().getString(WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST, ""));
        assertTrue(broadcastSent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
    }
}
