/*
 * Shows the app's preference screen from its XML resource and sets the settings title each time
 * the screen is resumed.
 */
package io.fennovo.inventory.fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import io.fennovo.inventory.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on resume so returning here from another screen restores it.
        requireActivity().setTitle(R.string.action_settings);
    }
}
