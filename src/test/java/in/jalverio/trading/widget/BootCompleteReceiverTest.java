/*
 * Checks how BootCompleteReceiver handles a boot under Robolectric. With no saved watchlist
 * nothing is refreshed. With one, a single widget update addressed to MarketStatusWidget goes out
 * after fifteen seconds of main-looper time, and the broadcast is held open until then.
 */
package in.jalverio.trading.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;

import java.time.Duration;
import java.util.concurrent.Future;

import org.junit.Test;

public class BootCompleteReceiverTest extends WidgetTestSupport {

    /**
     * Counts every APPWIDGET_UPDATE broadcast sent since the test began, so the count runs on
     * across both boots in the test.
     */
    private long widgetUpdates() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())).count();
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootCompleteReceiver.class));
        idleMain();
    }

    @Test
    public void bootUpdatesTheWidgetsAfterFifteenSecondsOnlyWithSavedWatchlist() {
        boot();
        // Twenty seconds is well past the delay, so zero here shows that nothing is scheduled
        // without a saved watchlist.
        idleMainFor(Duration.ofSeconds(20));
        assertEquals(0, widgetUpdates());

        saveWatchlist("global/1", "Nifty");
        boot();
        // Fourteen seconds stops one short of the delay, and the one-second idle below crosses it.
        idleMainFor(Duration.ofSeconds(14));
        assertEquals(0, widgetUpdates());
        // The broadcast stays open, keeping the process alive, until the refresh is sent.
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setClass(app, BootCompleteReceiver.class)).get(0);
        assertTrue(shadowOf(receiver).wentAsync());
        Future<?> finished = shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture();
        assertFalse(finished.isDone());
        idleMainFor(Duration.ofSeconds(1));
        assertEquals(1, widgetUpdates());
        assertTrue(finished.isDone());
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(MarketStatusWidget.class.getName(), update.getComponent().getClassName());
    }
}
