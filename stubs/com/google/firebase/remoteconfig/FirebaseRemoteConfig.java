// Stand-in for Firebase Remote Config (a client of Google's config service, not reachable here).
// Defaults come from the XML resource given to setDefaultsAsync; fetchAndActivate stands in for
// the config server by reading the .properties file named by the system property
// "remoteconfig.file": the task succeeds when it was read, and fails otherwise. Getters give the
// fetched value, else the default.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return new Task<>(true, null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        // <defaultsMap><entry><key>K</key><value>V</value></entry>...</defaultsMap>
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("value".equals(tag)) defaults.put(key, "");
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
            return new Task<>(true, null);
        } catch (Exception e) {
            return new Task<>(false, null);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        String file = System.getProperty("remoteconfig.file");
        Properties properties = new Properties();
        try (Reader reader = new FileReader(file)) {
            properties.load(reader);
        } catch (Exception e) {
            return new Task<>(false, false);
        }
        for (String name : properties.stringPropertyNames()) fetched.put(name, properties.getProperty(name));
        return new Task<>(true, true);
    }

    public String getString(String key) {
        String value = fetched.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public long getLong(String key) {
        String value = getString(key);
        return value.isEmpty() ? 0L : Long.parseLong(value);
    }
}
