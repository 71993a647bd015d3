/*
 * Starts WidgetHeadlessJS with a GET_WATCHLIST request and checks the task config it builds from
 * that intent. The config must carry the JavaScript task key, pass the request on as data, use a
 * 5000 ms timeout and allow running while the app is in the foreground.
 */
package in.jalverio.trading.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WidgetHeadlessJSTest extends WidgetTestSupport {

    @Test
    public void taskIsWidgetTaskWithTheExtrasAllowedInForeground() {
        Intent intent = new Intent(app, WidgetHeadlessJS.class).putExtra("REQUEST", "GET_WATCHLIST");
        WidgetHeadlessJS service = Robolectric.buildService(WidgetHeadlessJS.class, intent).create().startCommand(0, 1).get();
        HeadlessJsTaskConfig config = service.getTaskConfig(intent);
        assertEquals("WidgetTask", config.getTaskKey());
        assertEquals("GET_WATCHLIST", config.getData().getString("REQUEST"));
        assertEquals(5000, config.getTimeout());
        assertTrue(config.isAllowedInForeground());
    }
}
