/*
 * A clickable span whose drawing takes its underline from the constructor flag and always uses one
 * fixed link colour, while subclasses supply onClick.
 */
package com.lorsalix.apparcaya.vista;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A link inside a text ("Leer más"), underlined or not.
 */
public abstract class MySpannable extends ClickableSpan {

    private final boolean isUnderline;

    public MySpannable(boolean isUnderline) {
        this.isUnderline = isUnderline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(isUnderline);
        ds.setColor(Color.parseColor("#1565C0"));
    }
}
