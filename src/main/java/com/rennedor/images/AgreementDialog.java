/*
 * Builds a dialog that can't be cancelled, with a title, a body and two buttons. When a
 * SpannableString is given, its clickable spans respond to taps through LinkMovementMethod;
 * otherwise the plain text is shown. Both buttons share one listener, which closes the dialog
 * before passing on the tapped view, so the caller tells the buttons apart by view id.
 */
package com.rennedor.images;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.rennedor.john.hdwifi.R;

/**
 * Asks the user to agree to a text, whose spans can be tapped.
 */
public class AgreementDialog extends Dialog {
    private final TextView tv_dialog_ok;
    private final TextView tv_dialog_no;

    /**
     * Shows the spannable text, or the plain text when no spannable is given.
     */
    public AgreementDialog(Context context, SpannableString spannable, String text, String title) {
        super(context);
        setContentView(R.layout.dialog_agreement);
        // Back presses and taps outside don't close the dialog, so only the two buttons end it.
        setCancelable(false);
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
        TextView content = findViewById(R.id.tv_dialog_content);
        if (spannable != null) {
            content.setText(spannable);
            // Without this movement method the spans would be drawn but would not respond to taps.
            content.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            content.setText(text);
        }
        tv_dialog_ok = findViewById(R.id.tv_dialog_ok);
        tv_dialog_no = findViewById(R.id.tv_dialog_no);
    }

    public void setBtName(String ok, String no) {
        tv_dialog_ok.setText(ok);
        tv_dialog_no.setText(no);
    }

    /**
     * The listener gets the button's view after the dialog has closed.
     */
    public AgreementDialog setOnClickListener(View.OnClickListener listener) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(v);
            }
        };
        tv_dialog_ok.setOnClickListener(click);
        tv_dialog_no.setOnClickListener(click);
        return this;
    }
}
