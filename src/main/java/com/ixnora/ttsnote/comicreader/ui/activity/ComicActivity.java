/*
 * Hosts a bottom navigation bar whose three items only change the status text to the selected
 * item's label; no content is swapped. onCreate loads the layout and stores the text view before
 * attaching the listener, which needs that view.
 */
package com.ixnora.ttsnote.comicreader.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.views.BaseActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class ComicActivity extends BaseActivity {

    private TextView mStatusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic);
        mStatusText = (TextView) findViewById(R.id.status_text);
        ((BottomNavigationView) findViewById(R.id.comic_navigation)).setOnNavigationItemSelectedListener(mNavigationListener);
    }

    /**
     * The field initializer runs at construction, before onCreate, so the listener exists when
     * onCreate attaches it.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener
            mNavigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.comic_nav_mail_planet) {
                mStatusText.setText(R.string.comic_nav_mail_planet);
                return true;
            } else if (itemId == R.id.comic_nav_room) {
                mStatusText.setText(R.string.comic_nav_room);
                return true;
            } else if (itemId == R.id.comic_nav_historical_bridge) {
                mStatusText.setText(R.string.comic_nav_historical_bridge);
                return true;
            }
            // Returning false for any other item tells BottomNavigationView not to mark it as
            // selected.
            return false;
        }
    };


}
