package com.ixdara.bulbul.utility;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * A bullet of a chosen radius and colour, centred on the first line's text rather than on the line
 * box, so that line spacing does not push it down.
 */
public class ImprovedBulletSpan implements LeadingMarginSpan {
    private final int bulletRadius;
    private final int gapWidth;
    private final int color;

    public ImprovedBulletSpan(int bulletRadius, int gapWidth, int color) {
        this.bulletRadius = bulletRadius;
        this.gapWidth = gapWidth;
        this.color = color;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return 2 * bulletRadius + gapWidth;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        if (((Spanned) text).getSpanStart(this) != start) {
            return;
        }
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        float centerY = baseline + (paint.ascent() + paint.descent()) / 2f;
        canvas.drawCircle(x + dir * bulletRadius, centerY, bulletRadius, paint);
        paint.setColor(oldColor);
        paint.setStyle(oldStyle);
    }
}
