/*
 * Supplies a dialog cancel callback whose click handler always throws when invoked.
 */
package net.fenvaro.android.xmlparser.ads;

import net.fenvaro.android.xmlparser.widget.dialog.CommonDialog;

public class AdHelper$3 extends CommonDialog.DialogCancelCallback {
    @Override
    public void onDialogCancelClicked() {
        throw null;
    }
}
