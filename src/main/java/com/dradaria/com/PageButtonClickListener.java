/*
 * Click listener for a page button that fixes the page number and whether that page is the current
 * one. A click passes both, with the clicked view, to onPageButtonClick.
 */
package com.dradaria.com;

import android.view.View;

final class PageButtonClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;
    private final boolean current;
    private final int page;

    PageButtonClickListener(DradaRiaActivity activity, boolean current, int page) {
        this.activity = activity;
        this.current = current;
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        activity.onPageButtonClick(current, page, v);
    }
}
