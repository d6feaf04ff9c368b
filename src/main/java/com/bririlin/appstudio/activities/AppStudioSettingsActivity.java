/*
 * Builds its screen in code, with no layout file: a one-row list plus an up arrow in the action
 * bar that closes the activity. Tapping the row clears the stored market history and shows a toast
 * with the number the clear returned.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;

/**
 * App settings: a list whose only entry clears the stored purchase (market) history.
 */
public class AppStudioSettingsActivity extends AppStudioActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        ActionBar actionBar = getSupportActionBar();
        // Whether there is an action bar depends on the theme, so the up arrow is enabled only
        // when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.clear_market_history)}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap runs the clear again, and the value it returns is formatted into the
                // toast message.
                int cleared = AppStudioCore.getInstance().clearMarketHistory();
                Toast.makeText(AppStudioSettingsActivity.this,
                        getString(R.string.market_history_cleared, cleared), Toast.LENGTH_SHORT).show();
            }
        });
        setContentView(list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate. It only finishes, returning to
        // whatever activity lies below.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
