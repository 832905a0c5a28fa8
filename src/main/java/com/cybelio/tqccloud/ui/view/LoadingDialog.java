/*
 * Spinner progress dialog that ignores taps outside it; the back key can still cancel it, because
 * cancelable is left at the Dialog default.
 */
package com.cybelio.tqccloud.ui.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Modal spinner shown while a request runs.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCanceledOnTouchOutside(false);
    }
}
