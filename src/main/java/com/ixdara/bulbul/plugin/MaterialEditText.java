package com.ixdara.bulbul.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText whose hint floats up as a small label above the text once the field holds text, so
 * a filled field still says what it is. The label is the floating label text when one is set, else
 * the hint. Room for the label is kept above the text at all times, so the field doesn't jump.
 */
public class MaterialEditText extends AppCompatEditText {

    private CharSequence floatingLabelText;
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int labelSpace;

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setTextSize(getTextSize() * 0.75f);
        labelSpace = (int) Math.ceil(labelPaint.getFontSpacing());
        requestLayout();
    }

    public void setFloatingLabelText(CharSequence text) {
        floatingLabelText = text;
        invalidate();
    }

    @Override
    public int getCompoundPaddingTop() {
        // Called by the super constructor too, before labelSpace is set; it is 0 then.
        return super.getCompoundPaddingTop() + labelSpace;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence label = floatingLabelText != null ? floatingLabelText : getHint();
        if (label == null || length() == 0) {
            return;
        }
        labelPaint.setColor(hasFocus() ? getHighlightColor() | 0xFF000000 : getCurrentHintTextColor());
        float baseline = super.getCompoundPaddingTop() - labelPaint.ascent();
        canvas.drawText(label, 0, label.length(), getScrollX() + getCompoundPaddingLeft(),
                getScrollY() + baseline, labelPaint);
    }
}
