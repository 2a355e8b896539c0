package com.ixdara.bulbul.models.mentions;

import com.ixdara.bulbul.mentions.Mentionable;

/**
 * A user offered for @-mention in a note, shown and written by name.
 */
public class MentionUser implements Mentionable {

    private final String id;
    private final String name;

    public MentionUser(String userId, String name) {
        this.id = userId;
        this.name = name == null ? "" : name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getTextForDisplayMode() {
        return name;
    }

    @Override
    public String getSuggestiblePrimaryText() {
        return name;
    }

    /**
     * The numeric user id; an id that is not a number gives its hash.
     */
    @Override
    public int getSuggestibleId() {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return id == null ? 0 : id.hashCode();
        }
    }
}
