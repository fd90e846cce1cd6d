package com.fenvaro.promotiongame.widget;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import net.fenvaro.android.xmlparser.application.AbstractApplication;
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
                new WebGameDialogBinder(webView, callback));
    }

    public static CommonDialog showConfirmDialog(FragmentActivity activity, GameDialogCallback callback) {
        return CommonDialog.show(activity.getSupportFragmentManager(), R.layout.promotion_game_dialog_confirm,
                new ConfirmDialogBinder(callback));
    }

    /**
     * Binds the web game dialog: hosts the shared WebView and wires the exit and keep-playing buttons.
     */
    public static final class WebGameDialogBinder extends CommonDialog.DialogViewBinder {

        public final GameDialogCallback callback;

        public final WebView webView;

        public WebGameDialogBinder(WebView webView, GameDialogCallback callback) {
            this.webView = webView;
            this.callback = callback;
        }

        @Override
        public void onBindView(CommonDialog commonDialog, View view) {
            FrameLayout frameLayout = view.findViewById(R.id.layout_web_view);
            Button exitButton = view.findViewById(R.id.btn_exit);
            Button keepPlayingButton = view.findViewById(R.id.btn_keep_playing);
            // A View can have only one parent, and addView throws if it still has one; this clears
            // every child of the old parent, not just the WebView.
            if (this.webView.getParent() != null) {
                ((ViewGroup) this.webView.getParent()).removeAllViews();
            }
            frameLayout.removeAllViews();
            // MATCH_PARENT in both directions, so the page fills the frame.
            frameLayout.addView(this.webView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Debug builds load the development page and other builds load the release game page.
            this.webView.loadUrl(((AbstractApplication) AbstractApplication.getApplication()).isDebug()
                    ? "https://mini.gamehost.example/h5dev/mini.html" : "https://games.gamehost.example/h5game/mini/v1/index.html");
            // Both buttons share one listener.
            WebGameDialogClickListener clickListener = new WebGameDialogClickListener(frameLayout, commonDialog, this.callback);
            exitButton.setOnClickListener(clickListener);
            keepPlayingButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Binds the confirm dialog; OK and Cancel share one listener that also holds the dialog.
     */
    public static final class ConfirmDialogBinder extends CommonDialog.DialogViewBinder {

        public final GameDialogCallback callback;

        public ConfirmDialogBinder(GameDialogCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onBindView(CommonDialog commonDialog, View view) {
            ConfirmDialogClickListener clickListener = new ConfirmDialogClickListener(this.callback, commonDialog);
            view.findViewById(R.id.btn_ok).setOnClickListener(clickListener);
            view.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
        }
    }
}
