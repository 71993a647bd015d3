/*
 * Supplies the widget's scrolling list rows from the static watchlistList, which
 * MarketStatusWidget fills from watchlist records, updates in place on each feed poll and then
 * signals with notifyAppWidgetViewDataChanged. The factory keeps no copy: the count and each row
 * are read straight from the shared list. Each row's layout comes from
 * MarketStatusWidget.defaultWidgetItemView, so rows follow the theme last applied there.
 */
package in.jalverio.trading.widget;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import in.jalverio.trading.R;

import java.util.ArrayList;

public class WatchlistItemAdapter implements RemoteViewsService.RemoteViewsFactory {

    /**
     * MarketStatusWidget clears, refills and edits this list; this factory only reads it.
     */
    public static final ArrayList<WidgetListViewData> watchlistList = new ArrayList<>();
    private final Context mContext;

    public WatchlistItemAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void onCreate() { }

    /**
     * Nothing to reload here, because getCount and getViewAt read the shared list directly.
     */
    @Override
    public void onDataSetChanged() { }

    @Override
    public void onDestroy() { }

    @Override
    public int getCount() {
        return watchlistList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        // Built before the bounds check, so a position past the list's end returns this bare
        // layout with no text set.
        RemoteViews views = new RemoteViews(mContext.getPackageName(), MarketStatusWidget.defaultWidgetItemView);

        // The list may be cleared by a reload between getCount and this call.
        if(position < watchlistList.size()) {

            WidgetListViewData watchlistItem = watchlistList.get(position);

            // Set series
            String series = "";
            // NSE rows use the NSE series and other exchanges the BSE series, e.g. "BSE" with "A"
            // shows "BSE A"; an empty series falls back to the segment.
            if(watchlistItem.exchange.equalsIgnoreCase("NSE")) {
                series = watchlistItem.scripSeries;
            } else {
                series = watchlistItem.bseScripSeries;
            }
            if(series.isEmpty()) {
                series = watchlistItem.segment;
            }

            // Set scrip name in Ui
            views.setTextViewText(R.id.txtWatchlistItemSymbol, watchlistItem.symbol);

            // Set exchange and series in Ui
            views.setTextViewText(R.id.txtWatchlistItemExchange, watchlistItem.exchange + " " + series);

            // Set ltp price in Ui
            views.setTextViewText(R.id.txtWatchlistItemPrice, watchlistItem.ltp);

            // Set ltp price change in Ui
            views.setTextViewText(R.id.txtWatchlistItemPriceChange, watchlistItem.ltpChange +
                    " (" + watchlistItem.ltpChangePer + "%)");

            // Set ltp price color
            views.setTextColor(R.id.txtWatchlistItemPrice, watchlistItem.hitColor);

            // Check OPT and FUT record
            if(watchlistItem.expiryDate != null && !watchlistItem.expiryDate.isEmpty()) {

                // A non-empty expiry marks a derivative: "XX" shows as FUT, any other option type
                // as given, followed by the strike.
                String optionLabel = "";
                if(watchlistItem.optionType.equalsIgnoreCase("XX")) {
                    optionLabel = "FUT";
                } else {
                    optionLabel = watchlistItem.optionType;
                }

                // Show OPT and FUT record
                views.setTextViewText(R.id.txtWatchlistItemName, watchlistItem.expiryDate + " " +
                        optionLabel + " " + watchlistItem.strikePrice);
                views.setViewVisibility(R.id.txtWatchlistItemName, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.txtWatchlistItemName, View.GONE);
            }

            // Update color with respect to LTP change
            try {
                // A positive change gets the green marker, zero clears the image with -1, and a
                // negative change gets the red one; an unparsable string leaves the marker as the
                // layout set it.
                if (Double.parseDouble(watchlistItem.ltpChange) > 0) {
                    views.setImageViewResource(R.id.linHitMap, R.drawable.watchlist_left_price_green_color);
                } else if (Double.parseDouble(watchlistItem.ltpChange) == 0) {
                    views.setImageViewResource(R.id.linHitMap, -1);
                } else {
                    views.setImageViewResource(R.id.linHitMap, R.drawable.watchlist_left_price_red_color);
                }
            } catch (Exception ignored) { }
        }

        return views;
    }

    /**
     * Returning null lets the host show its default loading view.
     */
    @Override
    public RemoteViews getLoadingView() {return null;}

    @Override
    public int getViewTypeCount() {
        // Every row uses the same item layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The row's position doubles as its id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Position ids change when the list is reordered, so they are not stable.
        return false;
    }

}
