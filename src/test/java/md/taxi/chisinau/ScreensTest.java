/*
 * Covers the screens opened from a row dialog or the menu-key dialog, plus the database upgrade
 * path. Each test seeds what it needs through DB, preferences or a hand-built old database before
 * App.start, then drives rows and dialogs through App. Results are checked in views, toasts,
 * started intents and Robolectric's SMS manager shadow. No server process is started in this
 * class.
 */
package md.taxi.chisinau;

import static md.taxi.chisinau.TabsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import com.android.internal.telephony.ISms;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

/** The screens reached from the row and menu-key dialogs, and the DB upgrade. */
@RunWith(AppTestRunner.class)
public class ScreensTest {

	@Test
	public void commentsShowAverageCountAndReviewsAndClearTheNewFlag() {
		Context app = RuntimeEnvironment.getApplication();
		DB db = new DB(app);
		db.open();
		// Two reviews of 14000 rated 5 and 4 give the average 4.5 and the count 2 asserted below.
		db.addTaxi("Ana", "2026-03-05 14:30:00", 5, "Foarte   bun", "14000");
		db.addTaxi("Ion", "2026-03-04 09:05:00", 4, "Ok", "14000");
		db.close();
		// Set beforehand so that opening the comments must clear it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("newmess14000", true).commit();
		Activity main = App.start();
		// Row 0, entry 1 opens the comments screen.
		Activity comments = App.openFromRow(main, 0, 1);

		assertEquals("4.5", text(comments.getWindow().getDecorView(), R.id.tvAverageMark));
		assertEquals("2", text(comments.getWindow().getDecorView(), R.id.tvCounts));
		LinearLayout list = comments.findViewById(R.id.comment_list);
		assertEquals(2, list.getChildCount());
		View first = list.getChildAt(0);
		assertEquals("Ana", text(first, R.id.tvcmName));
		// The stored timestamp is shown as day, month name, year and time.
		assertEquals("5 March 2026 14:30", text(first, R.id.tvcmDate));
		assertEquals(5f, ((RatingBar) first.findViewById(R.id.cmratingBar)).getRating(), 0);
		// Runs of spaces inside the stored comment are collapsed to one.
		assertEquals("Foarte bun", text(first, R.id.tvcmComment));
		assertTrue(!PreferenceManager.getDefaultSharedPreferences(app).getBoolean("newmess14000", true));
		// The row icon returns to the plain taxi image once the flag is cleared.
		assertEquals(R.drawable.taxi, icon(App.row((ListView) main.findViewById(R.id.list), 0), R.id.img));
	}

	@Test
	public void commentsWithoutReviewsShowTheNoCommentsText() {
		// Row 1 has no stored reviews, so the general text shows and the list stays empty.
		Activity comments = App.openFromRow(App.start(), 1, 1);
		assertEquals(View.VISIBLE, comments.findViewById(R.id.tvcmGeneral).getVisibility());
		assertEquals(0, ((LinearLayout) comments.findViewById(R.id.comment_list)).getChildCount());
	}

	@Test
	public void numbersShowOperatorIconsAndTheChosenOneIsShownAndCalled() {
		Activity main = App.start();
		ListView numbers = App.openFromRow(main, 0, 3).findViewById(R.id.listNumbers);
		// A base landline and two mobiles, each with an icon picked from its prefix.
		assertEquals(3, numbers.getCount());
		assertEquals("14000", text(App.row(numbers, 0), R.id.tvNum));
		assertEquals(R.drawable.phone_house, icon(App.row(numbers, 0), R.id.imageView1));
		assertEquals("068301400", text(App.row(numbers, 1), R.id.tvNum));
		assertEquals(R.drawable.phone_mobile_orange, icon(App.row(numbers, 1), R.id.imageView1));
		assertEquals(R.drawable.phone_mobile_moldcell, icon(App.row(numbers, 2), R.id.imageView1));

		// Tapping a number opens a three-entry dialog; entry 1 makes it the number the main row
		// shows.
		App.click(numbers, 1);
		assertEquals(3, App.dialogList().getCount());
		App.click(App.dialogList(), 1); // choose
		ListView list = main.findViewById(R.id.list);
		assertEquals("068301400", text(App.row(list, 0), R.id.tvNumber));
		// Entry 0 of the row dialog then calls the chosen number, not the base one.
		App.click(list, 0);
		App.click(App.dialogList(), 0);
		assertEquals("tel:068301400", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void numbersRefuseDeletingTheBaseNumberAndAddOnlyFilledNumbers() {
		Activity main = App.start();
		Activity screen = App.openFromRow(main, 24, 3); // 14428
		ListView numbers = screen.findViewById(R.id.listNumbers);
		assertEquals(R.drawable.phone_mobile_unite, icon(App.row(numbers, 1), R.id.imageView1));

		// Entry 2 deletes; row 0 is the base number, so the delete is refused and the count stays
		// 3.
		App.click(numbers, 0);
		App.click(App.dialogList(), 2);
		assertEquals(main.getString(R.string.cannot_erase), ShadowToast.getTextOfLatestToast());
		assertEquals(3, numbers.getCount());
		// A non-base number is deleted, leaving 2.
		App.click(numbers, 1);
		App.click(App.dialogList(), 2);
		assertEquals(2, numbers.getCount());

		App.click(screen.findViewById(R.id.btnAddNumber));
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.editNumber)).setText("022123456");
		App.click(form.findViewById(R.id.btnConfirm));
		assertEquals(main.getString(R.string.not_completed_data), ShadowToast.getTextOfLatestToast());
		assertEquals(2, numbers.getCount());
		((EditText) form.findViewById(R.id.editComment)).setText("Oficiu");
		App.click(form.findViewById(R.id.btnConfirm));
		assertEquals(3, numbers.getCount());
		assertEquals("022123456", text(App.row(numbers, 2), R.id.tvNum));

		App.click(screen.findViewById(R.id.btnAddNumber));
		form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.editNumber)).setText("12"); // shorter than a prefix
		((EditText) form.findViewById(R.id.editComment)).setText("Scurt");
		App.click(form.findViewById(R.id.btnConfirm));
		// A number too short to match any prefix falls back to the landline icon.
		assertEquals(R.drawable.phone_house, icon(App.row(numbers, 3), R.id.imageView1));
	}

	@Test
	public void smsGoesToTheChosenOperatorAndEmptyTextIsRefused() {
		// the phone's SMS service, left out by Robolectric, is asked only which SIM splits the text
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				// A plain Binder is enough for the service lookup to succeed.
				return new Binder();
			}
		});
		Activity main = App.start();
		Activity sms = App.openFromRow(main, 37, 2); // 14747
		// An empty text is refused and no message reaches the SMS manager.
		App.click(sms.findViewById(R.id.btnSMS));
		assertEquals(sms.getString(R.string.sms_nodata), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

		// The chosen operator decides the destination number asserted below.
		App.click(sms.findViewById(R.id.radioMoldcell));
		((EditText) sms.findViewById(R.id.editSMS)).setText("Str. Ismail 1, acum");
		App.click(sms.findViewById(R.id.btnSMS));
		assertEquals("079681111", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(Arrays.asList("Str. Ismail 1, acum"), shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
		assertTrue(sms.isFinishing());

		sms = App.openFromRow(main, 37, 2);
		// Twenty copies of a 15-character piece make 300 characters, so the text is split into two
		// parts that join back to the original.
		String text = String.join("", Collections.nCopies(20, "Str. Ismail 1, "));
		((EditText) sms.findViewById(R.id.editSMS)).setText(text); // longer than one SMS
		App.click(sms.findViewById(R.id.btnSMS));
		List<String> parts = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts();
		assertEquals(2, parts.size());
		assertEquals(text, String.join("", parts));
	}

	@Test
	public void settingsResortTheListAtOnceAndRateOpensTheStore() {
		// Stored ratings of 4.8 for 14999 and 3.5 for 14001 decide the rating order asserted
		// below.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putFloat("sp_rating14999", 4.8f).putFloat("sp_rating14001", 3.5f).commit();
		Activity main = App.start();
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Menu entry 1 opens the settings screen.
		App.click(App.dialogList(), 1);
		PreferenceActivity settings = App.openStarted(main);
		ListPreference sort = (ListPreference) settings.findPreference("sortare");
		ListView list = main.findViewById(R.id.list);

		System.gc(); // the listener that re-sorts must outlive a collection
		// Changing the value re-sorts the open main list without restarting it.
		sort.setValue(main.getString(R.string.rating));
		App.idle();
		assertEquals("14999", text(App.row(list, 0), R.id.tvNumber));
		assertEquals("14001", text(App.row(list, 1), R.id.tvNumber));
		// The summary ends with the label of the chosen order.
		assertTrue(sort.getSummary().toString().endsWith(main.getString(R.string.rating2)));
		sort.setValue(main.getString(R.string.telefon));
		App.idle();
		assertEquals("14000", text(App.row(list, 0), R.id.tvNumber));
		assertTrue(sort.getSummary().toString().endsWith(main.getString(R.string.telefon2)));

		Preference rate = settings.findPreference("feedback_rate");
		// Invoked directly; the first call starts a store intent for this package.
		rate.getOnPreferenceClickListener().onPreferenceClick(rate);
		assertEquals("market://details?id=md.taxi.chisinau", shadowOf(settings).getNextStartedActivity().getDataString());
		// With activity checks on, the intent finds no handler and the click shows the error
		// toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store on this phone
		rate.getOnPreferenceClickListener().onPreferenceClick(rate);
		assertEquals(main.getString(R.string.error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportOpensWithItsThreeFields() {
		// Built on its own, outside the tabs.
		Activity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
		assertNotNull(report.findViewById(R.id.editNume));
		assertNotNull(report.findViewById(R.id.editPhone));
		assertNotNull(report.findViewById(R.id.editVersion));
	}

	@Test
	public void upgradeFromVersionOneOrTwoAddsTheMissingSeededNumbersOnce() {
		Context app = RuntimeEnvironment.getApplication();
		// Each pass builds an old-schema database at that version with one hand-added number, then
		// lets DB upgrade it on open.
		for (int version = 1; version <= 2; version++) {
			// Deletes the previous pass's database so each version starts fresh.
			app.deleteDatabase("taxi");
			SQLiteDatabase old = app.openOrCreateDatabase("taxi", 0, null);
			old.execSQL("create table taxi(_id integer primary key autoincrement, name text, data text, rating integer, comment text, title text)");
			old.execSQL("create table taxi_numbers(_id integer primary key autoincrement, title text, number text, comment text)");
			old.execSQL("insert into taxi_numbers(title, number, comment) values ('14222', '069000003', 'Vladimir')");
			// The stored version decides which seeded numbers the upgrade adds.
			old.setVersion(version);
			old.close();

			DB db = new DB(app);
			db.open();
			// The hand-added number and a seeded one must each appear exactly once.
			assertEquals(1, count(db, "069000003"));
			assertEquals(1, count(db, "022838247"));
			assertEquals(version == 1 ? 1 : 0, count(db, "079914777")); // added in version 2
			db.close();
		}
	}

	static int icon(View parent, int id) {
		// Reads which drawable resource the image was created from.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static int count(DB db, String number) {
		// Counts rows holding exactly that number through DB's mDB, so the DB must be open.
		Cursor c = db.mDB.rawQuery("select count(*) from taxi_numbers where number = ?", new String[] { number });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
