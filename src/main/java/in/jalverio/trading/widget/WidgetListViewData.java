/*
 * Holds one watchlist row for the widget. The instrument fields are set once at construction,
 * while the price fields are replaced in place by updateWatchlistListItem when fresh quotes
 * arrive.
 */
package in.jalverio.trading.widget;

public class WidgetListViewData {
    public String symbol, exchange, segment, token, shortCode, expiryDate, optionType, strikePrice, scripSeries, bseScripSeries;
    /**
     * The price values are kept as the strings passed in, so any formatting happens before
     * construction or update.
     */
    public String ltp, ltpChangePer, ltpChange;
    public int hitColor;

    public WidgetListViewData(String symbol, String exchange, String segment, String ltp,
                              String ltpChange, String ltpChangePer, int hitColor,
                              String token, String shortCode, String expiryDate, String optionType,
                              String strikePrice, String scripSeries, String bseScripSeries) {
        this.symbol = symbol;
        this.exchange = exchange;
        this.segment = segment;
        this.ltp = ltp;
        this.ltpChange = ltpChange;
        this.ltpChangePer = ltpChangePer;
        this.hitColor = hitColor;
        this.token = token;
        this.shortCode = shortCode;
        this.expiryDate = expiryDate;
        this.optionType = optionType;
        this.strikePrice = strikePrice;
        this.scripSeries = scripSeries;
        this.bseScripSeries = bseScripSeries;
    }

    /**
     * Leaves every instrument field as it was, so the same object is reused across refreshes.
     */
    public void updateWatchlistListItem(String ltp, String ltpChange, String ltpChangePer, int hitColor) {
        this.ltp = ltp;
        this.ltpChange = ltpChange;
        this.ltpChangePer = ltpChangePer;
        this.hitColor = hitColor;
    }
}
