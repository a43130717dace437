/*
 * Wraps a plain Dialog, built from the dialog_alert layout, in a chained builder. builder() must
 * be called first, because it inflates the views and creates the dialog that every other method
 * uses. Each setter fills its view and makes it visible, so calling setGone and then only the
 * wanted setters decides which parts show. Each button closes the dialog before calling its
 * listener.
 */
package com.rennedor.images;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennedor.john.hdwifi.R;

/**
 * A dialog with a title, a message and up to two buttons, each shown once it is set.
 */
public class MyAlertDialog {
    private final Context context;
    private Dialog dialog;
    private TextView txt_title;
    private TextView txt_msg;
    private Button btn_neg;
    private Button btn_pos;

    public MyAlertDialog(Context context) {
        this.context = context;
    }

    public MyAlertDialog builder() {
        // Inflated with no parent, because the dialog attaches the view itself in setContentView.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);
        txt_title = view.findViewById(R.id.txt_title);
        txt_msg = view.findViewById(R.id.txt_msg);
        btn_neg = view.findViewById(R.id.btn_neg);
        btn_pos = view.findViewById(R.id.btn_pos);
        // Each builder() call makes a new Dialog and new views, which drops any text and listeners
        // set earlier.
        dialog = new Dialog(context);
        dialog.setContentView(view);
        return this;
    }

    /**
     * Hides the title, the message and both buttons until they are set again.
     */
    public MyAlertDialog setGone() {
        // GONE rather than INVISIBLE, so hidden parts take up no room in the layout.
        txt_title.setVisibility(View.GONE);
        txt_msg.setVisibility(View.GONE);
        btn_neg.setVisibility(View.GONE);
        btn_pos.setVisibility(View.GONE);
        return this;
    }

    public MyAlertDialog setTitle(String title) {
        txt_title.setText(title);
        txt_title.setVisibility(View.VISIBLE);
        return this;
    }

    public MyAlertDialog setMsg(String msg) {
        txt_msg.setText(msg);
        txt_msg.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Calling a setter again replaces the button's text and listener.
     */
    public MyAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        return setButton(btn_pos, text, listener);
    }

    public MyAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        return setButton(btn_neg, text, listener);
    }

    // A click closes the dialog first, so the listener may show it again.
    private MyAlertDialog setButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClick(v);
            }
        });
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
