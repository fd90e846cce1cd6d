package com.fenvaro.promotiongame.widget;

import android.view.View;

import net.fenvaro.android.xmlparser.promotion.listener.GameDialogCallback;
import net.fenvaro.android.xmlparser.widget.dialog.CommonDialog;
import net.fenvaro.promotionsdk.R;

/** OK confirms and Cancel cancels; either closes the dialog. */
public final class ConfirmDialogClickListener implements View.OnClickListener {
    private final GameDialogCallback callback;
    private final CommonDialog dialog;

    public ConfirmDialogClickListener(GameDialogCallback callback, CommonDialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismissAllowingStateLoss();
        if (callback == null) return;
        if (v.getId() == R.id.btn_ok) {
            callback.onConfirm();
        } else {
            callback.onCancel();
        }
    }
}
