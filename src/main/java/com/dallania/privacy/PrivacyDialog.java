package com.dallania.privacy;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.dallania.privacyagent.R;

/**
 * The consent and retry dialog. Its layout is set here, so its views can be looked up before
 * show().
 */
public class PrivacyDialog extends Dialog {
    public PrivacyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(R.layout.privacy_dialog);
    }
}
