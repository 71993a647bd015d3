/*
 * Builds rows through WatchlistRemoteService's factory from WatchlistItemAdapter's static list. It
 * checks each row's text, price colour, derivative line and hit-mark drawable for equity and
 * derivative items on both exchanges.
 */
package in.jalverio.trading.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import in.jalverio.trading.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WatchlistItemAdapterTest extends WidgetTestSupport {

    /**
     * Makes a new service and factory for every row. The factory renders whatever the shared
     * static list holds when it is called.
     */
    private View row(int position) {
        RemoteViewsService service = Robolectric.buildService(WatchlistRemoteService.class).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent(app, WatchlistRemoteService.class));
        return factory.getViewAt(position).apply(app, new FrameLayout(app));
    }

    private static String text(View row, int viewId) {
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /**
     * Gives the resource id the hit mark's drawable was created from, so tests compare ids instead
     * of drawables.
     */
    private static int hitMark(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.linHitMap)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Every item has the fixed symbol SYM, price 100.00, percent 1.00, colour 0xFF2E7D32 and
     * strike 47000. Only exchange, segment, change, expiry, option type and the two series vary.
     */
    private static WidgetListViewData item(String exchange, String segment, String change, String expiry,
                                           String optionType, String nseSeries, String bseSeries) {
        return new WidgetListViewData("SYM", exchange, segment, "100.00", change, "1.00", 0xFF2E7D32,
                "1", "SC", expiry, optionType, "47000", nseSeries, bseSeries);
    }

    @Test
    public void rowsShowSeriesPriceChangeDerivativeLineAndHitMark() {
        WatchlistItemAdapter.watchlistList.add(item("NSE", "EQUITY", "1.50", "", "", "EQ", "A"));
        WatchlistItemAdapter.watchlistList.add(item("BSE", "EQUITY", "-2.00", "", "", "EQ", "A"));
        WatchlistItemAdapter.watchlistList.add(item("NSE", "FUTIDX", "0.00", "25-Jan-2027", "XX", "", ""));
        WatchlistItemAdapter.watchlistList.add(item("NSE", "OPTIDX", "3.00", "25-Jan-2027", "CE", "", ""));

        View nse = row(0);
        assertEquals("SYM", text(nse, R.id.txtWatchlistItemSymbol));
        assertEquals("NSE EQ", text(nse, R.id.txtWatchlistItemExchange));
        assertEquals("100.00", text(nse, R.id.txtWatchlistItemPrice));
        assertEquals(0xFF2E7D32, ((TextView) nse.findViewById(R.id.txtWatchlistItemPrice)).getCurrentTextColor());
        // Change and percent are joined with the percent in brackets: 1.50 and 1.00 give "1.50
        // (1.00%)".
        assertEquals("1.50 (1.00%)", text(nse, R.id.txtWatchlistItemPriceChange));
        assertEquals(View.GONE, nse.findViewById(R.id.txtWatchlistItemName).getVisibility());
        // A positive change gives the green hit mark, and the BSE row's -2.00 gives red.
        assertEquals(R.drawable.watchlist_left_price_green_color, hitMark(nse));

        View bse = row(1);
        assertEquals("BSE A", text(bse, R.id.txtWatchlistItemExchange));
        assertEquals(R.drawable.watchlist_left_price_red_color, hitMark(bse));

        View future = row(2);
        // Derivatives show the segment instead of a series, plus a second line of expiry, kind and
        // strike. Option type XX on a future still reads FUT, while CE on an option is shown as it
        // is.
        assertEquals("NSE FUTIDX", text(future, R.id.txtWatchlistItemExchange));
        assertEquals("25-Jan-2027 FUT 47000", text(future, R.id.txtWatchlistItemName));
        assertEquals(View.VISIBLE, future.findViewById(R.id.txtWatchlistItemName).getVisibility());

        assertEquals("25-Jan-2027 CE 47000", text(row(3), R.id.txtWatchlistItemName));
    }
}
