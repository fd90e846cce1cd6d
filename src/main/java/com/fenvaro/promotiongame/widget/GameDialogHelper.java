package com.fenvaro.promotiongame.widget;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import net.fenvaro.android.xmlparser.promotion.listener.GameDialogCallback;
import net.fenvaro.android.xmlparser.widget.dialog.CommonDialog;
import net.fenvaro.promotionsdk.R;

/**
 * Shows the web game dialog (the H5 game in a web view) and the confirm dialog.
 */
public final class GameDialogHelper {
    private GameDialogHelper() {
    }

    public static CommonDialog showWebGameDialog(FragmentActivity activity, WebView webView, GameDialogCallback callback) {
        return CommonDialog.show(activity.getSupportFragmentManager(), R.layout.promotion_game_dialog_web_game,
                new GameDialogHelper$1(webView, callback));
    }

    public static CommonDialog showConfirmDialog(FragmentActivity activity, GameDialogCallback callback) {
        return CommonDialog.show(activity.getSupportFragmentManager(), R.layout.promotion_game_dialog_confirm,
                new GameDialogHelper$2(callback));
    }
}
