package com.ixdara.bulbul.mentions.tokenization;

/**
 * What the user is typing after an '@': for "@jo" the keywords are "jo", and "" right after the
 * '@'.
 */
public class QueryToken {

    private final String keywords;

    public QueryToken(String keywords) {
        this.keywords = keywords;
    }

    public String getKeywords() {
        return keywords;
    }
}
