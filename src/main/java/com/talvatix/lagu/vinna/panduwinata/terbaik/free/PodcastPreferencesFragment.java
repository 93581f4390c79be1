package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The preference screen of PodcastPreferences; values go to the default shared preferences.
 */
public class PodcastPreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which sets up the preference manager this XML is added to.
        addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
