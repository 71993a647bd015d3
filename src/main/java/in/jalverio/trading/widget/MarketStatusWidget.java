package in.jalverio.trading.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.jalverio.trading.MainActivity;
import in.jalverio.trading.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen widget showing NIFTY and SENSEX values and a watchlist. Layout choice and list items
 * live in static fields, so all widget instances and WatchlistItemAdapter read the same state.
 */
public class MarketStatusWidget extends AppWidgetProvider {

    /**
     * Static so that WatchlistItemAdapter picks the matching row layout. setDefaultTheme
     * overwrites both fields, so it has to run before any RemoteViews is built from them.
     */
    public static int defaultWidgetView = R.layout.market_status_widget_dark;
    public static int defaultWidgetItemView = R.layout.widget_watchlist_item_dark;

    /**
     * Online, this loads the index values and the named watchlist. Offline, it shows the
     * no-internet block and refresh button and hides every spinner, so the widget does not stay in
     * its loading state.
     */
    private void getFirstInstanceRecord(Context context, String selectedWatchlist) {
        boolean isConnected = NetworkUtil.getIsInternetConnected(context);
        if (isConnected) {
            getIndicesPollingData(context);
            getWatchlistDetailsData(context, selectedWatchlist);
        } else {
            RemoteViews views = new RemoteViews(context.getPackageName(), defaultWidgetView);
            views.setViewVisibility(R.id.iconRefreshBtn, View.VISIBLE);
            views.setViewVisibility(R.id.txtRefreshBtn, View.VISIBLE);
            views.setViewVisibility(R.id.progBarRefreshBtn, View.GONE);
            views.setViewVisibility(R.id.progBarNiftySensexView, View.GONE);
            views.setViewVisibility(R.id.progBarWatchlist, View.GONE);
            views.setViewVisibility(R.id.watchlistView, View.GONE);
            views.setViewVisibility(R.id.linNiftyBlock, View.VISIBLE);
            views.setViewVisibility(R.id.linSensexBlock, View.VISIBLE);
            views.setViewVisibility(R.id.linNoRecordFound, View.GONE);
            views.setViewVisibility(R.id.linNoInternet, View.VISIBLE);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // A partial update of every instance, so the title, buttons and list binding stay.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, MarketStatusWidget.class)), views);
        }
    }

    /**
     * Refresh path. An empty in-memory list is first refilled from the cached JSON, so a refresh
     * after the process was restarted still has tokens to poll. With items, only prices are
     * polled. Without any items, a full load of the default watchlist is started, and nothing more
     * happens if none is saved.
     */
    private void triggerAPIRequest(Context context) {

        int watchlistCount = WatchlistItemAdapter.watchlistList.size();

        if(watchlistCount == 0) {

            // Get shared preferences
            SharedPreferences sharedPref = context.getSharedPreferences(
                    WidgetConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);

            // Fetch selected watchlist feed data from cache
            String fetchSharedPrefWatchlistRecord = sharedPref.getString(
                    WidgetConstants.SHARED_PREF_WATCHLIST_RECORD, "");

            // Check if records are fetched from cache
            if(fetchSharedPrefWatchlistRecord != null && !fetchSharedPrefWatchlistRecord.isEmpty()) {
                // A malformed cache leaves the count at 0, which sends control to the full-load
                // branch below.
                try {

                    // Set default theme
                    setDefaultTheme(sharedPref);

                    // Convert shared preference record in JSON Array
                    JSONArray watchlistRecords = new JSONArray(fetchSharedPrefWatchlistRecord);

                    // Create scrip Array list with cache  watchlist records
                    createWatchlistFromJsonArray(context, watchlistRecords);

                    // Update watchlist count
                    watchlistCount = WatchlistItemAdapter.watchlistList.size();

                } catch (Exception ignored) { }
            }
        }

        // if watchlist count is greater than '0' then Ui update with watchlist data
        if(watchlistCount > 0) {

            // Create widget remote view to update Ui
            RemoteViews views = new RemoteViews(context.getPackageName(), defaultWidgetView);
            // The refresh button is swapped for its spinner until onWatchlistAPIResponse restores
            // it.
            views.setViewVisibility(R.id.iconRefreshBtn, View.GONE);
            views.setViewVisibility(R.id.txtRefreshBtn, View.GONE);
            views.setViewVisibility(R.id.progBarRefreshBtn, View.VISIBLE);

            // Define appwidget manager
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // Update widget view
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, MarketStatusWidget.class)), views);

            // Trigger indices API request
            getIndicesPollingData(context);

            // Define json array
            JSONArray scripList = new JSONArray();

            // Create JSON Array
            for (int i = 0; i < watchlistCount; i++) {
                // An item that fails to serialize is skipped instead of aborting the poll, so the
                // payload can hold fewer entries than watchlistCount.
                try {
                    // Get scrip details
                    WidgetListViewData item = WatchlistItemAdapter.watchlistList.get(i);

                    // Create JSON Object for scrip
                    JSONObject tempJson = new JSONObject();

                    // Add token in JSON object
                    tempJson.put("token", item.token);

                    // Add short code in JSON object
                    tempJson.put("shortCode", item.shortCode);

                    // Add JSON in JSON array
                    scripList.put(tempJson);
                } catch (Exception ignored) { }
            }

            // Trigger Feed API request
            getFeedPollingData(context, scripList);

        } else {

            // Get shared preferences
            SharedPreferences sharedPref = context.getSharedPreferences(
                    WidgetConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);

            // Set default theme
            setDefaultTheme(sharedPref);

            // Create widget remote view to update Ui
            RemoteViews views = new RemoteViews(context.getPackageName(), defaultWidgetView);
            // Only the list spinner is shown here; the index header keeps its current state.
            views.setViewVisibility(R.id.linNoRecordFound, View.GONE);
            views.setViewVisibility(R.id.linNoInternet, View.GONE);
            views.setViewVisibility(R.id.watchlistView, View.GONE);
            views.setViewVisibility(R.id.progBarWatchlist, View.VISIBLE);

            // Define appwidget manager
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // Update widget view
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, MarketStatusWidget.class)), views);

            // Fetch default watchlist
            String fetchSharedPrefDefaultWatchlist = sharedPref.getString(
                    WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST, "");

            // Check default watchlist is available then trigger Start API request
            if(!fetchSharedPrefDefaultWatchlist.isEmpty()) {
                // When no default watchlist is stored, nothing is fetched and the spinner set
                // above stays visible.
                getFirstInstanceRecord(context, fetchSharedPrefDefaultWatchlist);
            }
        }
    }

    /**
     * A missing flag counts as false. Both fields always change together, so the widget and its
     * rows use layouts from the same pair.
     */
    private void setDefaultTheme(SharedPreferences sharedPref) {
        boolean isDarkTheme = sharedPref.getBoolean(
                WidgetConstants.SHARED_PREF_DEFAULT_WIDGET_THEME, false);
        if(isDarkTheme) {
            defaultWidgetView = R.layout.market_status_widget;
            defaultWidgetItemView = R.layout.widget_watchlist_item;
        } else {
            defaultWidgetView = R.layout.market_status_widget_dark;
            defaultWidgetItemView = R.layout.widget_watchlist_item_dark;
        }
    }

    /**
     * Builds the loading state: index blocks and list are hidden behind spinners, buttons are
     * bound and the list is wired to WatchlistRemoteService. No data is fetched here. Loading is
     * requested through a WIDGET_INITIAL_LOAD broadcast back to this provider, and only when a
     * default watchlist is saved.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Get shared preferences
        SharedPreferences sharedPref = context.getSharedPreferences(
                WidgetConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);

        // Default watchlist name
        String dWatchlistName = sharedPref.getString(WidgetConstants.SHARED_PREF_DEFAULT_WL_NAME, "--");

        // Set default theme
        setDefaultTheme(sharedPref);

        // Create widget remote view to update Ui
        RemoteViews views = new RemoteViews(context.getPackageName(), defaultWidgetView);

        // Register widget click event
        registerAllWidgetEvents(context, views);

        // Show progress bar and loading view
        views.setViewVisibility(R.id.progBarNiftySensexView, View.VISIBLE);
        views.setViewVisibility(R.id.progBarWatchlist, View.VISIBLE);

        // Hide watchalist items
        views.setViewVisibility(R.id.watchlistView, View.GONE);

        // Hide no record item view
        views.setViewVisibility(R.id.linNoRecordFound, View.GONE);

        // Hide no internet item view
        views.setViewVisibility(R.id.linNoInternet, View.GONE);

        // Hide nifty block view
        views.setViewVisibility(R.id.linNiftyBlock, View.GONE);

        // Hide sensex block view
        views.setViewVisibility(R.id.linSensexBlock, View.GONE);

        // Update watchlist title in Ui
        views.setTextViewText(R.id.txtWatchlistTitle, dWatchlistName);

        // Get adapter intent instance
        Intent intent = new Intent(context, WatchlistRemoteService.class);

        // Rows come from WatchlistItemAdapter through this service; later
        // notifyAppWidgetViewDataChanged calls make it re-read the static list.
        views.setRemoteAdapter(R.id.watchlistView, intent);

        // Notify change in appwidget manager
        appWidgetManager.updateAppWidget(appWidgetIds, views);

        // Fetch default watchlist
        String fetchSharedPrefDefaultWatchlist = sharedPref.getString(
                WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST, "");

        if(!fetchSharedPrefDefaultWatchlist.isEmpty()) {

            // Trigger initial API load for first instance
            Intent initialLoadIntent = new Intent(context, MarketStatusWidget.class);
            // Explicit component intent, so only this provider receives it and handles it in
            // onReceive.
            initialLoadIntent.setAction(WidgetConstants.WIDGET_INITIAL_LOAD);
            context.sendBroadcast(initialLoadIntent);

        }
    }

    /**
     * Binds the settings, add-scrip, refresh and try-again buttons. Views built from scratch carry
     * no earlier handlers, so callers bind them on each such update.
     */
    private void registerAllWidgetEvents(Context context, RemoteViews views) {

        // Register widget setting button click action
        Intent configIntent = new Intent(context, WidgetConfigurationActivity.class);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.iconSettingBtn, configPendingIntent);

        // Register widget add scrip button click action
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        // Same request code 0 as the settings intent, but a different target component, so the two
        // PendingIntents stay distinct.
        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.txtAddScrip, mainActivityPendingIntent);

        // Register widget refresh button click action
        Intent refreshButtonIntent = new Intent(context, MarketStatusWidget.class);
        refreshButtonIntent.setAction(WidgetConstants.WIDGET_REFRESH_BUTTON);
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btnRefresh, refreshPendingIntent);

        // Register widget try again button click action
        Intent tryAgainButtonIntent = new Intent(context, MarketStatusWidget.class);
        // Same action and component as the refresh intent, so both buttons share one PendingIntent
        // and start the same refresh.
        tryAgainButtonIntent.setAction(WidgetConstants.WIDGET_REFRESH_BUTTON);
        PendingIntent tryAgainPendingIntent = PendingIntent.getBroadcast(context, 0, tryAgainButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.txtTryAgain, tryAgainPendingIntent);

    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Runs when the last instance is removed.
        clearSharedPref(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Runs for each removed instance; the prefs are shared, so they are cleared only once no
        // instance is left.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MarketStatusWidget.class)).length == 0) {
            clearSharedPref(context);
        }
    }

    // Clears all preferences except the access token and registration status
    private void clearSharedPref(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                WidgetConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);

        String sharedPrefAccessToken = sharedPref.getString(
                WidgetConstants.SHARED_PREF_ACCESS_TOKEN, "");

        boolean sharedPrefIsRegistered = sharedPref.getBoolean(
                WidgetConstants.SHARED_PREF_IS_REGISTERED_USER, false);

        // The editor applies clear() before the puts, whatever the call order, so the two saved
        // values survive the commit.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.putString(WidgetConstants.SHARED_PREF_ACCESS_TOKEN, sharedPrefAccessToken);
        editor.putBoolean(WidgetConstants.SHARED_PREF_IS_REGISTERED_USER, sharedPrefIsRegistered);
        editor.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass handles the standard widget actions before the custom ones below.
        super.onReceive(context, intent);

        String intentAction = intent.getAction();
        if (intentAction.equals(WidgetConstants.WIDGET_REFRESH_BUTTON)) {

            // A refresh only needs connectivity. Without it, only a toast is shown and the widget
            // is left as it is.
            boolean isConnected = NetworkUtil.getIsInternetConnected(context);
            if (isConnected) {
                triggerAPIRequest(context);
            } else {
                Toast.makeText(context, context.getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
            }
        } else if (intentAction.equals(WidgetConstants.WIDGET_INITIAL_LOAD)) {

            // Posted 1 s later on the receiving thread's looper. The list is emptied first, so
            // triggerAPIRequest reloads it from cache or the server instead of polling old items.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clear watchlist items
                    WatchlistItemAdapter.watchlistList.clear();

                    // Trigger API call
                    triggerAPIRequest(context);
                }
            }, 1000);
        }
    }

    /**
     * Two decimals in the default locale, e.g. 1234.5 becomes "1234.50". The locale decides the
     * decimal separator.
     */
    private String toFixed(double num) { return String.format("%.2f", num); }

    /**
     * A parse failure or network error is passed on as an empty object, so the spinner is still
     * hidden.
     */
    private void getIndicesPollingData(Context context) {

        // Initiate API request
        APIRequest apiRequest = new APIRequest(WidgetConstants.URL_GET_INDICES, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject responseData = response.getJSONObject("data");
                    JSONObject indices = responseData.getJSONObject("success");
                    onIndicesAPIResponse(context, indices);
                } catch (Exception e) {
                    onIndicesAPIResponse(context, new JSONObject());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onIndicesAPIResponse(context, new JSONObject());
            }
        });

        apiRequest.generateAPIRequest(context, "INDICES");

    }

    /**
     * Fields are filled in order until the first missing key. Texts after that keep their layout
     * defaults, but the blocks are still shown. A zero change gets the loss colour here, while
     * list rows use a neutral colour.
     */
    private void onIndicesAPIResponse(Context context, JSONObject indices) {
        // Create widget remote view to update Ui
        RemoteViews views = new RemoteViews(context.getPackageName(), defaultWidgetView);
        try {
            // Get NIFTY json object
            JSONObject dataNifty = indices.getJSONObject("NIFTY50");

            // Get NIFTY index value
            double nIndexValue = dataNifty.getDouble("indexValue");

            // Get NIFTY price change
            double nIndexPriceChange = dataNifty.getDouble("change");

            // Get NIFTY percentage change
            double nIndexPercentageChange = dataNifty.getDouble("percentChange");

            // Set nifty value in Ui
            views.setTextViewText(R.id.txtNiftyValue, toFixed(nIndexValue));

            // Set nifty value color based on price change
            views.setTextColor(R.id.txtNiftyValue,
                    context.getResources().getColor(nIndexPriceChange > 0 ? R.color.profitColor : R.color.lossColor));

            // Set nifty value change details in Ui
            views.setTextViewText(R.id.txtNiftyChange, toFixed(nIndexPriceChange) + " (" + toFixed(nIndexPercentageChange) + "%)");

            // Get SENSEX json object
            JSONObject dataSensex = indices.getJSONObject("SENSEX");

            // Get SENSEX index value
            double sIndexValue = dataSensex.getDouble("indexValue");

            // Get SENSEX price change
            double sIndexPriceChange = dataSensex.getDouble("change");

            // Get SENSEX percentage change
            double sIndexPercentageChange = dataSensex.getDouble("percentChange");

            // Set SENSEX value in Ui
            views.setTextViewText(R.id.txtSensexValue, toFixed(sIndexValue));

            // Set SENSEX value color based on price change
            views.setTextColor(R.id.txtSensexValue, context.getResources().getColor(sIndexPriceChange > 0 ? R.color.profitColor : R.color.lossColor));

            // Set SENSEX value change details in Ui
            views.setTextViewText(R.id.txtSensexChange, toFixed(sIndexPriceChange) + " (" + toFixed(sIndexPercentageChange) + "%)");

            // Get server update position
            long timeStamp = indices.getLong("SERVER_TIME");
            // Date takes milliseconds since the epoch; the text uses the device time zone and a
            // 12-hour clock.
            String formattedText = new SimpleDateFormat("dd-MM-yyyy | hh:mm:ss a").format(new Date(timeStamp));

            // Show last updated time
            views.setTextViewText(R.id.txtLastUpdate, context.getString(R.string.last_updated) + formattedText);

        } catch (Exception ignored) { }

        // Hide progress bar and show index blocks
        views.setViewVisibility(R.id.progBarNiftySensexView, View.GONE);
        // Shown even after a failure, so the spinner never stays up.
        views.setViewVisibility(R.id.linNiftyBlock, View.VISIBLE);
        views.setViewVisibility(R.id.linSensexBlock, View.VISIBLE);

        // Define appwidget manager
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Update widget view
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, MarketStatusWidget.class)), views);
    }

    /**
     * Registered users and guests use different endpoints. The watchlist id is appended to the
     * path unchanged.
     */
    private void getWatchlistDetailsData(Context context, String selectedWatchlist) {

        // Get shared preferences
        SharedPreferences sharedPref = context.getSharedPreferences(
                WidgetConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);

        // Get user registration status
        boolean isReg = sharedPref.getBoolean(WidgetConstants.SHARED_PREF_IS_REGISTERED_USER, false);

        // Define variable for watchlist URL
        String URL = "";

        // Check user is registered
        if(isReg) {
            // Create watchlist API URL
            URL = WidgetConstants.URL_GET_WATCHLIST_DETAILS + selectedWatchlist;
        } else {
            // Create watchlist API URL
            URL = WidgetConstants.URL_GET_WATCHLIST_DETAILS_GUEST + selectedWatchlist;
        }

        // Initiate API request
        APIRequest apiRequest = new APIRequest(URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject responseData = response.getJSONObject("data");
                    JSONObject successObject = responseData.getJSONObject("success");
                    JSONArray watchlistRecords = successObject.getJSONArray("list");
                    // Only a non-empty list replaces the cache, so an empty response keeps the
                    // last records for offline refreshes.
                    if(watchlistRecords.length() > 0) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(WidgetConstants.SHARED_PREF_WATCHLIST_RECORD, watchlistRecords.toString());
                        editor.apply();
                    }
                    // Full load: these records replace the whole list.
                    onWatchlistAPIResponse(context, true, watchlistRecords, false);
                } catch (Exception e) {
                    onWatchlistAPIResponse(context, false, new JSONArray(), false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onWatchlistAPIResponse(context, false, new JSONArray(), false);
            }
        });

        apiRequest.generateAPIRequest(context, "WATCHLIST_DETAILS");

    }

    /**
     * Posts the current tokens as {"payload": [...]} and expects pipe-separated price strings
     * back.
     */
    private void getFeedPollingData(Context context, JSONArray scripList) {

        // Create payload params
        Map<String, JSONArray> feedPayload = new HashMap<>();

        // Put scrip list JSON array in payload
        feedPayload.put("payload", scripList);

        // Get feed scrip details
        APIRequest apiRequest = new APIRequest(Request.Method.POST, WidgetConstants.URL_GET_SCRIP_FEED,
                feedPayload, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject responseData = response.getJSONObject("data");
                    JSONArray feedRecords = responseData.getJSONArray("success");
                    // Polling: prices are merged into the existing items.
                    onWatchlistAPIResponse(context, true, feedRecords, true);
                } catch (Exception e) {
                    onWatchlistAPIResponse(context, false, new JSONArray(), true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onWatchlistAPIResponse(context, false, new JSONArray(), true);
            }
        });

        apiRequest.generateAPIRequest(context, "SCRIP_FEED");

    }

    /**
     * Shared completion for the full load and price polling. A failure skips the data step but
     * still restores the refresh button and hides the list spinner. For an empty list, success
     * offers add-scrip and failure offers try-again.
     */
    private void onWatchlistAPIResponse(Context context, boolean isSuccess, JSONArray records, boolean isPolling) {

        if(isSuccess) {
            try {

                // Check if API call is polling
                if(isPolling) {

                    // Watchlist item count
                    int watchlistCount = WatchlistItemAdapter.watchlistList.size();

                    // Loop through watchlist response to find equal token items
                    for (int i = 0; i < records.length(); i++) {

                        // Get token record
                        String tokenRecord = records.getString(i);

                        // Check record is empty then skip
                        if (tokenRecord != null && !tokenRecord.isEmpty()) {

                            // Split token data by pipe symbol
                            String[] tokenRecordList = tokenRecord.split("\\|");

                            // If array length is greater than 0
                            if (tokenRecordList.length > 0) {

                                // Fetch scrip token
                                String watchlistToken = tokenRecordList[1];

                                // Loop in watchlist items and find matching token items
                                for (int j = 0; j < watchlistCount; j++) {
                                    // Split fields: [1] token, [2] change, [3] last price, [4]
                                    // percent change. For example, "x|123|1.5|250|0.6" gives
                                    // 250.00, 1.50 and 0.60 for token "123". Only the first item
                                    // with that token is updated, and a line that fails to parse
                                    // leaves its item unchanged.
                                    try {
                                        // Fetch scrip detail in array list
                                        WidgetListViewData watchlistItem = WatchlistItemAdapter.watchlistList.get(j);

                                        // Check API response token entries
                                        if (watchlistItem.token.equals(watchlistToken)) {

                                            // Parse LTP in double format
                                            double marketPrice = Double.parseDouble(tokenRecordList[3]);

                                            // Parse LTP change in double format
                                            double marketPriceChange = Double.parseDouble(tokenRecordList[2]);

                                            // Parse LTP change percentage in double format
                                            double marketChangePercentage = Double.parseDouble(tokenRecordList[4]);

                                            // Set LTP update status with LTP price and color code
                                            watchlistItem.updateWatchlistListItem(toFixed(marketPrice), toFixed(marketPriceChange),
                                                    toFixed(marketChangePercentage), context.getResources().getColor(
                                                            marketPriceChange > 0 ? R.color.profitColor : R.color.lossColor));

                                            // Stop loop
                                            break;
                                        }
                                    } catch (Exception ignored) { }
                                }
                            }
                        }
                    }
                } else {
                    // Create scrip Array list with watchlist scrips details
                    createWatchlistFromJsonArray(context, records);
                }

            } catch (Exception ignored) { }
        }

        // Create widget remote view to update Ui
        RemoteViews views = new RemoteViews(context.getPackageName(), defaultWidgetView);
        // Partial update: views not set here keep their state; binding the buttons again is harmless.
        registerAllWidgetEvents(context, views);

        // Show refresh button and hide its progress bar
        views.setViewVisibility(R.id.iconRefreshBtn, View.VISIBLE);
        views.setViewVisibility(R.id.txtRefreshBtn, View.VISIBLE);
        views.setViewVisibility(R.id.progBarRefreshBtn, View.GONE);

        // Hide watchlist progress bar
        views.setViewVisibility(R.id.progBarWatchlist, View.GONE);

        // Define appwidget manager
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // All live instances receive the same views.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, MarketStatusWidget.class));

        // Check if watchlist records is greater than 0
        if(WatchlistItemAdapter.watchlistList.size() > 0) {
            // Show watchlist items
            views.setViewVisibility(R.id.linNoRecordFound, View.GONE);
            // The list content changed in place, so the factory is told to re-read it.
            views.setViewVisibility(R.id.watchlistView, View.VISIBLE);

            // Notify change in appwidget manager
            appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.watchlistView);
        } else {
            // Show no record found view
            views.setViewVisibility(R.id.watchlistView, View.GONE);
            views.setViewVisibility(R.id.linNoRecordFound, View.VISIBLE);
            if(isSuccess) {
                views.setViewVisibility(R.id.txtAddScrip, View.VISIBLE);
                views.setViewVisibility(R.id.txtTryAgain, View.GONE);

                views.setTextViewText(R.id.txtNoRecordTitle, context.getString(R.string.noScripDataTitle));
                views.setTextViewText(R.id.txtNoRecordSubTitle, context.getString(R.string.noScripDataMessage));
            } else {
                views.setViewVisibility(R.id.txtAddScrip, View.GONE);
                views.setViewVisibility(R.id.txtTryAgain, View.VISIBLE);

                views.setTextViewText(R.id.txtNoRecordTitle, context.getString(R.string.no_data));
                views.setTextViewText(R.id.txtNoRecordSubTitle, context.getString(R.string.something_wrong));
            }
        }

        // Update widget view
        appWidgetManager.partiallyUpdateAppWidget(ids, views);

    }

    /**
     * Replaces the static list. It is cleared even when records is empty, and a row missing any
     * key is dropped, so the list can end up shorter than records. A zero change uses the neutral
     * label colour.
     */
    private void createWatchlistFromJsonArray(Context context, JSONArray records) {

        WatchlistItemAdapter.watchlistList.clear();

        for (int i = 0; i < records.length(); i++) {
            try {
                JSONObject scripRecord = records.getJSONObject(i);
                if (scripRecord != null) {

                    String wSymbol = scripRecord.getString("scripSymbol");
                    String wExch = scripRecord.getString("exchange");
                    String wSegment = scripRecord.getString("segment");
                    double wPrice = scripRecord.getDouble("ltp");
                    double wChange = scripRecord.getDouble("change");
                    double wChangePer = scripRecord.getDouble("percentChange");
                    String wToken = scripRecord.getString("token");
                    String wShortCode = scripRecord.getString("shortCode");
                    String wNSESeries = scripRecord.getString("scripSeries");
                    String wBSESeries = scripRecord.getString("bseScripSeries");
                    String strikePrice = scripRecord.getString("strikePrice");
                    String expiryDate = scripRecord.getString("expiryDate");
                    String optionType = scripRecord.getString("optionType");

                    final int resColor;
                    if(wChange == 0) {
                        resColor = R.color.labelColor;
                    } else if(wChange > 0) {
                        resColor = R.color.profitColor;
                    } else {
                        resColor = R.color.lossColor;
                    }

                    WidgetListViewData watchlistItem = new WidgetListViewData(wSymbol, wExch, wSegment,
                            toFixed(wPrice), toFixed(wChange), toFixed(wChangePer),
                            context.getResources().getColor(resColor), wToken, wShortCode, expiryDate,
                            optionType, strikePrice, wNSESeries, wBSESeries);

                    WatchlistItemAdapter.watchlistList.add(watchlistItem);
                }
            } catch (Exception ignored) { }
        }
    }
}
