/*
 * After any broadcast it receives, waits 15 seconds and then, if a default watchlist name has been
 * saved, sends an update broadcast to the MarketStatusWidget provider carrying the ids of every
 * placed widget. Exceptions are swallowed, and finish sits in the finally block, so the pending
 * result is released whether the refresh is sent, skipped or fails.
 */
package in.jalverio.trading.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Keeps the broadcast, and with it the process, alive until the delayed refresh has run.
        final PendingResult pendingResult = goAsync();
        // The Handler is tied to the looper of the thread running onReceive, which is the main
        // thread for receivers, so the delayed work runs there too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences sharedPref = context.getSharedPreferences(WidgetConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
                    String defaultName = sharedPref.getString(WidgetConstants.SHARED_PREF_DEFAULT_WL_NAME, "");

                    // With no saved default name, no refresh broadcast is sent.
                    if (!defaultName.isEmpty()) {
                        Intent intent = new Intent(context, MarketStatusWidget.class);
                        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        // Ask the widget provider to refresh all of its instances
                        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context,
                                MarketStatusWidget.class));
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                } finally {
                    pendingResult.finish();
                }
            }
        }, 15000L);
    }
}
