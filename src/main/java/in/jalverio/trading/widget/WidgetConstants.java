/*
 * Holds the shared preference file name and keys used by the configuration screen, the bridge and
 * the widget. It also holds the widget broadcast actions, the default watchlist and the feed and
 * watchlist endpoints.
 */
package in.jalverio.trading.widget;

public class WidgetConstants {

    /**
     * The action that forceUpdateWidgetWatchlist sends to MarketStatusWidget after the cached
     * records are cleared.
     */
    public static final String WIDGET_INITIAL_LOAD = "in.jalverio.trading.widget.WIDGET_INITIAL_LOAD";
    public static final String WIDGET_REFRESH_BUTTON = "in.jalverio.trading.widget.WIDGET_REFRESH_BUTTON";

    public static final String SHARED_PREF_NAME = "TRADING_APP_SHARED_PREF";
    /**
     * Stored as "type/id"; forceChangeOnWatchlistDelete splits on the slash and compares the id
     * part.
     */
    public static final String SHARED_PREF_DEFAULT_WATCHLIST = "sharedPrefDefaultWatchlist";
    public static final String SHARED_PREF_DEFAULT_WL_NAME = "sharedPrefDefaultWatchlistName";
    public static final String SHARED_PREF_DEFAULT_WIDGET_THEME = "sharedPrefDefaultWidgetTheme";
    /**
     * Set to an empty string whenever the chosen watchlist changes, so the old records are not
     * kept.
     */
    public static final String SHARED_PREF_WATCHLIST_RECORD = "sharedPrefWatchlistRecords";
    public static final String SHARED_PREF_ACCESS_TOKEN = "sharedPrefAccessToken";
    public static final String SHARED_PREF_IS_REGISTERED_USER = "sharedPrefIsRegistered";

    /**
     * Together these form "global/1", the default watchlist that forceChangeToDefaultWatchlist
     * saves.
     */
    public static final String DEFAULT_WATCHLIST_TYPE = "global";
    public static final String DEFAULT_WATCHLIST_ID = "1";
    public static final String DEFAULT_WATCHLIST_NAME = "Nifty";

    // The system properties point the broker hosts elsewhere, such as at a local stand-in.
    private static final String FEED_BASE_URL = System.getProperty("broker.feed.url", "https://feed.broker.example");
    private static final String BASE_URL = System.getProperty("broker.api.url", "https://api.broker.example");

    /**
     * These URLs are built once, when the class is initialized, so the system properties must be
     * set before that.
     */
    public static final String URL_GET_INDICES = FEED_BASE_URL + "/ms-feed-service/content/get/indiceInfo";
    public static final String URL_GET_SCRIP_FEED = FEED_BASE_URL + "/ms-watchlist-service/watchlist/pipe/feed";
    public static final String URL_GET_WATCHLIST_DETAILS = BASE_URL + "/ms-feed-service/custom/watchlist/feed/";
    public static final String URL_GET_WATCHLIST_DETAILS_GUEST = BASE_URL + "/ms-trading-guestuser/watchlist/feed/";
}
