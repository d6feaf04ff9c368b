/*
 * Synchronises the stored publication configs with a multi-publication JSON document inside one
 * transaction. Stored configs are first keyed by identifier. Each publication in the JSON updates
 * its matching config, or a new one, and removes it from that map. Whatever is left in the map
 * afterwards is deleted. Top-level subscriptions are then processed without a config.
 */
package com.bririlin.appstudio.config;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class AbstractMultiPubJsonParser extends BaseAbstractConfigJsonParser {
    private final static String TAG = "AbstractMultiPubJsonParser";

    /**
     * Any Throwable is wrapped in ConfigurationException and the transaction is rolled back,
     * including the deletions.
     */
    public List<ApplicationConfig> parseApplicationConfigurationJson(SQLiteDatabase db) throws ConfigurationException {
        List<ApplicationConfig> configs;

        db.beginTransaction();
        try {
            configs = doParseApplicationConfigurationJson(db);
            db.setTransactionSuccessful();
        } catch (Throwable ex) {
            throw new ConfigurationException(ex);
        } finally {
            db.endTransaction();
        }

        return configs;
    }

    private List<ApplicationConfig> doParseApplicationConfigurationJson(SQLiteDatabase db) throws Exception {
        List<ApplicationConfig> configs = new ArrayList<ApplicationConfig>();

        ConfigTokener applicationConfigurationJsonTokener = getApplicationConfigurationJsonTokener();
        JSONObject jsonRootObject = (JSONObject)applicationConfigurationJsonTokener.nextValue();

        JSONArray jsonItems = jsonRootObject.getJSONArray("publications");
        // Works as a set of configs not yet seen: processApplicationConfig removes each identifier
        // it matches.
        HashMap<String, ApplicationConfig> currentConfigs = new HashMap<String, ApplicationConfig>();
        for (ApplicationConfig config : ApplicationConfig.allConfigs(db)) {
            config.refreshIfLazy(db);
            currentConfigs.put(config.identifier, config);
        }

        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            ApplicationConfig config = processApplicationConfig(db, jsonItem, currentConfigs);
            configs.add(config);
        }

        // Delete the configs that are no longer in the list
        for (String key : currentConfigs.keySet()) {
            currentConfigs.get(key).delete(db);
        }

        if (jsonRootObject.has("subscriptions")) {
            JSONArray subscriptionJsonItems = jsonRootObject.getJSONArray("subscriptions");
            for (int i = 0; i < subscriptionJsonItems.length(); i++) {
                JSONObject subscriptionJsonItem = subscriptionJsonItems.getJSONObject(i);
                // A null config means these subscriptions are not tied to any single publication.
                processSubscription(db, subscriptionJsonItem, null);
            }
        }

        return configs;
    }

    protected ApplicationConfig processApplicationConfig(SQLiteDatabase db, JSONObject jsonItem, HashMap<String, ApplicationConfig> currentConfigs) throws JSONException {
        ApplicationConfig pub = new ApplicationConfig();

        if (jsonItem.has("organization")) {
            pub.organization = jsonItem.getString("organization");
        }

        if (jsonItem.has("name")) {
            pub.name = jsonItem.getString("name");
        }

        // Set the identifier so the database query is easier
        pub.setIdentifier();
        ApplicationConfig storedPub = currentConfigs.remove(pub.identifier);
        if(storedPub != null) {
            pub = storedPub;
        }

        // Set the remaining values
        if (jsonItem.has("organizationName")) {
            pub.organizationName = jsonItem.getString("organizationName");
        }

        if (jsonItem.has("displayName")) {
            pub.displayName = jsonItem.getString("displayName");
        }

        if (jsonItem.has("production")) {
            pub.setUrl(jsonItem.getString("production"));
        }

        // A failed save is only logged; the config is still returned and the transaction goes on.
        try {
            pub.save(db);
        } catch(Throwable ex) {
            Log.w(TAG, "Failed to save publication " + pub.identifier, ex);
        }
        return pub;
    }

    protected abstract ConfigTokener getApplicationConfigurationJsonTokener() throws ConfigurationException;

    public static class ConfigTokener extends JSONTokener {
        String jsonSource;
        public ConfigTokener(String in) {
            super(in);
            jsonSource = in;
        }

        public String getJsonSource() {
            return jsonSource;
        }
    }
}
