/*
 * Runs a search for each ACTION_SEARCH intent, including one delivered to an instance that already
 * exists, and lists a title and snippet per hit. Picking a hit stores its issue, page and query in
 * static fields and on the core, then finishes. Each static read clears its field, so a pick is
 * consumed once. Intents with any other action leave the current title and list as they are.
 */
package com.bririlin.appstudio.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.SearchResult;

import java.util.List;

/**
 * The searchable activity: lists the hits of the ACTION_SEARCH query in the issue passed in
 * APP_DATA. A picked hit is kept for the reader, which reads it once through the oneTimeGet*
 * methods on resume.
 */
public class SearchActivity extends AppStudioActivity {

    /**
     * Static so the values outlive this activity once it finishes. A null value means nothing is
     * pending.
     */
    private static String sIssueIdentifier;
    private static String sPageIdentifier;
    private static String sQuery;

    private ListView mList;
    private String mQuery;
    private String mIssueIdentifier;

    /**
     * Returns the pending value and clears it, so a second call returns null until another hit is
     * picked. The two getters below behave the same way.
     */
    public static String oneTimeGetSearchIssueIdentifier() {
        String value = sIssueIdentifier;
        sIssueIdentifier = null;
        return value;
    }

    public static String oneTimeGetSearchPageIdentifier() {
        String value = sPageIdentifier;
        sPageIdentifier = null;
        return value;
    }

    public static String oneTimeGetQuery() {
        String value = sQuery;
        sQuery = null;
        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mList = (ListView) findViewById(R.id.search_results);
        mList.setEmptyView(findViewById(R.id.search_empty));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchResult result = (SearchResult) parent.getItemAtPosition(position);
                // A hit without its own issue falls back to the issue the search ran in, which is
                // itself null when APP_DATA was absent.
                sIssueIdentifier = result.issueIdentifier != null ? result.issueIdentifier : mIssueIdentifier;
                sPageIdentifier = result.pageIdentifier;
                // mQuery holds the query of the last search intent handled, and it is kept along
                // with the hit.
                sQuery = mQuery;
                AppStudioCore.getInstance().setSearchResult(result);
                finish();
            }
        });
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the search now shown.
        setIntent(intent);
        handleIntent(intent);
    }

    protected void handleIntent(Intent intent) {
        if (!Intent.ACTION_SEARCH.equals(intent.getAction())) {
            return;
        }
        mQuery = intent.getStringExtra(SearchManager.QUERY);
        Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        // Without APP_DATA, no issue identifier is passed on to the search.
        mIssueIdentifier = appData != null ? appData.getString(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER) : null;
        setTitle(mQuery);
        List<SearchResult> results = AppStudioCore.getInstance().getSearchDatabaseHelper().search(mIssueIdentifier, mQuery);
        // simple_list_item_2 has two text views. ArrayAdapter's default binding writes toString()
        // into text1, which getView then overwrites with the title, and text2 gets the snippet.
        mList.setAdapter(new ArrayAdapter<SearchResult>(this, android.R.layout.simple_list_item_2, android.R.id.text1, results) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                SearchResult result = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(result.title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(result.snippet);
                return view;
            }
        });
    }
}
