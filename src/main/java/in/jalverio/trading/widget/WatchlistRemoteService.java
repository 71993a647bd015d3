/*
 * Bound by the widget's list through setRemoteAdapter; returns a factory reading the shared
 * watchlist.
 */
package in.jalverio.trading.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WatchlistRemoteService extends RemoteViewsService {

    // Get view factory
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WatchlistItemAdapter(this);
    }
}
