package widget;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** The settings every list of the app starts with. */
public class ViewInitializer {

    public static void setup(RecyclerView view) {
        if (view.getLayoutManager() == null) {
            view.setLayoutManager(new LinearLayoutManager(view.getContext()));
        }
        view.setHasFixedSize(true);
        view.setVerticalScrollBarEnabled(true);
    }
}
