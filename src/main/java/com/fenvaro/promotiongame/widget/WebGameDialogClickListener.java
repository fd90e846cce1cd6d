package com.fenvaro.promotiongame.widget;

import android.view.View;
import android.widget.FrameLayout;

import net.fenvaro.android.xmlparser.promotion.listener.GameDialogCallback;
import net.fenvaro.android.xmlparser.widget.dialog.CommonDialog;
import net.fenvaro.promotionsdk.R;

/**
 * Exit leaves the game (the web view is taken out) and confirms; keep playing closes the dialog
 * and cancels.
 */
public final class WebGameDialogClickListener implements View.OnClickListener {
    private final FrameLayout webViewLayout;
    private final CommonDialog dialog;
    private final GameDialogCallback callback;

    public WebGameDialogClickListener(FrameLayout webViewLayout, CommonDialog dialog, GameDialogCallback callback) {
        this.webViewLayout = webViewLayout;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_exit) {
            webViewLayout.removeAllViews();
            dialog.dismissAllowingStateLoss();
            if (callback != null) callback.onConfirm();
        } else {
            dialog.dismissAllowingStateLoss();
            if (callback != null) callback.onCancel();
        }
    }
}
