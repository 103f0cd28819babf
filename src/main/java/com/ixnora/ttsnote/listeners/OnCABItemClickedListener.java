/*
 * Callback that hands the implementer the MenuItem that was clicked.
 */
package com.ixnora.ttsnote.listeners;

import android.view.MenuItem;

public interface OnCABItemClickedListener {
    void onCABItemClicked(MenuItem menuItem);
}
