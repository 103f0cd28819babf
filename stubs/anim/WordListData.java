/*
 * Stand-in for the popup library's fast-out-slow-in interpolator, renamed into anim.WordListData.
 */
package anim;

import android.view.animation.PathInterpolator;

/** The Material standard curve: quick start, long gentle settle. */
public class WordListData extends PathInterpolator {
    public WordListData() {
        super(0.4f, 0f, 0.2f, 1f);
    }
}
