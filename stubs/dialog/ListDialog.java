/*
 * Stand-in for the popup library's builder (its XPopup.Builder), renamed into dialog.ListDialog:
 * collects the popup options, then builds a confirm popup, a single-choice list, a drop-down list
 * or wraps the caller's own popup. Several options and builders go by two or three names; each
 * name does the same as its twins.
 */
package dialog;

import android.content.Context;
import android.view.View;

import com.ixnora.xpopup.core.BasePopupView;
import com.ixnora.xpopup.core.PopupInfo;
import com.ixnora.xpopup.impl.AttachListPopupView;
import com.ixnora.xpopup.impl.CenterListPopupView;
import com.ixnora.xpopup.impl.ConfirmPopupView;
import com.ixnora.xpopup.interfaces.OnCancelListener;

import listener.ConfirmCallback;
import listener.OnItemSelectListener;

public class ListDialog {
    private static final int PRIMARY_COLOR = 0xFF2196F3;

    private ListDialog() {
    }

    /** Accent of the popups: confirm buttons and checked rows. */
    public static int getPrimaryColor() {
        return PRIMARY_COLOR;
    }

    public static class DialogBuilder {
        private final Context context;
        private final PopupInfo popupInfo;

        public DialogBuilder(Context context) {
            this.context = context;
            this.popupInfo = new PopupInfo(context);
        }

        public DialogBuilder setDismissOnBack(boolean dismiss) {
            popupInfo.dismissOnBack = dismiss;
            return this;
        }

        public DialogBuilder setBackCancelable(boolean cancelable) {
            return setDismissOnBack(cancelable);
        }

        public DialogBuilder setDismissOnOutside(boolean dismiss) {
            popupInfo.dismissOnOutside = dismiss;
            return this;
        }

        public DialogBuilder setOutsideCancelable(boolean cancelable) {
            return setDismissOnOutside(cancelable);
        }

        /** Drop the popup's built content when it is dismissed. */
        public DialogBuilder setDestroyOnDismiss(boolean destroy) {
            popupInfo.destroyOnDismiss = destroy;
            return this;
        }

        /** Dismiss once an item is picked or confirm is pressed (the default). */
        public DialogBuilder setAutoDismiss(boolean autoDismiss) {
            popupInfo.autoDismiss = autoDismiss;
            return this;
        }

        /** Recorded in popupInfo.flag; its meaning is not known from the callers. */
        public DialogBuilder setFlag(boolean flag) {
            popupInfo.flag = flag;
            return this;
        }

        public DialogBuilder setAutoShowKeyboard(boolean show) {
            popupInfo.autoShowKeyboard = show;
            return this;
        }

        /** The view asItemList drops down from. */
        public DialogBuilder anchorView(View anchor) {
            popupInfo.atView = anchor;
            return this;
        }

        /**
         * Title, message, cancel and confirm texts (empty ones take the system words), the
         * callback of confirm, that of cancel (may be null), and whether to hide cancel.
         */
        public ConfirmPopupView asConfirm(String title, String content, String cancelText, String confirmText,
                                          ConfirmCallback confirmCallback, OnCancelListener cancelListener,
                                          boolean hideCancel) {
            ConfirmPopupView popup = new ConfirmPopupView(context, title, content, cancelText, confirmText,
                    confirmCallback, cancelListener, hideCancel);
            popup.popupInfo = popupInfo;
            return popup;
        }

        public ConfirmPopupView createConfirmDialog(String title, String content, String cancelText, String confirmText,
                                                    ConfirmCallback confirmCallback, OnCancelListener cancelListener,
                                                    boolean hideCancel) {
            return asConfirm(title, content, cancelText, confirmText, confirmCallback, cancelListener, hideCancel);
        }

        public ConfirmPopupView buildConfirm(String title, String content, String cancelText, String confirmText,
                                             ConfirmCallback confirmCallback, OnCancelListener cancelListener,
                                             boolean hideCancel) {
            return asConfirm(title, content, cancelText, confirmText, confirmCallback, cancelListener, hideCancel);
        }

        /** A centred list with checkedPosition ticked; iconIds may be null. */
        public CenterListPopupView asSelectList(String title, String[] items, int[] iconIds, int checkedPosition,
                                                OnItemSelectListener listener) {
            CenterListPopupView popup = new CenterListPopupView(context, title, items, iconIds, checkedPosition, listener);
            popup.popupInfo = popupInfo;
            return popup;
        }

        public CenterListPopupView buildSingleChoice(String title, String[] items, int[] iconIds, int checkedPosition,
                                                     OnItemSelectListener listener) {
            return asSelectList(title, items, iconIds, checkedPosition, listener);
        }

        /** A list dropping down from anchorView (centred without one); iconIds may be null. */
        public AttachListPopupView asItemList(String[] items, int[] iconIds, OnItemSelectListener listener) {
            AttachListPopupView popup = new AttachListPopupView(context, 0, 0);
            popup.setItems(items, iconIds);
            popup.setOnSelectListener(listener);
            popup.popupInfo = popupInfo;
            return popup;
        }

        /** The caller's own popup, shown with this builder's options. */
        public BasePopupView asCustomView(BasePopupView popup) {
            popup.popupInfo = popupInfo;
            return popup;
        }
    }
}
