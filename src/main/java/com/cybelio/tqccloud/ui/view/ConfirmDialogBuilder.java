/*
 * Builds and at once shows a non-cancelable custom dialog. The dialog has a title, an optional
 * message row, an optional name-input row, and either a confirm/cancel pair or a single confirm
 * button. Both constructors copy their arguments into fields before calling buildDialog, which
 * reads those fields, so every assignment must come before that call. Button clicks go to the
 * listeners passed in, and the dialog stays open until dismissDialog is called. The getters expose
 * inflated views so callers can read the typed name or change the buttons.
 */
package com.cybelio.tqccloud.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybelio.tqccloud.R;

public class ConfirmDialogBuilder extends AlertDialog.Builder {

    private Context context;
    private Dialog dialog;
    private View contentView;
    private TextView titleText;
    private LinearLayout nameLayout;
    private TextView messageText;
    /**
     * This only ever switches the message row to VISIBLE; when false, the row keeps the visibility
     * its layout file gives it.
     */
    private boolean showMessageLayout;

    private View.OnClickListener confirmListener, cancelListener;

    private TextView nameText;
    private EditText nameEdit;

    private Button cancelButton;
    private Button confirmButton;
    private Button singleConfirmButton;

    private String title, message;

    private LinearLayout confirmCancelLayout;
    private LinearLayout messageLayout;
    private boolean singleButtonMode = false;

    /**
     * When true, the name row is forced to GONE; when false, it is left as the layout defines it.
     */
    private boolean hideNameLayout = true;

    public ConfirmDialogBuilder(@NonNull Context context, String title, boolean singleButtonMode, boolean showMessageLayout, String message, boolean hideNameLayout, View.OnClickListener cancelListener,
                                View.OnClickListener confirmListener) {
        super(context);
        this.context = context;
        this.title = title;
        this.singleButtonMode = singleButtonMode;
        this.hideNameLayout = hideNameLayout;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        this.message = message;
        this.showMessageLayout = showMessageLayout;

        buildDialog(context);
    }

    /**
     * This variant has no message: message stays null and showMessageLayout stays false, so the
     * message text is set to null and the row is never forced visible.
     */
    public ConfirmDialogBuilder(@NonNull Context context, String title, boolean singleButtonMode, boolean hideNameLayout, View.OnClickListener cancelListener, View.OnClickListener confirmListener) {
        super(context);
        this.context = context;
        this.title = title;
        this.singleButtonMode = singleButtonMode;
        this.hideNameLayout = hideNameLayout;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;

        buildDialog(context);
    }

    private void buildDialog(Context context) {
        // A plain Dialog styled by gamecenter_dialog is created here, so settings made through
        // inherited AlertDialog.Builder methods are not applied to what is shown.
        dialog = new Dialog(context, R.style.gamecenter_dialog);
        contentView = View.inflate(context, R.layout.dialog_normal, null);

        titleText = contentView.findViewById(R.id.tv_devices_title);
        titleText.setText(title);

        nameLayout = contentView.findViewById(R.id.ll_devices_name);

        messageLayout = contentView.findViewById(R.id.ll_devices_msg);
        messageText = contentView.findViewById(R.id.tv_devices_msg);
        messageText.setText(message);

        nameText = contentView.findViewById(R.id.tv_devices_name);
        nameEdit = contentView.findViewById(R.id.et_devices_name);

        if (hideNameLayout) {
            nameLayout.setVisibility(View.GONE);
        }

        if (showMessageLayout) {
            messageLayout.setVisibility(View.VISIBLE);
        }

        cancelButton = contentView.findViewById(R.id.btn_devices_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The cancel listener may be null; the click is then ignored and the dialog stays
                // open.
                if(cancelListener != null){
                    cancelListener.onClick(view);
                }
            }
        });

        confirmButton = contentView.findViewById(R.id.btn_devices_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both confirm buttons forward to the same listener, so the only difference a
                // listener can see is the view passed in.
                confirmListener.onClick(v);
            }
        });

        singleConfirmButton = contentView.findViewById(R.id.btnconfirm);
        singleConfirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmListener.onClick(v);
            }
        });

        confirmCancelLayout = contentView.findViewById(R.id.confirm_and_cancel);

        // Exactly one arrangement is visible: true hides the confirm/cancel row and shows
        // btnconfirm, and false does the reverse.
        if (singleButtonMode) {
            confirmCancelLayout.setVisibility(View.GONE);
            singleConfirmButton.setVisibility(View.VISIBLE);
        } else {
            confirmCancelLayout.setVisibility(View.VISIBLE);
            singleConfirmButton.setVisibility(View.GONE);
        }

        dialog.setContentView(contentView);
        // The back key and outside touches leave the dialog open, so closing relies on
        // dismissDialog.
        dialog.setCancelable(false);
        // Showing happens inside the constructor, so creating an instance displays the dialog, and
        // the context must be able to host a window at that moment.
        dialog.show();
    }

    public TextView getNameText() {
        return nameText;
    }

    public EditText getNameEdit() {
        return nameEdit;
    }

    public void dismissDialog() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden through the name input's window token before dismissing, so
        // a keyboard opened for the name row does not linger. This runs even when the name row is
        // hidden.
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        dialog.dismiss();
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getConfirmButton() {
        return confirmButton;
    }
}
