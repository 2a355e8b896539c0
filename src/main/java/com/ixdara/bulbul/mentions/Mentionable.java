package com.ixdara.bulbul.mentions;

/**
 * Something that can be mentioned in a RichEditorView: offered as a suggestion by its primary
 * text, and written into the text as '@' followed by its display text.
 */
public interface Mentionable {

    /**
     * The text written after the '@' when this is picked, e.g. the user's name.
     */
    String getTextForDisplayMode();

    /**
     * The text shown in the suggestion list and matched against the typed query.
     */
    String getSuggestiblePrimaryText();

    int getSuggestibleId();
}
