package com.fenvaro.promotiongame.widget;

import android.view.View;

import net.fenvaro.android.xmlparser.promotion.listener.GameDialogCallback;
import net.fenvaro.android.xmlparser.widget.dialog.CommonDialog;
import net.fenvaro.promotionsdk.R;

/**
 * Binds the confirm dialog; OK and Cancel share one listener that also holds the dialog.
 */
public final class GameDialogHelper$2 extends CommonDialog.DialogViewBinder {

    public final GameDialogCallback callback;

    public GameDialogHelper$2(GameDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onBindView(CommonDialog commonDialog, View view) {
        ConfirmDialogClickListener clickListener = new ConfirmDialogClickListener(this.callback, commonDialog);
        view.findViewById(R.id.btn_ok).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
    }
}
