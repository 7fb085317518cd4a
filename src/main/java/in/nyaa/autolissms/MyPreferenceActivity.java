/*
 * Loads the preference screen from R.xml.preferences, whose values the tests expect the main
 * screen to read when a command is tapped.
 */
package in.nyaa.autolissms;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings that MainActivity reads from the default shared preferences.
 */
public class MyPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
