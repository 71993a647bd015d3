/*
 * Drives MarketStatusWidget through the broadcasts that the host and its buttons send, then reads
 * the rendered widget views, the shared prefs, WatchlistItemAdapter's static list and the broker
 * server's request log. The tests cover placement, the initial load, refresh, deletion and the
 * add-scrip button. The broker server answers from a data file that setScripQuote rewrites, so
 * quotes can change between calls. Loading tests go through placeAndLoadWidget, which waits until
 * both progress bars are hidden.
 */
package in.jalverio.trading.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import in.jalverio.trading.MainActivity;
import in.jalverio.trading.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MarketStatusWidgetTest extends WidgetTestSupport {

    private String text(int widgetId, int viewId) {
        return ((TextView) widgetView(widgetId).findViewById(viewId)).getText().toString();
    }

    private int visibility(int widgetId, int viewId) {
        return widgetView(widgetId).findViewById(viewId).getVisibility();
    }

    /**
     * Scans all broadcasts sent since the test began, so once an initial-load intent has appeared,
     * later placements in the same test cannot make this false again.
     */
    private boolean initialLoadSent() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (WidgetConstants.WIDGET_INITIAL_LOAD.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passing null makes the connectivity manager report no active network, which
     * NetworkUtil.getIsInternetConnected treats as offline.
     */
    private void setNetwork(NetworkInfo network) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    /**
     * Sends the refresh action straight to the provider and runs the main looper once. Broker
     * replies arrive later, so callers that need them poll with waitFor.
     */
    private void refresh() {
        app.sendBroadcast(new Intent(app, MarketStatusWidget.class).setAction(WidgetConstants.WIDGET_REFRESH_BUTTON));
        idleMain();
    }

    @Test
    public void placingTheWidgetShowsLoadingStateAndAsksForInitialLoadOnlyWithSavedWatchlist() {
        // No watchlist is saved yet, so the widget shows placeholders and must not ask for data.
        int widgetId = widgetManager().createWidget(MarketStatusWidget.class, R.layout.market_status_widget_dark);
        assertEquals("--", text(widgetId, R.id.txtWatchlistTitle));
        assertEquals(View.VISIBLE, visibility(widgetId, R.id.progBarWatchlist));
        assertEquals(View.GONE, visibility(widgetId, R.id.watchlistView));
        for (int button : new int[]{R.id.iconSettingBtn, R.id.txtAddScrip, R.id.btnRefresh, R.id.txtTryAgain}) {
            assertTrue(widgetView(widgetId).findViewById(button).hasOnClickListeners());
        }
        assertFalse(initialLoadSent());

        saveWatchlist("global/1", "Nifty");
        // A second widget placed after saving picks up the saved name and triggers the
        // initial-load broadcast.
        int secondId = widgetManager().createWidget(MarketStatusWidget.class, R.layout.market_status_widget_dark);
        assertEquals("Nifty", text(secondId, R.id.txtWatchlistTitle));
        assertTrue(initialLoadSent());
    }

    @Test
    public void initialLoadFillsIndicesAndRowsFromTheBrokerAndCachesThem() throws Exception {
        saveWatchlist("global/1", "Nifty");
        int widgetId = placeAndLoadWidget();

        // The index value comes from the sample data file copied in setUpApp. The two indices are
        // expected in opposite colours.
        assertEquals("22147.90", text(widgetId, R.id.txtNiftyValue));
        assertEquals(app.getColor(R.color.profitColor),
                ((TextView) widgetView(widgetId).findViewById(R.id.txtNiftyValue)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.lossColor),
                ((TextView) widgetView(widgetId).findViewById(R.id.txtSensexValue)).getCurrentTextColor());
        assertTrue(text(widgetId, R.id.txtLastUpdate).startsWith(app.getString(R.string.last_updated)));
        assertEquals(View.VISIBLE, visibility(widgetId, R.id.watchlistView));
        // Later updates keep what onUpdate set: the title and the list's adapter.
        assertEquals("Nifty", text(widgetId, R.id.txtWatchlistTitle));
        assertNotNull(((ListView) widgetView(widgetId).findViewById(R.id.watchlistView)).getAdapter());
        // The sample global/1 watchlist yields four rows with RELIANCE first, and the raw reply is
        // also cached under SHARED_PREF_WATCHLIST_RECORD.
        assertEquals(4, WatchlistItemAdapter.watchlistList.size());
        assertEquals("RELIANCE", WatchlistItemAdapter.watchlistList.get(0).symbol);
        assertTrue(prefs().getString(WidgetConstants.SHARED_PREF_WATCHLIST_RECORD, "").contains("HDFCBANK"));
        // The log line shows that a global watchlist is fetched from the guest-user path with no
        // Authorization header.
        assertTrue(brokerLog().contains("GET /ms-trading-guestuser/watchlist/feed/global/1 HTTP/1.1\" 200 auth=none"));
    }

    @Test
    public void initialLoadShowsNoScripsErrorOrNoInternet() throws Exception {
        // global/2 holds no scrips. The widget shows the no-scrip message with Add Scrip, hides
        // Try Again and caches nothing.
        saveWatchlist("global/2", "Empty");
        int widgetId = placeAndLoadWidget();
        assertEquals(View.VISIBLE, visibility(widgetId, R.id.linNoRecordFound));
        assertEquals(app.getString(R.string.noScripDataTitle), text(widgetId, R.id.txtNoRecordTitle));
        assertEquals(View.VISIBLE, visibility(widgetId, R.id.txtAddScrip));
        assertEquals(View.GONE, visibility(widgetId, R.id.txtTryAgain));
        assertEquals("", prefs().getString(WidgetConstants.SHARED_PREF_WATCHLIST_RECORD, ""));

        // A registered user without a token is refused by the broker.
        bridge().setUserPreferences(true, "");
        // The refusal turns into the no_data title, with Try Again offered instead of Add Scrip.
        saveWatchlist("user/7", "Mine");
        widgetId = placeAndLoadWidget();
        assertEquals(app.getString(R.string.no_data), text(widgetId, R.id.txtNoRecordTitle));
        assertEquals(View.GONE, visibility(widgetId, R.id.txtAddScrip));
        assertEquals(View.VISIBLE, visibility(widgetId, R.id.txtTryAgain));

        // With no network, the no-internet panel replaces the no-record one, and the refresh
        // button stays clickable so the user can retry.
        setNetwork(null);
        widgetId = placeAndLoadWidget();
        assertEquals(View.VISIBLE, visibility(widgetId, R.id.linNoInternet));
        assertEquals(View.GONE, visibility(widgetId, R.id.linNoRecordFound));
        assertTrue(widgetView(widgetId).findViewById(R.id.btnRefresh).hasOnClickListeners());
    }

    @Test
    public void refreshPollsThePipeFeedAndUpdatesTheMatchingRow() throws Exception {
        saveWatchlist("global/1", "Nifty");
        placeAndLoadWidget();
        // Keeps the row object itself, because refresh is expected to change its fields in place
        // rather than swap in a new object.
        WidgetListViewData reliance = WatchlistItemAdapter.watchlistList.get(0);
        assertEquals(app.getColor(R.color.profitColor), reliance.hitColor);

        // Token 2885 is the first row's scrip in the sample data. Only its quote changes, so the
        // second row must keep its cached 1432.10.
        setScripQuote("2885", 2901.25, -49.25, -1.67);
        refresh();
        waitFor(() -> reliance.ltp.equals("2901.25"));
        assertEquals("-49.25", reliance.ltpChange);
        assertEquals("-1.67", reliance.ltpChangePer);
        assertEquals(app.getColor(R.color.lossColor), reliance.hitColor);
        assertEquals("1432.10", WatchlistItemAdapter.watchlistList.get(1).ltp);
    }

    @Test
    public void refreshOfflineOnlyToastsAndWithoutItemsReloadsFromTheCache() throws Exception {
        saveWatchlist("global/1", "Nifty");
        placeAndLoadWidget();
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);
        setScripQuote("2885", 1.0, -1.0, -1.0);
        // Offline, refresh only shows a toast. The quote written just before is not fetched, so
        // the first row keeps 2950.50.
        refresh();
        assertEquals(app.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
        assertEquals("2950.50", WatchlistItemAdapter.watchlistList.get(0).ltp);

        setNetwork(online);
        // Emptying the in-memory list makes the next online refresh rebuild the rows from the
        // cached record.
        WatchlistItemAdapter.watchlistList.clear();
        refresh();
        assertEquals(4, WatchlistItemAdapter.watchlistList.size());
        assertEquals("HDFCBANK", WatchlistItemAdapter.watchlistList.get(1).symbol);
    }

    @Test
    public void removingOneOfTwoWidgetsKeepsThePrefsAndRemovingTheLastKeepsOnlyTokenAndRegistration() {
        int[] widgetIds = widgetManager().createWidgets(MarketStatusWidget.class, R.layout.market_status_widget_dark, 2);
        bridge().setUserPreferences(true, "token-1");
        saveWatchlist("user/7", "Mine");
        prefs().edit().putString(WidgetConstants.SHARED_PREF_WATCHLIST_RECORD, "[]").commit();

        // Deleting one of two widgets must leave the saved watchlist and the cached record in
        // place for the other.
        app.sendBroadcast(new Intent(app, MarketStatusWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[0]));
        idleMain();
        assertEquals("user/7", prefs().getString(WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST, ""));
        assertEquals("[]", prefs().getString(WidgetConstants.SHARED_PREF_WATCHLIST_RECORD, ""));

        // APPWIDGET_DISABLED, which is sent when the last widget goes, clears the watchlist keys
        // but keeps the login token and the registration flag.
        app.sendBroadcast(new Intent(app, MarketStatusWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        idleMain();
        assertFalse(prefs().contains(WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST));
        assertFalse(prefs().contains(WidgetConstants.SHARED_PREF_WATCHLIST_RECORD));
        assertEquals("token-1", prefs().getString(WidgetConstants.SHARED_PREF_ACCESS_TOKEN, ""));
        assertTrue(prefs().getBoolean(WidgetConstants.SHARED_PREF_IS_REGISTERED_USER, false));
    }

    @Test
    public void addScripOpensTheApp() throws Exception {
        saveWatchlist("global/2", "Empty");
        int widgetId = placeAndLoadWidget();
        // Clicking Add Scrip fires its pending intent, which must start MainActivity, and the
        // activity must set up without finishing.
        widgetView(widgetId).findViewById(R.id.txtAddScrip).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(MainActivity.class, started).setup().get().isFinishing());
    }
}
