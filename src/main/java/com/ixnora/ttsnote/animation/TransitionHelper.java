/*
 * Collects the window decor's status-bar and navigation-bar background views, each paired with its
 * own transition name, and appends any caller-supplied pairs after them into one array. The
 * private helper drops any bar view that was not found, so the result starts with zero, one or two
 * bar pairs, in that order, followed by the extras.
 */
package com.ixnora.ttsnote.animation;

import android.app.Activity;
import android.view.View;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TransitionHelper {

    /**
     * Example: includeStatusBar false, navigation bar present, two extra pairs gives an array of
     * length 3 with the navigation bar first.
     */
    public static Pair<View, String>[] createSafeTransitionParticipants (Activity activity, boolean
            includeStatusBar, Pair... otherParticipants) {
        View decor = activity.getWindow().getDecorView();
        View statusBar = null;
        if (includeStatusBar) {
            // findViewById returns null when the id is absent from the decor hierarchy; the helper
            // below then adds nothing for it.
            statusBar = decor.findViewById(android.R.id.statusBarBackground);
        }
        View navBar = decor.findViewById(android.R.id.navigationBarBackground);

        // Create list of transition participants.
        List<Pair> participants = new ArrayList<>(3);
        addNonNullViewToTransitionParticipants(statusBar, participants);
        addNonNullViewToTransitionParticipants(navBar, participants);
        // skip other participants when they are only a single null element
        if (otherParticipants != null && !(otherParticipants.length == 1
                && otherParticipants[0] == null)) {
            // Extras keep the caller's order; only the lone-null case is filtered, so nulls among
            // several extras still get added.
            participants.addAll(Arrays.asList(otherParticipants));
        }
        // toArray with a Pair[] argument gives a raw Pair array, and the cast to the generic type
        // is unchecked because generics are erased at runtime.
        return (Pair<View, String>[]) participants.toArray(new Pair[participants.size()]);
    }

    private static void addNonNullViewToTransitionParticipants(View view, List<Pair> participants) {
        if (view == null) {
            return;
        }
        participants.add(new Pair(view, view.getTransitionName()));
    }

}
