/*
 * Shows the preferences from activity_pref and keeps the summary of the "sortare" list matching
 * the stored sort mode. It re-sorts MainActivity through sort(1) or sort(2) whenever a preference
 * changes, and opens the app's store page from the rating entry. The summary is set once in
 * onCreate and then updated by the change listener.
 */
package md.taxi.chisinau;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

public class PrefActivity extends PreferenceActivity {
	
	ListPreference list_sort;
	SharedPreferences sp;
	// SharedPreferences holds its listeners weakly, so the activity keeps this one alive.
	SharedPreferences.OnSharedPreferenceChangeListener sortListener;
	
	public void onStart(){
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	public void onStop(){
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.activity_pref);
        
        final String telefon = getString(R.string.telefon);
		final String tel = getString(R.string.telefon2);
		final String rat = getString(R.string.rating2);
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
        list_sort = (ListPreference)findPreference("sortare");
        
        // A stored value equal to telefon, ignoring case, or no stored value at all, gives the
        // phone summary; any other value gives the rating summary.
        if (sp.getString("sortare", telefon).equalsIgnoreCase(telefon))
        	list_sort.setSummary(getString(R.string.pref_sorting_summary)+ " " + getString(R.string.telefon2));
		else
			list_sort.setSummary(getString(R.string.pref_sorting_summary)+ " " + getString(R.string.rating2));
        
        if (sp.getString("sortare", null)==null)
        	list_sort.setSummary(getString(R.string.pref_sorting_summary)+ " " + getString(R.string.telefon2));
        
        // Fires for a change to any key, not only "sortare", and re-sorts each time: 1 for the
        // phone value, 2 otherwise.
        sp.registerOnSharedPreferenceChangeListener(sortListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				// SORT!
				if (prefs.getString("sortare", telefon).equalsIgnoreCase(telefon)){
					MainActivity.sort(1);
					list_sort.setSummary(getString(R.string.pref_sorting_summary)+ " " + tel);
				}
				else
				{
					MainActivity.sort(2);
					list_sort.setSummary(getString(R.string.pref_sorting_summary)+ " " + rat);
				}
					
			}
        });
        
        Preference feedback_rate = findPreference("feedback_rate");
        feedback_rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=md.taxi.chisinau"));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no store app on this phone
					Toast.makeText(PrefActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
				}
				// Returning false reports the click as not handled, so default preference handling
				// still runs.
				return false;
			}
        });
    }
}
