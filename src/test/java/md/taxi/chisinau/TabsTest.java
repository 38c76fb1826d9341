package md.taxi.chisinau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The two tabs, favourites, the row dialog, calls and the menu key. */
@RunWith(AppTestRunner.class)
public class TabsTest {

	@Test
	public void startShowsAllTaxisWithColouredRatingsInTabZero() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putFloat("sp_rating14000", 4.5f).putFloat("sp_rating14001", 3.2f)
				.putFloat("sp_rating14004", 2f).putBoolean("newmess14005", true).commit();
		Activity main = App.start();

		ShadowTabHost tabs = shadowOf(StartActivity.tabHost);
		assertEquals(main.getString(R.string.tab_all), shadowOf(tabs.getSpecByTag("all")).getIndicatorLabel());
		assertEquals(FavouriteActivity.class.getName(),
				shadowOf(tabs.getSpecByTag("fav")).getContentAsIntent().getComponent().getClassName());
		assertEquals(0, StartActivity.tabHost.getCurrentTab());
		ListView list = main.findViewById(R.id.list);
		assertEquals(42, list.getCount());
		View row = App.row(list, 0);
		assertEquals("Taxi 14000", text(row, R.id.tvTitle));
		assertEquals("14000", text(row, R.id.tvNumber));
		assertEquals("4.5", text(row, R.id.tvRate));
		assertEquals(main.getResources().getColor(R.color.Green), rate(row).getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.Orange), rate(App.row(list, 1)).getCurrentTextColor());
		assertEquals(android.graphics.Color.RED, rate(App.row(list, 2)).getCurrentTextColor());
		assertEquals(main.getString(R.string.adapter_no_rating), text(App.row(list, 3), R.id.tvRate));
		assertEquals(R.drawable.taxi_newmess, shadowOf(((android.widget.ImageView) App.row(list, 3)
				.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void swipesSwitchBetweenTheTabs() {
		Activity main = App.start();
		fling(main.findViewById(R.id.list), 400, 100);
		assertEquals(1, StartActivity.tabHost.getCurrentTab());

		Activity favourites = App.currentTab();
		fling(favourites.findViewById(R.id.listFavourite), 100, 400);
		assertEquals(0, StartActivity.tabHost.getCurrentTab());
	}

	@Test
	public void starAddsAFavouriteAndItsDeleteIconRemovesIt() {
		Activity main = App.start();
		ListView list = main.findViewById(R.id.list);
		App.click(App.row(list, 5).findViewById(R.id.imgStar));
		assertEquals(main.getString(R.string.added_to_favourite), ShadowToast.getTextOfLatestToast());

		StartActivity.tabHost.setCurrentTab(1);
		Activity favourites = App.currentTab();
		ListView favList = favourites.findViewById(R.id.listFavourite);
		View frame = favourites.findViewById(R.id.frameFavourite);
		assertEquals(1, favList.getCount());
		assertEquals("14007", text(App.row(favList, 0), R.id.tvNumber));
		assertEquals(View.GONE, frame.getVisibility());
		App.click(favList, 0);
		assertEquals(4, App.dialogList().getCount());
		App.click(App.dialogList(), 0);
		assertEquals("tel:14007", shadowOf(favourites).getNextStartedActivity().getDataString());

		App.click(App.row(favList, 0).findViewById(R.id.imgDelete));
		assertEquals(0, favList.getCount());
		assertEquals(View.VISIBLE, frame.getVisibility());
		assertEquals(main.getString(R.string.removed_from_favourite), ShadowToast.getTextOfLatestToast());
		assertTrue(!PreferenceManager.getDefaultSharedPreferences(main).getBoolean("favourite_filter14007", true));
	}

	@Test
	public void rowDialogOffersFourFiveOrSixEntries() {
		Activity main = App.start();
		ListView list = main.findViewById(R.id.list);
		App.click(list, 0);
		assertEquals(4, App.dialogList().getCount());
		App.click(list, 37); // 14747: online order and SMS too
		assertEquals(6, App.dialogList().getCount());
		App.click(list, 40); // 14911: online order too
		assertEquals(5, App.dialogList().getCount());
		App.click(App.dialogList(), 1);
		assertEquals(SmileTaxiActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void callStartsActionCallWithTheRowsNumber() {
		Activity main = App.start();
		App.click((ListView) main.findViewById(R.id.list), 2);
		App.click(App.dialogList(), 0);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:14004", call.getDataString());
	}

	@Test
	public void menuKeyOpensRefreshSettingsExitOnBothTabs() {
		Activity main = App.start();
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ListView menu = App.dialogList();
		assertEquals(3, menu.getCount());
		assertEquals(main.getString(R.string.menu_refresh), text(App.row(menu, 0), R.id.menu_title));
		App.click(menu, 1);
		assertEquals(PrefActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		StartActivity.tabHost.setCurrentTab(1);
		Activity favourites = App.currentTab();
		favourites.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(3, App.dialogList().getCount());
		App.click(App.dialogList(), 2);
		assertTrue(favourites.isFinishing());
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static TextView rate(View row) {
		return row.findViewById(R.id.tvRate);
	}

	/** A quick horizontal fling from x1 to x2 on the view's touch listener. */
	static void fling(View view, float x1, float x2) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 100, 0));
	}
}
