package com.ixdara.bulbul.utility;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

/**
 * Lists for Html.fromHtml before API 24, which ignores ul, ol and li: each item goes on its own
 * line under a BulletSpan.
 */
public class LiTagHandler implements Html.TagHandler {

    /**
     * Marks where an open li began.
     */
    private static class ItemStart {
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            newLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                newLine(output);
                output.setSpan(new ItemStart(), output.length(), output.length(), Spanned.SPAN_MARK_MARK);
            } else {
                ItemStart[] starts = output.getSpans(0, output.length(), ItemStart.class);
                if (starts.length == 0) {
                    return;
                }
                ItemStart last = starts[starts.length - 1];
                int start = output.getSpanStart(last);
                output.removeSpan(last);
                newLine(output);
                output.setSpan(new BulletSpan(), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
