/*
 * Base for tappable text spans: a subclass supplies onSpanClick, which onClick forwards to, and
 * updateDrawState paints the text and background in the normal colours passed in, with no
 * underline.
 */
package com.rennedor.images;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A tappable span drawn in its own colours, without underline.
 */
public abstract class QMUITouchableSpan extends ClickableSpan {
    private final int mNormalTextColor;
    private final int mNormalBackgroundColor;

    // The pressed colours are taken for the callers' sake: a LinkMovementMethod gives a span no
    // pressed state, so the normal colours are the ones drawn.
    public QMUITouchableSpan(int normalTextColor, int pressedTextColor, int normalBackgroundColor, int pressedBackgroundColor) {
        mNormalTextColor = normalTextColor;
        mNormalBackgroundColor = normalBackgroundColor;
    }

    public abstract void onSpanClick(View widget);

    @Override
    public void onClick(View widget) {
        onSpanClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mNormalTextColor);
        // bgColor is a public TextPaint field, and a value of 0 draws no background.
        ds.bgColor = mNormalBackgroundColor;
        ds.setUnderlineText(false);
    }
}
