/*
 * Settings screen: onCreate shows PodcastPreferencesFragment in the podcast_pref_content container
 * and installs the toolbar as the action bar when the layout has one. getPlayMode is static, so
 * other code can read the setting without this activity running.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();

		// Set up toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		// Set the navigation button (back arrow) to dismiss the activity
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.a();
			actionBar.c(false);
			actionBar.b();

			actionBar.a(true);
			actionBar.b(true);
			actionBar.a(R.string.options_menu_preferences);
		}

	}

	public static PlayMode getPlayMode(Context context) {
		PlayMode retVal = PlayMode.STREAM;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (settings != null) {
			// Stored under DEFAULT_PLAY_MODE as a PlayMode constant name; a missing entry gives
			// STREAM, while a name matching no constant makes valueOf throw.
			retVal = PlayMode.valueOf(settings.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		return retVal;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// AdManager is told each time this screen stops.
		AdManager.activityStopped(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The navigation arrow closes the screen, and super still runs after finish.
		if (itemId == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
