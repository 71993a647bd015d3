/*
 * Exposes to JavaScript, as the React Native module "WidgetNativeTaskBridge", the calls that link
 * the app to the market status widget. One method carries the headless task's watchlist reply to
 * WidgetConfigurationActivity through its static handler. The others edit the shared preferences
 * the widget uses and then broadcast to MarketStatusWidget so it reloads. Each change of watchlist
 * also clears the cached records.
 */
package in.jalverio.trading.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import org.json.JSONObject;

public class WidgetNativeTaskBridge extends ReactContextBaseJavaModule {
    public WidgetNativeTaskBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Wraps the reply in the JSONObject that UIHandler.handleMessage unpacks and queues it on the
     * configuration screen's main-thread handler. If no screen is open, the static handler is null
     * and the exception is caught, so the reply is dropped.
     */
    @ReactMethod
    public void gettingWatchListRecords(ReadableArray recordList, int statusCode) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("records", recordList);
            jsonObject.put("statusCode", statusCode);
            Message message = new Message();
            message.obj = jsonObject;
            WidgetConfigurationActivity.handler.sendMessage(message);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing until a watchlist has been saved, that is, until a widget has been set up. It
     * then clears the cached records and sends WIDGET_INITIAL_LOAD, without widget ids, straight
     * to MarketStatusWidget.
     */
    @ReactMethod
    public void forceUpdateWidgetWatchlist() {
        Context context = getReactApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WidgetConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String defaultWatchlistId = sharedPreferences
                .getString(WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST, "");

        if (!defaultWatchlistId.isEmpty()) {
            SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
            sharedEditor.putString(WidgetConstants.SHARED_PREF_WATCHLIST_RECORD, "");
            sharedEditor.apply();

            Intent intent = new Intent(context, MarketStatusWidget.class);
            intent.setAction(WidgetConstants.WIDGET_INITIAL_LOAD);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Resets the widget to the default watchlist "global/1" and its default name, but only when a
     * watchlist name was saved and the default is not already chosen. It then sends the standard
     * update with every widget id.
     */
    @ReactMethod
    public void forceChangeToDefaultWatchlist() {
        Context context = getReactApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WidgetConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String defaultWatchlist = sharedPreferences
                .getString(WidgetConstants.SHARED_PREF_DEFAULT_WL_NAME, "");

        if (!defaultWatchlist.isEmpty()) {
            // Compared by id, as a user's own watchlist may carry the default name.
            if (sharedPreferences.getString(WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST, "")
                    .equals(WidgetConstants.DEFAULT_WATCHLIST_TYPE + "/" + WidgetConstants.DEFAULT_WATCHLIST_ID)) {
                return;
            }
            SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
            sharedEditor.putString(WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST,
                    WidgetConstants.DEFAULT_WATCHLIST_TYPE + "/" + WidgetConstants.DEFAULT_WATCHLIST_ID);
            sharedEditor.putString(WidgetConstants.SHARED_PREF_DEFAULT_WL_NAME, WidgetConstants.DEFAULT_WATCHLIST_NAME);
            sharedEditor.putString(WidgetConstants.SHARED_PREF_WATCHLIST_RECORD, "");
            sharedEditor.apply();

            Intent intent = new Intent(context, MarketStatusWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(new ComponentName(context, MarketStatusWidget.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Resets to the default only if the deleted id equals the saved id after trimming and ignoring
     * case, e.g. a saved value with id 42 matches a call with " 42 ".
     */
    @ReactMethod
    public void forceChangeOnWatchlistDelete(String watchlistId) {
        Context context = getReactApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WidgetConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String defaultWatchlistId = sharedPreferences
                .getString(WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST, "");

        if (!defaultWatchlistId.isEmpty()) {
            String[] arrWatchlist = defaultWatchlistId.split("/");
            if (arrWatchlist[1].trim().equalsIgnoreCase(watchlistId.trim())) {
                forceChangeToDefaultWatchlist();
            }
        }
    }

    /**
     * Only writes the access token and the registration flag; nothing is refreshed here.
     */
    @ReactMethod
    public void setUserPreferences(boolean isRegistered, String accessToken) {
        Context context = getReactApplicationContext();
        SharedPreferences.Editor sharedEditor = context.getSharedPreferences(
                WidgetConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
        sharedEditor.putString(WidgetConstants.SHARED_PREF_ACCESS_TOKEN, accessToken);
        sharedEditor.putBoolean(WidgetConstants.SHARED_PREF_IS_REGISTERED_USER, isRegistered);
        sharedEditor.apply();
    }

    /**
     * JavaScript reaches this module under the returned name, so it must match the name the JS
     * side uses.
     */
    @Override
    public String getName() {
        return "WidgetNativeTaskBridge";
    }
}
