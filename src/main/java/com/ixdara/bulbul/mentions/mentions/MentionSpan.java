package com.ixdara.bulbul.mentions.mentions;

import android.text.style.ForegroundColorSpan;

import com.ixdara.bulbul.mentions.Mentionable;

/**
 * Marks a picked mention ("@" and its display text) in the editor, in the app's tag colour.
 */
public class MentionSpan extends ForegroundColorSpan {

    private final Mentionable mention;

    public MentionSpan(Mentionable mention) {
        super(0xFF428ACA);
        this.mention = mention;
    }

    public Mentionable getMention() {
        return mention;
    }
}
