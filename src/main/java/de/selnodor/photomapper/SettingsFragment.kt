/*
 * Shows the app's preference screen loaded from an XML resource, fills in a version and install
 * summary, and reports changes back to the fragment that opened it. newInstance makes the caller
 * the target fragment. While the screen is resumed, a shared preference listener sets a flag on
 * any change. onStop then calls the target's onActivityResult with RESULT_OK if that flag is set.
 * onResume also sets the action bar title and up button, hides the FAB and refreshes the version
 * summary.
 */
package de.selnodor.photomapper

import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import de.selnodor.photomapper.helpers.ActivityDialogs
import de.selnodor.photomapper.helpers.CrashReporter
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    
    companion object {
        fun newInstance(targetFragment: Fragment): SettingsFragment {
            val fragment = SettingsFragment()
            // The caller becomes the target that onStop notifies, and 1 is the requestCode it
            // receives there.
            fragment.setTargetFragment(targetFragment, 1)
            return fragment
        }
    }
    
    /**
     * Formats the install and update times in the version summary as weekday, day.month.two-digit
     * year and 24-hour time, using the device's default locale.
     */
    private val dateFormat: DateFormat = SimpleDateFormat("EE, dd.MM.yy HH:mm", Locale.getDefault())
    /**
     * Set by any preference change heard while the fragment is resumed; onStop reads it and clears
     * it.
     */
    private var prefsChanged: Boolean = false
    
    /**
     * This is an unchecked cast, so the fragment must be attached to a MainActivity or any access
     * throws.
     */
    private val mainActivity: MainActivity
        get() = getActivity() as MainActivity

    private fun showAppVersion() {
        try {
            // Looks up the app's own package, with flags 0 for basic package info.
            val packageInfo = mainActivity.packageManager.getPackageInfo(mainActivity.packageName,0)
            val updateDate = Date(packageInfo.lastUpdateTime)
            val installDate = Date(packageInfo.firstInstallTime)
            // The format arguments are version name, version code, first install time and last
            // update time, in that order.
            findPreference<Preference>(getString(R.string.pref_app_version))?.summary = getString(R.string.app_summary_success, packageInfo.versionName, packageInfo.versionCode, dateFormat.format(installDate), dateFormat.format(updateDate))
        } catch (e: PackageManager.NameNotFoundException) {
            CrashReporter.logException(e)
            Timber.e(e, "How can THAT ever happen???")
            // If the lookup fails, the error string replaces the summary.
            findPreference<Preference>(getString(R.string.pref_app_version))?.summary = getString(R.string.app_summary_error)
        }
    }

    override fun onStop() {
        // Reports RESULT_OK only if a preference changed while the listener was registered. The
        // flag is cleared once reported.
        if(prefsChanged) {
            // With no target fragment nothing is sent, but the flag is still cleared below.
            targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
            prefsChanged = false
        }
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so changes made while the screen is not in the
        // foreground never set prefsChanged.
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)

        val actionBar = mainActivity.supportActionBar
        if(actionBar != null) {
            actionBar.setTitle(R.string.action_settings)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        mainActivity.setFabVisible(false)
        // Runs on every resume, so the summary reflects an update installed while the app was in
        // the background.
        showAppVersion()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // load the preference hierarchy from XML
        addPreferencesFromResource(R.xml.preferences)
    }

    /**
     * Left empty because onCreate already loads the hierarchy.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {}

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        prefsChanged = true
        
        // Only these two keys show the restart hint, but every key still marks prefsChanged above.
        if(key == getString(R.string.pref_enable_crashlytics_key) || key == getString(R.string.pref_enable_tracking_key))
            ActivityDialogs.showToast(activity, R.string.pref_enable_tracking_hint_restart)
    }
}
