package com.bririlin.appstudio.db;

/**
 * One page found by SearchDatabaseHelper.search; snippet is the text around the first match.
 */
public class SearchResult {
    public String issueIdentifier;
    public String pageIdentifier;
    public String title;
    public String snippet;
}
