/*
 * Drives WidgetConfigurationActivity, the screen the host opens to set up a widget. Opening it
 * starts the headless JavaScript task that fetches watchlists, and reply feeds the answer back
 * through the bridge. The tests then click rows, the theme and the buttons, and check prefs, the
 * activity result and the widget-update broadcast. Up to six rows hold watchlists, and the saved
 * name decides which row is preselected.
 */
package in.jalverio.trading.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import in.jalverio.trading.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WidgetConfigurationActivityTest extends WidgetTestSupport {
    /**
     * Any id works, because setup must hand it back in the result intent.
     */
    private static final int WIDGET_ID = 5;
    private static final int[] ROWS = {R.id.watchlist1, R.id.watchlist2, R.id.watchlist3,
            R.id.watchlist4, R.id.watchlist5, R.id.watchlist6};

    /**
     * setup() runs create, start and resume, so the activity has already asked for watchlists when
     * the test gets it.
     */
    private Activity open(Intent intent) {
        return Robolectric.buildActivity(WidgetConfigurationActivity.class, intent).setup().get();
    }

    private Activity openForWidget() {
        return open(new Intent(app, WidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID));
    }

    /** The JavaScript's answer to GET_WATCHLIST: watchlists named by the given names, ids from 1. */
    private void reply(int statusCode, String... names) {
        WritableArray records = Arguments.createArray();
        for (int i = 0; i < names.length; i++) {
            WritableMap record = Arguments.createMap();
            // Ids run 1, 2, 3 in name order, so picking the second row of "Mine" and "Autos" saves
            // user/2.
            record.putString("id", String.valueOf(i + 1));
            record.putString("name", names[i]);
            record.putString("type", "user");
            records.pushMap(record);
        }
        // Idling the main looper afterwards lets any work the bridge queued reach the activity
        // before the test reads its views.
        bridge().gettingWatchListRecords(records, statusCode);
        idleMain();
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private static View row(Activity activity, int index) {
        return activity.findViewById(ROWS[index]);
    }

    private static boolean checked(Activity activity, int index) {
        return ((RadioButton) row(activity, index).findViewById(R.id.rbWatchItem)).isChecked();
    }

    /**
     * The click goes to the row's first child, and the tests rely on it selecting that row's radio
     * button.
     */
    private static void pick(Activity activity, int index) {
        ((ViewGroup) row(activity, index)).getChildAt(0).performClick();
    }

    private boolean widgetUpdateSent() {
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()));
    }

    @Test
    public void openingAsksTheJavaScriptForWatchlists() {
        openForWidget();
        Intent task = shadowOf(app).getNextStartedService();
        assertEquals(WidgetHeadlessJS.class.getName(), task.getComponent().getClassName());
        // The request extra names the task the JavaScript must run.
        assertEquals("GET_WATCHLIST", task.getStringExtra("REQUEST"));

        // Without EXTRA_APPWIDGET_ID, the activity must finish at once.
        assertTrue(open(new Intent(app, WidgetConfigurationActivity.class).putExtra("other", 1)).isFinishing());

        // Offline, the screen shows the no-internet text with Retry and starts no headless
        // service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity offline = openForWidget();
        assertEquals(app.getString(R.string.noInternet), text(offline, R.id.txtNoWatchlist));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.txtRetryBtn).getVisibility());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void replyFillsTheSixRowsAndPreselectsTheSavedName() {
        saveWatchlist("user/3", "Banks");
        Activity activity = openForWidget();
        // Six names fill all six rows. Banks, the third, matches the saved name and is checked,
        // while the first row is not.
        reply(1, "Mine", "Autos", "Banks", "IT", "Pharma", "Metals");
        for (int i = 0; i < 6; i++) {
            assertEquals(View.VISIBLE, row(activity, i).getVisibility());
        }
        assertEquals("Metals", ((TextView) row(activity, 5).findViewById(R.id.txtName)).getText().toString());
        assertTrue(checked(activity, 2));
        assertFalse(checked(activity, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.linLoadingView).getVisibility());
    }

    @Test
    public void emptyReplyGivesNiftyOnStatusZeroAndNoWatchlistOtherwise() {
        Activity activity = openForWidget();
        // Status 0 with no records falls back to one default row named DEFAULT_WATCHLIST_NAME, and
        // row two stays hidden.
        reply(0);
        assertEquals(WidgetConstants.DEFAULT_WATCHLIST_NAME,
                ((TextView) row(activity, 0).findViewById(R.id.txtName)).getText().toString());
        assertEquals(View.GONE, row(activity, 1).getVisibility());

        Activity failed = openForWidget();
        // Another status with no records, here 2, shows the no-watchlist text with Retry and no
        // rows.
        reply(2);
        assertEquals(app.getString(R.string.noWatchList), text(failed, R.id.txtNoWatchlist));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.txtRetryBtn).getVisibility());
        assertEquals(View.GONE, row(failed, 0).getVisibility());
    }

    @Test
    public void setupSavesTheChoiceAndReturnsOk() {
        // A non-empty cached record is seeded so the test can see setup clear it to an empty
        // string.
        prefs().edit().putString(WidgetConstants.SHARED_PREF_WATCHLIST_RECORD, "[{}]").commit();
        Activity activity = openForWidget();
        reply(1, "Mine", "Autos");
        pick(activity, 1);
        // The light-theme choice is saved as true under SHARED_PREF_DEFAULT_WIDGET_THEME.
        activity.findViewById(R.id.linLightTheme).performClick();
        activity.findViewById(R.id.btnSetup).performClick();

        // The saved value joins the row's type and id with a slash, so type user and id 2 give
        // user/2.
        assertEquals("user/2", prefs().getString(WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST, ""));
        assertEquals("Autos", prefs().getString(WidgetConstants.SHARED_PREF_DEFAULT_WL_NAME, ""));
        assertTrue(prefs().getBoolean(WidgetConstants.SHARED_PREF_DEFAULT_WIDGET_THEME, false));
        assertEquals("", prefs().getString(WidgetConstants.SHARED_PREF_WATCHLIST_RECORD, null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(WIDGET_ID, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(widgetUpdateSent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setupRefusesWithoutRowOrConnectionAndTellsWhenTheWidgetExists() {
        Activity activity = openForWidget();
        reply(1, "Mine");
        // With no row picked, setup shows a toast and saves nothing.
        activity.findViewById(R.id.btnSetup).performClick();
        assertEquals(app.getString(R.string.noWatchListSelect), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains(WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST));

        pick(activity, 0);
        // With a row picked but no network, setup still saves nothing and the screen stays open.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btnSetup).performClick();
        assertEquals(app.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains(WidgetConstants.SHARED_PREF_DEFAULT_WATCHLIST));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void setupWithAWidgetAlreadySetUpToastsAndKeepsTheResultCancelled() {
        // A watchlist that is already saved means a widget exists. Setup still saves the new name
        // and updates widgets, but it shows a toast and leaves the result cancelled.
        saveWatchlist("user/1", "Mine");
        Activity activity = openForWidget();
        reply(1, "Mine", "Autos");
        pick(activity, 1);
        activity.findViewById(R.id.btnSetup).performClick();
        assertEquals(app.getString(R.string.widgetExists), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Autos", prefs().getString(WidgetConstants.SHARED_PREF_DEFAULT_WL_NAME, ""));
        assertTrue(widgetUpdateSent());
    }

    @Test
    public void backAndCancelGiveResultCancelled() {
        // Both the back icon and Cancel must finish with RESULT_CANCELED, even after a row is
        // picked.
        for (int button : new int[]{R.id.imgBackIcon, R.id.btnCancel}) {
            Activity activity = openForWidget();
            reply(1, "Mine");
            pick(activity, 0);
            activity.findViewById(button).performClick();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
        }
    }
}
