/*
 * Searches the current issue for the trimmed text in the query field and lists the hits in a
 * two-line list. A tap on a hit passes its page and issue identifiers to the listener. mResults is
 * the same list object the ArrayAdapter shows. executeSearch clears and refills it in place and
 * then notifies the adapter. Set the issue identifier and orientation before searching. With no
 * orientation set, every hit is kept.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.SearchResult;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Tablet search popup (root of layout tablet_search_view): a query field and the list of pages of
 * the current issue that contain it.
 */
public class TabletSearchView extends LinearLayout {

    /**
     * Called with the identifiers of the tapped result, which can come from an issue other than
     * the one being searched.
     */
    public interface OnResultItemClickListener {
        public void onResultItemClick(String pageIdentifier, String issueIdentifier);
    }

    private static final String TAG = "TabletSearchView";

    private EditText mQueryText;
    private TextView mEmptyText;
    private ListView mResultList;
    private String mIssueIdentifier;
    private PageOrientation mOrientation;
    /**
     * This list backs the adapter created in onFinishInflate. It must be changed in place, never
     * replaced, or the list view would keep showing the old object.
     */
    private List<SearchResult> mResults = new ArrayList<SearchResult>();
    private OnResultItemClickListener mOnResultItemClickListener;

    public TabletSearchView(Context context) {
        super(context);
    }

    public TabletSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mQueryText = (EditText) findViewById(R.id.tablet_search_query);
        mEmptyText = (TextView) findViewById(R.id.tablet_search_empty);
        mResultList = (ListView) findViewById(R.id.tablet_search_results);
        mQueryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An Enter key press sends a down and an up event, while an IME action sends a
                // null event. Searching only on null or ACTION_DOWN runs one search per press.
                // Returning true consumes every action, so no default handling follows.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    executeSearch();
                }
                return true;
            }
        });
        // super.getView fills text1 from toString(). That text is then replaced with the
        // HTML-rendered title, and text2 gets the snippet.
        mResultList.setAdapter(new ArrayAdapter<SearchResult>(getContext(), android.R.layout.simple_list_item_2,
                android.R.id.text1, mResults) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                SearchResult result = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(html(result.title));
                ((TextView) row.findViewById(android.R.id.text2)).setText(result.snippet);
                return row;
            }
        });
        mResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnResultItemClickListener != null) {
                    // The position indexes mResults directly because the adapter shows that same
                    // list.
                    SearchResult result = mResults.get(position);
                    mOnResultItemClickListener.onResultItemClick(result.pageIdentifier, result.issueIdentifier);
                }
            }
        });
    }

    /** Titles may hold HTML markup. */
    private static CharSequence html(String text) {
        // A null title becomes an empty string instead of going to Html.fromHtml.
        return text == null ? "" : Html.fromHtml(text);
    }

    public void setCurrentIssueIdentifier(String issueIdentifier) {
        mIssueIdentifier = issueIdentifier;
    }

    public void setCurrentOrientation(PageOrientation orientation) {
        mOrientation = orientation;
    }

    /** Puts the query back in the field (null keeps the field as it is). */
    public void setPreviousQuery(String query) {
        if (query != null) {
            mQueryText.setText(query);
            // The cursor is placed after the restored text.
            mQueryText.setSelection(query.length());
        }
    }

    public String getCurrentQuery() {
        // The text is trimmed, so a query of only spaces counts as empty and runs no search.
        return mQueryText.getText().toString().trim();
    }

    /**
     * Searches the current issue for the query and lists the hits. Hits on pages of the current
     * orientation are preferred: the other orientation's hits are only listed when there are none.
     */
    public void executeSearch() {
        // The list is cleared first, so a blank query or a failed search leaves it empty.
        mResults.clear();
        String query = getCurrentQuery();
        if (query.length() > 0) {
            List<SearchResult> hits = null;
            // Any exception from the helper is logged and treated like a search with no hits.
            try {
                hits = AppStudioCore.getInstance().getSearchDatabaseHelper().search(mIssueIdentifier, query);
            } catch (Exception e) {
                Log.w(TAG, "Search failed for " + query, e);
            }
            if (hits != null) {
                SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
                for (SearchResult hit : hits) {
                    Page page = Page.pageForIdentifier(db, hit.pageIdentifier);
                    // A hit is kept when no orientation is set, when its page is not in the
                    // database, or when the page's orientation matches. Example: with portrait
                    // set, hits on portrait page A and landscape page B list only A.
                    if (mOrientation == null || page == null || page.getOrientation() == mOrientation) {
                        mResults.add(hit);
                    }
                }
                // If no hit matched the orientation, all hits are listed. Example: if only
                // landscape page B was hit under portrait, B is listed.
                if (mResults.isEmpty()) {
                    mResults.addAll(hits);
                }
            }
        }
        ((ArrayAdapter<?>) mResultList.getAdapter()).notifyDataSetChanged();
        // The empty notice shows only when a non-blank query found nothing. A blank query hides
        // it.
        mEmptyText.setVisibility(query.length() > 0 && mResults.isEmpty() ? VISIBLE : GONE);
    }

    public void setOnResultItemClickListener(OnResultItemClickListener listener) {
        mOnResultItemClickListener = listener;
    }
}
