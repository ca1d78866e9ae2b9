/*
 * A spinner dialog with no title that the user cannot cancel; showLoadingDialog shows it only when
 * it is not already showing.
 */
package com.dallania.privacy;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner shown while the consent data loads.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }

    public void showLoadingDialog(Context context) {
        if (!isShowing()) {
            show();
        }
    }

    public void hideLoadingDialog() {
        // hide() keeps the dialog alive, so the same instance can be shown again.
        hide();
    }
}
