// Stand-in for the TagView library's view (com.cunoraz.tagview), which no registry serves: a small
// working view that lays its tags out as chips in rows, wrapping at its width. A deletable chip
// ends in a "×" that calls the OnTagDeleteListener, which decides whether the tag goes.
package com.cunoraz.tagview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TagView extends ViewGroup {

    private final List<Tag> tags = new ArrayList<>();
    private final int gap;
    private OnTagDeleteListener deleteListener;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = dp(6);
    }

    public void addTag(Tag tag) {
        tags.add(tag);
        showTags();
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void remove(int position) {
        tags.remove(position);
        showTags();
    }

    public void removeAll() {
        tags.clear();
        showTags();
    }

    public void setOnTagDeleteListener(OnTagDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private void showTags() {
        removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            LinearLayout chip = new LinearLayout(getContext());
            chip.setPadding(dp(10), dp(4), dp(10), dp(4));
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(12));
            background.setColor(tag.layoutColor);
            if (tag.layoutBorderColor != 0) {
                background.setStroke(1, tag.layoutBorderColor);
            }
            chip.setBackground(background);
            chip.addView(chipText(tag.text));
            if (tag.isDeletable) {
                TextView delete = chipText("×");
                delete.setPadding(dp(8), 0, 0, 0);
                final int position = i;
                delete.setOnClickListener(v -> {
                    if (deleteListener != null) {
                        deleteListener.onTagDeleted(this, tag, position);
                    }
                });
                chip.addView(delete);
            }
            addView(chip);
        }
    }

    private TextView chipText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int available = Math.max(width - getPaddingLeft() - getPaddingRight(), 0);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        int[] size = arrange(available, false);
        setMeasuredDimension(
                resolveSize(size[0] + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size[1] + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        arrange(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /**
     * Places the measured chips in rows that wrap at the available width, laying them out when
     * asked, and gives the widest row and the total height.
     */
    private int[] arrange(int available, boolean layout) {
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View chip = getChildAt(i);
            if (x > 0 && x + chip.getMeasuredWidth() > available) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            if (layout) {
                int left = getPaddingLeft() + x;
                int top = getPaddingTop() + y;
                chip.layout(left, top, left + chip.getMeasuredWidth(), top + chip.getMeasuredHeight());
            }
            widest = Math.max(widest, x + chip.getMeasuredWidth());
            x += chip.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, chip.getMeasuredHeight());
        }
        return new int[]{widest, y + rowHeight};
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    public interface OnTagDeleteListener {
        void onTagDeleted(TagView view, Tag tag, int position);
    }
}
