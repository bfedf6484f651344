/*
 * Passes popup menu clicks to the details screen, which reads each item id as a season index and
 * reports whether it handled the click.
 */
package com.dradaria.com;

import android.view.MenuItem;
import android.widget.PopupMenu;

final class SeasonMenuListener implements PopupMenu.OnMenuItemClickListener {
    private final DetailsActivity activity;

    SeasonMenuListener(DetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return activity.onSeasonMenuItemClick(item);
    }
}
