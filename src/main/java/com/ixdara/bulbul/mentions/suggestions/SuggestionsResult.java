package com.ixdara.bulbul.mentions.suggestions;

import com.ixdara.bulbul.mentions.Mentionable;
import com.ixdara.bulbul.mentions.tokenization.QueryToken;

import java.util.List;

/**
 * The suggestions found for one query.
 */
public class SuggestionsResult {

    private final QueryToken queryToken;
    private final List<? extends Mentionable> suggestions;

    public SuggestionsResult(QueryToken queryToken, List<? extends Mentionable> suggestions) {
        this.queryToken = queryToken;
        this.suggestions = suggestions;
    }

    public QueryToken getQueryToken() {
        return queryToken;
    }

    public List<? extends Mentionable> getSuggestions() {
        return suggestions;
    }
}
