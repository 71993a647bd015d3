/*
 * Plain holder for a watchlist's id, name and type, with a selection flag starting false.
 */
package in.jalverio.trading.widget;

class WatchlistItem {

    public String id, name, type;
    public boolean isSelected;

    WatchlistItem(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.isSelected = false;
    }

}
