/*
 * Runs the app against a separate server JVM started before each test and stopped after it,
 * checking refresh, comments, shared numbers and the two online order forms end to end. Requests
 * the app sends are verified by searching the server's output through App.serverStored. Data is
 * seeded with App.post through the same form endpoints. Results are read from the latest toast,
 * dialog, list row or preference, so each assertion must directly follow the action that produces
 * it.
 */
package md.taxi.chisinau;

import static md.taxi.chisinau.TabsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Refresh, adding a comment, sharing a number and both online orders, against the stub server. */
@RunWith(AppTestRunner.class)
public class NetworkTest {

	/**
	 * Review endpoint; tests seed reviews through it before starting the app.
	 */
	static final String REVIEWS = "http://reviews.example/android12345/insertandroid.php";
	/**
	 * Data endpoint, queried with data=-1 in the comment test; its reply must contain the posted
	 * comment.
	 */
	static final String ALL_DATA = "http://service.example/android12345/getAllData.php";

	/**
	 * Main-tab activity, created lazily by main() or directly by a test.
	 */
	Activity main;

	@Before
	public void startServer() throws Exception {
		App.startServer();
	}

	@After
	public void stopServer() throws Exception {
		App.stopServer();
	}

	@Test
	public void refreshStoresNewReviewsRecomputesRatingsAndFlagsTheirTaxis() throws Exception {
		// Two reviews for 14001 rated 5 and 4 produce the average of 4.5 asserted below.
		App.post(REVIEWS, "title", "14001", "name", "Ana", "data", "2026-12-01 10:00:00", "rating", "5", "comment", "Bun");
		App.post(REVIEWS, "title", "14001", "name", "Ion", "data", "2026-12-02 10:00:00", "rating", "4", "comment", "Ok");
		main = App.start();
		refresh(main);
		assertEquals(main.getString(R.string.data_downloaded), ShadowToast.getTextOfLatestToast());
		// Row 1 is expected to be the reviewed taxi.
		View row = App.row((ListView) main.findViewById(R.id.list), 1);
		assertEquals("4.5", text(row, R.id.tvRate));
		// The new-message icon and the newmess preference together mark a taxi with unseen
		// reviews.
		assertEquals(R.drawable.taxi_newmess,
				shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
		assertTrue(prefs().getBoolean("newmess14001", false));

		// A second refresh with nothing new on the server toasts no_new_data, showing the first
		// download's reviews are not fetched again.
		refresh(main);
		assertEquals(main.getString(R.string.no_new_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshToastsAServerErrorAndOffersRetryWhenTheServerIsDown() throws Exception {
		main = App.start();
		DB db = new DB(main);
		db.open();
		db.addTaxi("Ana", "yesterday", 5, "Bun", "14001"); // the last date posted is then malformed
		db.close();
		refresh(main);
		assertEquals("error", ShadowToast.getTextOfLatestToast());

		// With the server stopped, the request cannot connect and the app shows its timeout dialog
		// with the retry buttons.
		App.stopServer();
		refresh(main);
		// Restarted at once so the @After stopServer has a live process to stop.
		App.startServer();
		View retry = ShadowDialog.getLatestDialog().findViewById(R.id.buttons);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(main.getString(R.string.timeout),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvComments)).getText().toString());
	}

	@Test
	public void refreshRunsAtStartWhenTheSettingIsOn() throws Exception {
		// With this setting on, creating the main tab downloads at once; the server is still
		// empty, so no_new_data is toasted.
		prefs().edit().putBoolean("refresh", true).commit();
		main = App.start();
		assertEquals(main.getString(R.string.no_new_data), ShadowToast.getTextOfLatestToast());

		// sorted by rating, the download still writes each rating to its own taxi
		App.post(REVIEWS, "title", "14001", "name", "Ana", "data", "2026-12-01 10:00:00", "rating", "4", "comment", "Bun");
		// With 4.8 stored for 14999, rating order keeps that taxi first, so row 1 shows 14001 with
		// 4.0 only if the download wrote the rating to the right taxi after sorting.
		prefs().edit().putString("sortare", main.getString(R.string.rating)).putFloat("sp_rating14999", 4.8f).commit();
		// Tasks are queued instead of run, so the download runs only after the list has been built
		// and sorted.
		List<Runnable> background = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(background::add); // it runs once onCreate has returned
		main = App.currentTab();
		// Runs the queued download now; idling then delivers its result to the UI.
		background.forEach(Runnable::run);
		App.idle();
		View row = App.row((ListView) main.findViewById(R.id.list), 1);
		assertEquals("14001", text(row, R.id.tvNumber));
		assertEquals("4.0", text(row, R.id.tvRate));
	}

	@Test
	public void aDownloadSavedBeforeProcessDeathNeitherCrashesNorBlocksRefresh() {
		App.start();
		MainActivity.titles = null; // a new process starts with empty statics
		Bundle saved = new Bundle();
		saved.putBoolean("downloading", true);
		// Restored as if a download was running at save time; the list must still show all 42
		// taxis and the next refresh must still work.
		main = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		assertEquals(42, ((ListView) main.findViewById(R.id.list)).getCount());
		refresh(main);
		assertEquals(main.getString(R.string.no_new_data), ShadowToast.getTextOfLatestToast());

		// Cleared so the next assertion cannot pass on the main tab's toast.
		ShadowToast.reset();
		// The favourites tab gets the same saved state and must also refresh.
		Activity favourites = Robolectric.buildActivity(FavouriteActivity.class).setup(saved).get();
		refresh(favourites);
		assertEquals(main.getString(R.string.no_new_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addedCommentIsPostedStoredAndRatedAndASecondOneThatDayRefused() throws Exception {
		// Entry 2 of the row dialog opens AddCommentActivity for that row.
		AddCommentActivity add = openAddComment(2);
		submit(add, "Ion", 4, "Rapid si curat");
		assertEquals(main.getString(R.string.add_comm_added), ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		// A single 4-star review makes the row's average 4.0.
		assertEquals("4.0", text(App.row((ListView) main.findViewById(R.id.list), 2), R.id.tvRate));
		// The server's data for 14000 must include the new comment text.
		assertTrue(App.post(ALL_DATA, "number", "14000", "data", "-1").contains("Rapid si curat"));

		// The first ten characters are taken as the day, and midnight of that day is stored as the
		// last comment time, so a second comment today is refused.
		String today = MainActivity.currentDate().substring(0, 10);
		prefs().edit().putString("can_comment14004", today + " 00:00:00").commit(); // earlier today
		add = openAddComment(2);
		submit(add, "Ion", 5, "Din nou");
		assertEquals(main.getString(R.string.one_comment_per_day), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addCommentRefusesIncompleteFormsLongNamesNoNetworkAndAFalseReply() throws Exception {
		// The same form is reused for every submit; only the latest toast is checked each time.
		AddCommentActivity add = openAddComment(3);
		// Zero stars counts as an incomplete form.
		submit(add, "Ion", 0, "Rapid");
		assertEquals(main.getString(R.string.not_completed_data), ShadowToast.getTextOfLatestToast());
		// A 27-character name is refused as too long.
		submit(add, "Ion Ionescu din Chisinau 12", 4, "Rapid");
		assertEquals(main.getString(R.string.too_long_name), ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// No active network makes ConnectionDetector report offline, so nothing is posted; the
		// saved network is restored afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		submit(add, "Ion", 4, "Rapid");
		assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);

		// A blank name passes the form's own checks, but the server answers false; the app toasts
		// it with an error prefix and stores no rating, so the average stays -1.
		submit(add, "   ", 4, "Rapid");
		assertEquals("error: false", ShadowToast.getTextOfLatestToast());
		DB db = new DB(main);
		db.open();
		assertEquals("-1", db.getAverageRating("14005"));
		db.close();
	}

	@Test
	public void sharedNumberIsPostedToTheServer() throws Exception {
		// Row 0, entry 3 opens the numbers screen.
		Activity numbers = App.openFromRow(main(), 0, 3);
		App.click(numbers.findViewById(R.id.btnAddNumber));
		android.app.Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.editNumber)).setText("069111222");
		((EditText) form.findViewById(R.id.editComment)).setText("Dispecer");
		((CheckBox) form.findViewById(R.id.checkNotify)).setChecked(true);
		App.click(form.findViewById(R.id.btnConfirm));
		assertEquals(main.getString(R.string.number_added_succes), ShadowToast.getTextOfLatestToast());
		// The server must have logged a number record carrying the taxi, number and comment
		// fields.
		App.serverStored("number", "taxi=14000", "numar=069111222", "comment=Dispecer");
	}

	@Test
	public void onlineOrderWithDetailsCarriesTheChosenTimePlaceSectorAndComment() throws Exception {
		SMSOnlineActivity order = openOnlineOrder();
		((EditText) order.findViewById(R.id.editNumberSMS)).setText("123456");
		((ToggleButton) order.findViewById(R.id.toggleDetailed)).setChecked(true);
		// The label starts empty and is filled by the screen's timer, which runs on its own
		// thread.
		TextView time = order.findViewById(R.id.tvTime);
		while (time.getText().length() == 0) { // the timer has set its first suggestion
			Thread.sleep(10);
			App.idle();
		}
		// Two hours ahead; if that crosses midnight the label must read tomorrow instead of today.
		Calendar later = Calendar.getInstance();
		later.add(Calendar.HOUR_OF_DAY, 2);
		boolean tomorrow = later.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		App.click(order.findViewById(R.id.btnTimePicker));
		android.app.Dialog picker = ShadowDialog.getLatestDialog();
		TimePicker tp = picker.findViewById(R.id.timePicker);
		tp.setCurrentHour(later.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(later.get(Calendar.MINUTE));
		App.click(picker.findViewById(R.id.btnRead));
		// The expected label is the day word followed by zero-padded hour and minute, for example
		// 9:05 becomes " 09:05".
		assertEquals(main.getString(tomorrow ? R.string.sms_tomorrow : R.string.sms_today)
				+ String.format(" %02d:%02d", later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE)), time.getText().toString());
		((EditText) order.findViewById(R.id.editWhereSMS)).setText("Str. Ismail 1");
		((Spinner) order.findViewById(R.id.spinnerDestination)).setSelection(2);
		((EditText) order.findViewById(R.id.editCommentSMS)).setText("Cu bagaj");
		App.idle();
		App.click(order.findViewById(R.id.btnSubmitSMS));

		// Spinner position 2 is the third entry of sms_where, sent as place_to.
		String sector = order.getResources().getStringArray(R.array.sms_where)[2];
		String line = App.serverStored("order", "phone_number=123456", "place_from=Str. Ismail 1",
				"place_to=" + sector, "comment_field=Cu bagaj", "order_now=no", "phone_code=+373 69");
		// Pulls the epoch-millisecond timestamp out of the logged line; only its hour and minute
		// are compared, in local time.
		Date when = new Date(Long.parseLong(line.replaceAll(".*order_by_timestamp=(\\d+).*", "$1")));
		assertEquals(later.get(Calendar.HOUR_OF_DAY), when.getHours());
		assertEquals(later.get(Calendar.MINUTE), when.getMinutes());
		assertEquals(main.getString(R.string.sms_succes), ShadowToast.getTextOfLatestToast());
		assertTrue(order.isFinishing());
		order.onDestroy();
	}

	@Test
	public void onlineOrderWithoutDetailsSendsDefaultsAndASavedPhoneComesBack() throws Exception {
		SMSOnlineActivity order = openOnlineOrder();
		EditText phone = order.findViewById(R.id.editNumberSMS);
		phone.setText("12345");
		// A five-digit phone number is refused with the sms_number_six toast and nothing is sent.
		App.click(order.findViewById(R.id.btnSubmitSMS));
		assertEquals(main.getString(R.string.sms_number_six), ShadowToast.getTextOfLatestToast());

		phone.setText("654321");
		((Spinner) order.findViewById(R.id.spinnerCod)).setSelection(3);
		App.idle();
		((ToggleButton) order.findViewById(R.id.toggleSaveSMS)).setChecked(true);
		long now = System.currentTimeMillis();
		App.click(order.findViewById(R.id.btnSubmitSMS));
		String line = App.serverStored("order", "phone_number=654321", "phone_code=+373 79", "order_now=no",
				"place_from=" + main.getString(R.string.sms_adress),
				"place_to=" + order.getResources().getStringArray(R.array.sms_where)[0],
				"comment_field=" + main.getString(R.string.sms_comments_order_notes));
		long when = Long.parseLong(line.replaceAll(".*order_by_timestamp=(\\d+).*", "$1"));
		// Without details the order time lies about five minutes ahead; the window of 4 to 6
		// minutes from just before the click allows for the request's delay.
		assertTrue(when > now + 4 * 60000 && when < now + 6 * 60000);

		order = openOnlineOrder();
		assertEquals("654321", ((EditText) order.findViewById(R.id.editNumberSMS)).getText().toString());
		assertEquals(3, ((Spinner) order.findViewById(R.id.spinnerCod)).getSelectedItemPosition());
	}

	@Test
	public void smileOrderIsSentAndSavedFieldsComeBack() throws Exception {
		// Row 40, entry 1 opens the other order form.
		Activity smile = openSmile();
		fillSmile(smile, "Ana", "ana@mail.md", "069000000", "Un taxi la gara");
		((CheckBox) smile.findViewById(R.id.checkSaveDataSmile)).setChecked(true);
		App.click(smile.findViewById(R.id.btnCommandSmile));
		assertEquals(main.getString(R.string.smile_sent), ShadowToast.getTextOfLatestToast());
		// The phone number field is logged under the website key.
		App.serverStored("message", "email=ana@mail.md", "website=069000000", "message=Un taxi la gara");

		smile = openSmile();
		assertEquals("ana@mail.md", ((EditText) smile.findViewById(R.id.editEmailSmile)).getText().toString());
		assertEquals("Un taxi la gara", ((EditText) smile.findViewById(R.id.editMessSmile)).getText().toString());
	}

	@Test
	public void smileOrderRefusesEmptyFieldsAndABadEmail() {
		Activity smile = openSmile();
		// An empty phone field is refused as incomplete.
		fillSmile(smile, "Ana", "ana@mail.md", "", "Un taxi");
		App.click(smile.findViewById(R.id.btnCommandSmile));
		assertEquals(main.getString(R.string.not_completed_data), ShadowToast.getTextOfLatestToast());
		// An email without an at sign gets its own toast, and the screen must stay open.
		fillSmile(smile, "Ana", "ana.mail.md", "069000000", "Un taxi");
		App.click(smile.findViewById(R.id.btnCommandSmile));
		assertEquals("Introduceti corect email adresa!", ShadowToast.getTextOfLatestToast());
		assertFalse(smile.isFinishing());
	}

	/** The menu key's refresh, on either tab. */
	static void refresh(Activity screen) {
		// Only the key-down event is sent; it opens the menu dialog whose entry 0 is refresh.
		screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		App.click(App.dialogList(), 0);
	}

	Activity main() {
		// Created lazily so helpers that open several screens in one test share one main activity.
		if (main == null) {
			main = App.start();
		}
		return main;
	}

	AddCommentActivity openAddComment(int row) {
		// Dialog entry 2 is the add-comment action.
		return App.openFromRow(main(), row, 2);
	}

	static void submit(AddCommentActivity add, String name, int stars, String comment) {
		((EditText) add.findViewById(R.id.editNume)).setText(name);
		((RatingBar) add.findViewById(R.id.ratingBar)).setRating(stars);
		((EditText) add.findViewById(R.id.editComment)).setText(comment);
		App.click(add.findViewById(R.id.btnSubmit));
	}

	SMSOnlineActivity openOnlineOrder() {
		return App.openFromRow(main(), 37, 1); // 14747
	}

	Activity openSmile() {
		return App.openFromRow(main(), 40, 1); // 14911
	}

	static void fillSmile(Activity smile, String name, String email, String phone, String message) {
		((EditText) smile.findViewById(R.id.editNameSmile)).setText(name);
		((EditText) smile.findViewById(R.id.editEmailSmile)).setText(email);
		((EditText) smile.findViewById(R.id.editNumberSmile)).setText(phone);
		((EditText) smile.findViewById(R.id.editMessSmile)).setText(message);
	}

	/**
	 * The application's default preferences, the same store the activities read.
	 */
	static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
