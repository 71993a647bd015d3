/*
 * Starts the React Native headless task "WidgetTask", passing the intent extras as its data, or
 * null when there are none; the task may run for up to 5000 ms and may also run while the app is
 * in the foreground.
 */
package in.jalverio.trading.widget;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class WidgetHeadlessJS extends HeadlessJsTaskService {

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        HeadlessJsTaskConfig taskConfig = new HeadlessJsTaskConfig(
                "WidgetTask",
                extras != null ? Arguments.fromBundle(extras) : null,
                5000,
                true);
        return taskConfig;
    }

}
