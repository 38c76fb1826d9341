/*
 * Builds the launcher's two tabs, each hosting an activity started from its own intent. It
 * publishes the TabHost in a static field so other screens can switch tabs.
 */
package md.taxi.chisinau;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Launcher: tab 0 lists all taxis (MainActivity), tab 1 the favourites (FavouriteActivity).
 * Both switch tabs through the static tabHost on a swipe.
 */
public class StartActivity extends TabActivity {

	/**
	 * Set on every onCreate and read by other classes; it stays null until this activity has been
	 * created once.
	 */
	static TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("all").setIndicator(getString(R.string.tab_all))
				.setContent(new Intent(this, MainActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("fav").setIndicator(getString(R.string.tab_fav))
				.setContent(new Intent(this, FavouriteActivity.class)));
	}
}
