// Stand-in for the WAPS SDK's OffersWebView, the offer-wall screen. There is no offer wall here,
// so the screen closes itself as soon as it is created.
package com.waps;

import android.app.Activity;
import android.os.Bundle;

public class OffersWebView extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
