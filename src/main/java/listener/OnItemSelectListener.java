package listener;

import com.ixnora.xpopup.interfaces.OnSelectListener;

/** A list item was picked: its position and its text. */
public interface OnItemSelectListener extends OnSelectListener {
}
