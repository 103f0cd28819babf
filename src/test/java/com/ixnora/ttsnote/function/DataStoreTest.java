/*
 * Checks that the two default picture ids of a new DataStore name raw resources that decode as
 * bitmaps.
 */
package com.ixnora.ttsnote.function;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.BitmapFactory;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    /** The graph opens the stored picture ids as raw bitmaps; the defaults are ids written as numbers. */
    @Test
    public void defaultPicturesOpenAsBitmaps() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        DataStore store = new DataStore(c);

        for (String id : new String[] {store.GetBackground(), store.GetFrontground()}) {
            // parseInt throws if an id is not a number, and openRawResource throws if no resource
            // has that id. A failed decode gives null, with the id as the assert's message.
            try (InputStream in = c.getResources().openRawResource(Integer.parseInt(id))) {
                assertNotNull(id, BitmapFactory.decodeStream(in));
            }
        }
    }
}
