/*
 * Supplies images for Html.fromHtml by loading each image source with Picasso. getDrawable returns
 * an empty placeholder drawable at once, and Picasso fills it later through the Target callbacks.
 * When the bitmap arrives, setDrawable sizes both the inner and the outer drawable. If a TextView
 * was given, it also reassigns that view's text so the layout picks up the new size.
 */
package com.ixdara.bulbul.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.widget.TextView;

import com.ixdara.bulbul.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoImageGetter implements Html.ImageGetter {
    private Context ctx;

    /**
     * Null when built with the one-argument constructor.
     */
    private TextView textView = null;

    public PicassoImageGetter(Context context) {
        ctx = context;
    }

    public PicassoImageGetter(Context context, TextView t){
        ctx = context;
        textView = t;
    }

    @Override
    public Drawable getDrawable(String src) {
        // Returned before the bitmap exists. It has empty bounds and draws nothing until
        // onBitmapLoaded runs.
        BitmapDrawablePlaceHolder drawable = new BitmapDrawablePlaceHolder();

        Picasso.get()
                .load(src)
                .placeholder(R.mipmap.ic_launcher)
                .into(drawable);

        return drawable;
    }

    private class BitmapDrawablePlaceHolder extends BitmapDrawable implements Target {

        /**
         * Null until the bitmap loads. draw skips painting while it is null.
         */
        protected Drawable drawable;

        @Override
        public void draw(final Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        /**
         * Treats the value as dp and scales it by display density. For example, a 100-pixel-wide
         * bitmap at density 2.0 becomes 200.
         */
        private int dip(int dpi) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    dpi, ctx.getResources().getDisplayMetrics());
        }

        public void setDrawable(Drawable dr) {
            drawable = dr;
            int w = dip(drawable.getIntrinsicWidth());
            int h = dip(drawable.getIntrinsicHeight());

            drawable.setBounds(0, 0, w, h);
            // The outer bounds are set as well because the text layout sizes the image from the
            // returned drawable. Drawing itself is delegated to the inner one.
            setBounds(0, 0, w, h);


            // Reassigning the text makes the TextView lay out again with the new size. Without a
            // TextView, the image shows only on a later redraw.
            if (textView != null) {
                textView.setText(textView.getText());
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            setDrawable(new BitmapDrawable(ctx.getResources(), bitmap));
        }

        /**
         * On failure nothing is set, so the image stays empty and zero-sized.
         */
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }


    }
}
