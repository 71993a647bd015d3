/*
 * Lets the user pick a watchlist and a light or dark theme for the market status home-screen
 * widget, then saves both to shared preferences and refreshes every widget instance. On creation
 * it asks a React Native headless task for the user's watchlists. The reply comes back through
 * WidgetNativeTaskBridge, which posts it to the static handler. UIHandler then fills
 * listWatchlistRecords, and showWatchlistRecords and loadWatchList draw up to six rows. Row taps
 * set selectedIndex and the item flags; the setup button needs a selection before showAppWidget
 * writes the choice, sets the result and finishes.
 */
package in.jalverio.trading.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import in.jalverio.trading.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetConfigurationActivity extends Activity {
    private Context mContext;
    private LinearLayout linLoadingView;
    private ProgressBar prgBarWatchlist;
    private TextView txtNoWatchlist, txtRetryBtn, txtDark, txtLight;
    private ImageView imgDark, imgLight;
    /**
     * Filled only by UIHandler replies; each item's isSelected flag mirrors selectedIndex, and row
     * views are matched to items by position.
     */
    private ArrayList<WatchlistItem> listWatchlistRecords;
    /**
     * -1 means nothing is chosen, which makes the setup button show a toast instead of saving.
     */
    private int selectedIndex = -1;
    /**
     * Set only through changeThemeSetting, so the highlighted option and the theme saved by
     * showAppWidget agree.
     */
    private boolean currentThemeIsLight = false;

    /**
     * Reassigned in every onCreate, so replies from WidgetNativeTaskBridge always go to the most
     * recently created instance. It is null until this screen has been opened, and again once
     * that instance is destroyed.
     */
    public static Handler handler;

    @SuppressLint({"UseSwitchCompatOrMaterialCode", "QueryPermissionsNeeded"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On P and above the window may draw into the display cutout and under a translucent
        // status bar; the action bar margin set below keeps content clear of that bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final WindowManager.LayoutParams windowAttributes = new WindowManager.LayoutParams();
            windowAttributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(windowAttributes);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Passing null discards any saved instance state, so the views are always built fresh
        // rather than restored.
        super.onCreate(null);
        setContentView(R.layout.activity_widgetconfiguration);
        // Set before anything else so that backing out or finishing early leaves a canceled
        // result, which tells the widget host not to add the widget.
        setResult(RESULT_CANCELED);

        mContext = this;

        Bundle extras = getIntent().getExtras();
        // Without extras the screen still runs; only an explicit invalid widget id ends it here.
        if (extras != null) {
            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }
        }

        // Created on the main thread in onCreate, so the handler's messages run on the UI thread
        // and may touch views even though the bridge calls in from elsewhere.
        handler = new UIHandler();
        listWatchlistRecords = new ArrayList<>();

        int resourceId;
        float statusHeight = 0;
        // The platform dimension gives the real status bar height; if it is absent, 24dp is
        // converted to pixels, e.g. at density 2.625 that is ceil(63.0) = 63 px.
        if ((resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android")) > 0) {
            statusHeight = getResources().getDimensionPixelSize(resourceId);
        } else {
            statusHeight = (int) Math.ceil(24 * getResources().getDisplayMetrics().density);
        }

        LinearLayout linActionBar = findViewById(R.id.linActionBar);
        LinearLayout.LayoutParams actionBarLayoutParams = (LinearLayout.LayoutParams) linActionBar.getLayoutParams();
        actionBarLayoutParams.setMargins(0, (int) statusHeight, 0, 0);
        linActionBar.setLayoutParams(actionBarLayoutParams);

        linLoadingView = findViewById(R.id.linLoadingView);
        prgBarWatchlist = findViewById(R.id.progBarWatchlist);
        txtNoWatchlist = findViewById(R.id.txtNoWatchlist);
        txtRetryBtn = findViewById(R.id.txtRetryBtn);

        imgDark = findViewById(R.id.imgDark);
        imgLight = findViewById(R.id.imgLight);
        View linDarkTheme = findViewById(R.id.linDarkTheme);
        View linLightTheme = findViewById(R.id.linLightTheme);
        txtDark = findViewById(R.id.txtDark);
        txtLight = findViewById(R.id.txtLight);

        // Retry repeats the whole request, including the connectivity check.
        txtRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWatchlistFromServer();
            }
        });

        findViewById(R.id.imgBackIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.btnSetup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before saving because showAppWidget broadcasts an update
                // that makes the widget load data.
                if (!NetworkUtil.getIsInternetConnected(mContext)) {
                    Toast.makeText(mContext, getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
                } else {
                    if (selectedIndex > -1) {
                        showAppWidget();
                    } else {
                        Toast.makeText(mContext, getString(R.string.noWatchListSelect), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        linLightTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeThemeSetting(true);
            }
        });

        linDarkTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeThemeSetting(false);
            }
        });

        // The last saved theme preselects the toggle; false, the default, means dark.
        SharedPreferences sharedPreferences = getSharedPreferences(
                WidgetConstants.SHARED_PREF_NAME, MODE_PRIVATE);
        boolean widgetTheme = sharedPreferences.getBoolean(WidgetConstants.SHARED_PREF_DEFAULT_WIDGET_THEME, false);
        changeThemeSetting(widgetTheme);

        // The reply is asynchronous; the list is drawn only once UIHandler receives it.
        getWatchlistFromServer();
    }

    /**
     * Either shows the offline message with retry, or shows the spinner and starts
     * WidgetHeadlessJS, whose task replies through WidgetNativeTaskBridge.gettingWatchListRecords.
     */
    private void getWatchlistFromServer() {
        if (!NetworkUtil.getIsInternetConnected(mContext)) {
            prgBarWatchlist.setVisibility(View.GONE);
            txtNoWatchlist.setVisibility(View.VISIBLE);
            txtNoWatchlist.setText(R.string.noInternet);
            txtRetryBtn.setVisibility(View.VISIBLE);
        } else {
            linLoadingView.setVisibility(View.VISIBLE);
            prgBarWatchlist.setVisibility(View.VISIBLE);
            txtNoWatchlist.setVisibility(View.GONE);
            txtRetryBtn.setVisibility(View.GONE);
            Intent intent = new Intent();
            intent.setAction("APPWIDGET_UPDATE_RECORD");
            intent.putExtra("REQUEST", "GET_WATCHLIST");
            Intent serviceIntent = new Intent(mContext, WidgetHeadlessJS.class);
            // putExtras copies only the extras of intent, so the task receives REQUEST =
            // GET_WATCHLIST as its data, which WidgetHeadlessJS converts to a JS map.
            serviceIntent.putExtras(intent);
            mContext.startService(serviceIntent);
        }
    }

    /**
     * Only records the choice and restyles the two options; nothing is saved until showAppWidget.
     */
    private void changeThemeSetting(boolean isLightTheme) {
        currentThemeIsLight = isLightTheme;
        if (isLightTheme) {
            imgDark.setImageResource(R.drawable.ic_dark_theme);
            imgLight.setImageResource(R.drawable.ic_light_theme_active);
            txtDark.setTypeface(ResourcesCompat.getFont(mContext, R.font.open_sans_regular));
            txtLight.setTypeface(ResourcesCompat.getFont(mContext, R.font.open_sans_semibold));
        } else {
            imgDark.setImageResource(R.drawable.ic_dark_theme_active);
            imgLight.setImageResource(R.drawable.ic_light_theme);
            txtDark.setTypeface(ResourcesCompat.getFont(mContext, R.font.open_sans_semibold));
            txtLight.setTypeface(ResourcesCompat.getFont(mContext, R.font.open_sans_regular));
        }
    }

    @SuppressLint("SetTextI18n")
    private void showWatchlistRecords() {
        int totalRec = listWatchlistRecords.size();
        if (totalRec > 0) {
            linLoadingView.setVisibility(View.GONE);
            prgBarWatchlist.setVisibility(View.GONE);

            loadWatchList();
        } else {
            prgBarWatchlist.setVisibility(View.GONE);
            txtNoWatchlist.setVisibility(View.VISIBLE);
            txtNoWatchlist.setText(R.string.noWatchList);
            txtRetryBtn.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("SetTextI18n")
    private void loadWatchList() {
        final int totalRec = listWatchlistRecords.size();
        View elementView;
        LinearLayout linWatchlistItem;
        RadioButton rbWatchItem;
        TextView txtName;
        WatchlistItem watchItem;

        for (int i = 0; i < totalRec; i++) {
            // Rows watchlist1 to watchlist6 map to indices 0 to 5; every index from 5 up uses the
            // sixth row.
            switch (i) {
                case 0:
                    elementView = findViewById(R.id.watchlist1);
                    break;
                case 1:
                    elementView = findViewById(R.id.watchlist2);
                    break;
                case 2:
                    elementView = findViewById(R.id.watchlist3);
                    break;
                case 3:
                    elementView = findViewById(R.id.watchlist4);
                    break;
                case 4:
                    elementView = findViewById(R.id.watchlist5);
                    break;
                default:
                    elementView = findViewById(R.id.watchlist6);
                    break;
            }

            elementView.setVisibility(View.VISIBLE);

            linWatchlistItem = elementView.findViewById(R.id.linWatchlistItem);
            rbWatchItem = elementView.findViewById(R.id.rbWatchItem);
            txtName = elementView.findViewById(R.id.txtName);

            watchItem = listWatchlistRecords.get(i);
            rbWatchItem.setChecked(watchItem.isSelected);
            txtName.setText(watchItem.name);

            // The row's id is replaced by its list index, which the click listener reads back as
            // the selection.
            linWatchlistItem.setId(i);
            linWatchlistItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the selected row does nothing; otherwise all flags are cleared and
                    // one is set, e.g. with row 0 selected, tapping row 2 leaves flags false,
                    // false, true and selectedIndex 2.
                    if (selectedIndex != view.getId()) {
                        for (int i = 0; i < totalRec; i++) {
                            listWatchlistRecords.get(i).isSelected = false;
                        }
                        selectedIndex = view.getId();
                        listWatchlistRecords.get(selectedIndex).isSelected = true;
                        refreshSelectedItem();
                    }
                }
            });

            // The last drawn row hides its divider line.
            if (i == (totalRec - 1)) {
                LinearLayout linFooterLine = elementView.findViewById(R.id.linFooterLine);
                linFooterLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Syncs only the radio buttons to the isSelected flags, using the same index-to-row mapping as
     * loadWatchList.
     */
    private void refreshSelectedItem() {
        int totalRec = listWatchlistRecords.size();
        View watchListView;
        RadioButton rbWatchItem;

        for (int i = 0; i < totalRec; i++) {
            switch (i) {
                case 0:
                    watchListView = findViewById(R.id.watchlist1);
                    break;
                case 1:
                    watchListView = findViewById(R.id.watchlist2);
                    break;
                case 2:
                    watchListView = findViewById(R.id.watchlist3);
                    break;
                case 3:
                    watchListView = findViewById(R.id.watchlist4);
                    break;
                case 4:
                    watchListView = findViewById(R.id.watchlist5);
                    break;
                default:
                    watchListView = findViewById(R.id.watchlist6);
                    break;
            }

            rbWatchItem = watchListView.findViewById(R.id.rbWatchItem);
            if (rbWatchItem != null) {
                rbWatchItem.setChecked(listWatchlistRecords.get(i).isSelected);
            }
        }
    }

    /**
     * Called only when selectedIndex > -1. Saves the choice as "type/id", e.g. "global/1" for the
     * default, along with the name and theme, and clears the cached records so the widget fetches
     * the new watchlist.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private void showAppWidget() {
        WatchlistItem watchItem = listWatchlistRecords.get(selectedIndex);

        SharedPreferences sharedPreferences = getSharedPreferences(
                WidgetConstants.SHARED_PREF_NAME, MODE_PRIVATE);
        // Read before the new name is written, so it tells whether a widget was already
        // configured.
        String defaultWLName = sharedPreferences.getString(WidgetConstants.SHARED_PREF_DEFAULT_WL_NAME, "");
        SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
        sharedEditor.putString(WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST, watchItem.type + "/" + watchItem.id);
        sharedEditor.putString(WidgetConstants.SHARED_PREF_DEFAULT_WL_NAME, watchItem.name);
        sharedEditor.putBoolean(WidgetConstants.SHARED_PREF_DEFAULT_WIDGET_THEME, currentThemeIsLight);
        sharedEditor.putString(WidgetConstants.SHARED_PREF_WATCHLIST_RECORD, "");
        sharedEditor.apply();

        // The theme picks the light or dark layout pair and stores it in static fields on
        // MarketStatusWidget ahead of the update broadcast below.
        if (currentThemeIsLight) {
            MarketStatusWidget.defaultWidgetView = R.layout.market_status_widget;
            MarketStatusWidget.defaultWidgetItemView = R.layout.widget_watchlist_item;
        } else {
            MarketStatusWidget.defaultWidgetView = R.layout.market_status_widget_dark;
            MarketStatusWidget.defaultWidgetItemView = R.layout.widget_watchlist_item_dark;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Only the first configuration returns RESULT_OK with the widget id. If a
                // watchlist name was already saved, the result stays canceled from onCreate, so
                // the host drops the new widget while existing ones still get the new settings.
                if (defaultWLName.isEmpty()) {
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    setResult(RESULT_OK, resultValue);
                } else {
                    Toast.makeText(mContext, getString(R.string.widgetExists), Toast.LENGTH_LONG).show();
                }
            }
        }

        // The update goes to every MarketStatusWidget instance, not just the one being configured.
        Intent intent = new Intent(mContext, MarketStatusWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(mContext)
                .getAppWidgetIds(new ComponentName(mContext, MarketStatusWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases this screen from the static field, unless a newer screen has taken it over.
        if (handler instanceof UIHandler && ((UIHandler) handler).getScreen() == this) {
            handler = null;
        }
    }

    /**
     * Bound to the outer activity, so handleMessage appends to that instance's list; getScreen
     * lets onDestroy tell whether the static field still holds this instance's handler.
     */
    class UIHandler extends Handler {

        /**
         * The no-argument Handler constructor uses the creating thread's Looper, here the main
         * thread.
         */
        public UIHandler() {
        }

        WidgetConfigurationActivity getScreen() {
            return WidgetConfigurationActivity.this;
        }

        /**
         * Expects msg.obj to be the JSONObject built by gettingWatchListRecords, holding a
         * "records" ReadableArray and an int "statusCode".
         */
        public void handleMessage(Message msg) {
            SharedPreferences sharedPreferences = getSharedPreferences(
                    WidgetConstants.SHARED_PREF_NAME, MODE_PRIVATE);
            // Used to preselect the row whose name matches the saved watchlist name, ignoring
            // case.
            String defaultWLName = sharedPreferences.getString(WidgetConstants.SHARED_PREF_DEFAULT_WL_NAME, "");

            int size = 0;
            int statusCode = 0;

            JSONObject jsonObject = (JSONObject) msg.obj;
            ReadableArray recordList = null;
            ReadableMap mapRecord;
            // If the bridge passed null records, JSONObject.put stored no key, so get throws,
            // statusCode becomes 0 and recordList stays null.
            try {
                recordList = (ReadableArray) jsonObject.get("records");
                statusCode = jsonObject.getInt("statusCode");
            } catch (JSONException e) {
                statusCode = 0;
            }

            if (recordList != null) {
                size = recordList.size();
            }
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    mapRecord = recordList.getMap(i);
                    if (mapRecord != null) {
                        String id = mapRecord.getString("id");
                        String name = mapRecord.getString("name");
                        String type = mapRecord.getString("type");
                        WatchlistItem watchItem = new WatchlistItem(id, name, type);
                        // If several names match, the last one sets selectedIndex.
                        if (name != null && name.equalsIgnoreCase(defaultWLName)) {
                            watchItem.isSelected = true;
                            selectedIndex = i;
                        }
                        listWatchlistRecords.add(watchItem);
                    }
                }
            } else if (statusCode == 0) {
                WatchlistItem watchItem = new WatchlistItem(WidgetConstants.DEFAULT_WATCHLIST_ID,
                        WidgetConstants.DEFAULT_WATCHLIST_NAME, WidgetConstants.DEFAULT_WATCHLIST_TYPE);
                if (WidgetConstants.DEFAULT_WATCHLIST_NAME.equalsIgnoreCase(defaultWLName)) {
                    watchItem.isSelected = true;
                    selectedIndex = 0;
                }
                listWatchlistRecords.add(watchItem);
            }
            // Draws either the rows or the empty state from the list as it now stands.
            showWatchlistRecords();
        }
    }
}
