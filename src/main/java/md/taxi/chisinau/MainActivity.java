/*
 * Shows a list of taxi services, each keyed by a fixed five-digit number, with an average rating,
 * a number to dial, a new-comment icon and a favourite star. A per-row dialog lets the user call,
 * read or add comments, edit numbers or open online ordering. onCreate builds one map per service
 * from resources and SharedPreferences into the static list data, puts favourites into data2 as
 * the same map objects, and binds both to custom SimpleAdapters. MySQLGetData fetches new comment
 * rows, stores them in the local DB in one transaction, writes fresh averages into the maps and
 * preferences, and re-sorts the list. Because state lives in static fields, onCreate must set sp,
 * context, the adapters and cd before sortare, sort, esteInternet or a download runs.
 */
package md.taxi.chisinau;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the click listener for lnMain. Touches on the list and on lnMain go to the gesture detector
 * instead.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	ListView list;
	/**
	 * Static so the download task, the favourites delete handler and the static sort methods can
	 * reach them without an activity reference. Each onCreate replaces both.
	 */
	static MySimpleAdapter sAdapter;
	static MySimpleAdapterFavourite sAdapter2;

	/**
	 * data holds one map per service in display order. data2 holds the favourite subset as the
	 * very same map objects, so a change to IMG2, IMG or RATING on a map shows in both lists.
	 */
	static ArrayList<Map<String, Object>> data;
	static ArrayList<Map<String, Object>> data2;

	/**
	 * Keys of each row map. ID is the row's index into titles and numbers at build time.
	 * ORG_NUMBER is the fixed number used in preference keys and intents. NUMBER is the number
	 * actually dialled, which the user may override.
	 */
	public static final String TITLE = "title";
	public static final String RATING = "rating";
	public static final String IMG = "img";
	private static final String IMG2 = "img2";
	public static final String ID = "id";
	public static final String NUMBER = "number";
	public static final String ORG_NUMBER = "org_number";

	static SharedPreferences sp;
	/**
	 * Must stay in ascending order. NumberComparator sorts rows by ORG_NUMBER text, and the
	 * download loop relies on row i then matching numbers[i]. Every entry has five digits, so text
	 * order equals numeric order.
	 */
	static String[] numbers = { "14000", "14001", "14004", "14005",
			"14006", "14007", "14008", "14009", "14022", "14040", "14041",
			"14066", "14098", "14100", "14111", "14112", "14120", "14220",
			"14222", "14250", "14300", "14333", "14400", "14415", "14428",
			"14433", "14441", "14442", "14444", "14448", "14474", "14477",
			"14499", "14545","14554","14555", "14700", "14747", "14777","14800",
			"14911","14999" };
	/**
	 * Filled from R.array.taxi_titles. Entry i must name the service of numbers[i], and the row
	 * loops assume both arrays have the same length.
	 */
	static String[] titles;
	/**
	 * Holds values rounded to one decimal. 0 means no rating yet and is shown as the no-rating
	 * text.
	 */
	static float[] rating = new float[numbers.length];

	/**
	 * True from a download's onPreExecute until its onPostExecute. refreshData and the menu's
	 * refresh entry check it so that only one download runs at a time.
	 */
	static boolean downloading;

	Activity activity;
	static Context context;

	static SimpleAdapter dlg_adapter;
	static SimpleAdapter dlg_adapter_sms;
	static SimpleAdapter dlg_adapter_menu;
	static SimpleAdapter dlg_adapter_smile_taxi;
	static ArrayList<Map<String, Object>> data_dlg;
	static ArrayList<Map<String, Object>> data_dlg_sms;
	static ArrayList<Map<String, Object>> data_dlg_menu;
	static ArrayList<Map<String, Object>> data_dlg_smile_taxi;
	String[] items;
	String[] items_sms;
	String[] items_smile_taxi;
	static int imgOld;
	int img;
	static int imgNewMess;
	int imgOFF;
	int imgON;

	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	AlertDialog.Builder builder;
	Dialog dlg;
	public int pos;

	/**
	 * Fling limits: the distances are in pixels, and the velocity is in pixels per second as
	 * GestureDetector reports it.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	RatingBar ratingBar;
	LinearLayout lnMain;

	static ConnectionDetector cd;
	/**
	 * Used as both the connect timeout and the socket read timeout of each download, in
	 * milliseconds.
	 */
	private static final int interval = 15000; // 15 Sec

	@Override
	public void onStart() {
		super.onStart();
		// Reports activity start and stop to Google Analytics through EasyTracker. The call here
		// pairs with the one in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// gestureListener hands raw touches from the list and from lnMain to this detector.
		// MyGestureDetector acts only on horizontal flings.
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		// Titles are loaded on a fresh start. On recreation, the value already held in the static
		// field is used, unless the process was killed and the field starts empty.
		if (savedInstanceState == null || titles == null) {
			titles = getResources().getStringArray(R.array.taxi_titles);
		}
		Log.d("testing", "OnCreate");

		// The row menus: four entries for most services, six for 14747 (with online ordering and
		// SMS) and five for 14911 (with online ordering). menu_initialize pairs each entry with an
		// icon by index.
		items = new String[] { getString(R.string.main_call),
				getString(R.string.main_comment),
				getString(R.string.main_add_comment),
				getString(R.string.main_numbers) };
		items_sms = new String[] { getString(R.string.main_call),
				getString(R.string.main_online), getString(R.string.main_sms),
				getString(R.string.main_comment),
				getString(R.string.main_add_comment),
				getString(R.string.main_numbers) };
		items_smile_taxi = new String[] { getString(R.string.main_call),
				getString(R.string.main_online), getString(R.string.main_comment),
				getString(R.string.main_add_comment),
				getString(R.string.main_numbers) };

		list = (ListView) findViewById(R.id.list);
		lnMain = (LinearLayout) findViewById(R.id.lnMain);

		list.setOnTouchListener(gestureListener);
		lnMain.setOnClickListener(this);
		lnMain.setOnTouchListener(gestureListener);

		// sp and context are static and must be set before sortare, the adapters or a download
		// read them.
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		// The database is opened and closed at once; nothing is read from it here.
		DB db = new DB(this);
		db.open();
		db.close();

		activity = this;
		context = this;
		// Cleared on a fresh start. On recreation the static still tells whether this process runs
		// a download; onRestoreInstanceState keeps it only if the saved state agrees.
		if (savedInstanceState == null) {
			downloading = false;
		}

		img = R.drawable.taxi;
		imgOld = R.drawable.taxi;
		imgNewMess = R.drawable.taxi_newmess;
		imgON = R.drawable.star_on;
		imgOFF = R.drawable.star_off;

		cd = new ConnectionDetector(context);

		// Each stored rating is formatted with one decimal and parsed back. String.format follows
		// the default locale and may write a comma, so the comma is turned into a point first: a
		// stored 3.46 gives "3,5" or "3.5", then 3.5f. A missing rating reads as 0.
		for (int i = 0; i < rating.length; i++) {
			rating[i] = Float.parseFloat(String.format("%.1f",
					sp.getFloat("sp_rating" + numbers[i], 0)).replace(',', '.'));
		}
		data = new ArrayList<Map<String, Object>>(titles.length);
		data2 = new ArrayList<Map<String, Object>>();
		Map<String, Object> m;
		// Builds one map per title. The icon is the new-message image when "newmess"+number is
		// set. The star is on when "favourite_filter"+number is set, and in that case the same map
		// also goes into data2.
		for (int i = 0; i < titles.length; i++) {
			m = new HashMap<String, Object>();
			m.put(ID, i);
			m.put(TITLE, titles[i]);
			m.put(RATING, rating[i]);
			m.put(ORG_NUMBER, numbers[i]);
			// The dialled number falls back to the original one unless the user stored an override
			// under "numbers" plus the original number.
			m.put(NUMBER, sp.getString("numbers" + numbers[i], numbers[i]));
			if (sp.getBoolean("newmess" + numbers[i], false)) {
				m.put(IMG, imgNewMess);
			} else {
				m.put(IMG, img);
			}
			if (sp.getBoolean("favourite_filter" + numbers[i], false)) {
				m.put(IMG2, imgON);
			} else {
				m.put(IMG2, imgOFF);
			}
			data.add(m);
			if (sp.getBoolean("favourite_filter" + numbers[i], false)) {
				data2.add(m);
			}
		}
		menu_initialize();

		String[] from = { TITLE, RATING, NUMBER, IMG, IMG2 };
		int[] to = { R.id.tvTitle, R.id.tvRate, R.id.tvNumber, R.id.img,
				R.id.imgStar };

		// Both adapters use the same key-to-view mapping. The favourites adapter binds data2 to
		// the item_favourite layout.
		sAdapter = new MySimpleAdapter(this, data, R.layout.item, from, to);
		sAdapter2 = new MySimpleAdapterFavourite(this, data2,
				R.layout.item_favourite, from, to);

		list.setAdapter(sAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				// position is the row's place in data as currently sorted. The menu handlers below
				// read data.get(position) when an entry is tapped.
				pos = position;
				dlg = new Dialog(context);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// No title bar and a transparent window background, so only the list from
				// dialog_layout shows.
				dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dlg.setContentView(R.layout.dialog_layout);
				ListView lst = (ListView) dlg.findViewById(R.id.list_dialog);
				// The menu depends on the original number. 14747 gets six entries, 14911 gets five
				// and all others get four. item in each handler must follow the order of the
				// matching items and images arrays in menu_initialize.
				if (data.get(position).get("org_number").toString()
						.equalsIgnoreCase("14747")) {
					lst.setAdapter(dlg_adapter_sms);
					lst.setOnItemClickListener(new ListView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> adapterView, View itemView,
								int item, long rowId) {

							if (item == 0) {
								// Dials NUMBER, which may be the user's override, not ORG_NUMBER.
								call(data.get(position).get(NUMBER).toString());
							} else if (item == 1) {
								Intent intent = new Intent(activity,
										SMSOnlineActivity.class);
								activity.startActivity(intent);
							} else if (item == 2) {
								Intent intent = new Intent(activity,
										SMSActivity.class);
								activity.startActivity(intent);
							} else if (item == 3) {
								// ID, not the list position, is sent as "position". Sorting moves
								// rows, but ID stays the index into titles and numbers. The
								// original number is sent as NUMBER.
								int pos = Integer.parseInt(data.get(position)
										.get(ID).toString());
								Intent intent = new Intent(context,
										CommentsActivity.class);

								intent.putExtra(TITLE, data.get(position)
										.get(TITLE).toString());
								intent.putExtra(NUMBER, data.get(position)
										.get(ORG_NUMBER).toString());
								intent.putExtra("position", pos);
								activity.startActivity(intent);
							} else if (item == 4) {
								int pos = Integer.parseInt(data.get(position)
										.get(ID).toString());
								Intent intent = new Intent(context,
										AddCommentActivity.class);

								intent.putExtra(TITLE, data.get(position)
										.get(TITLE).toString());
								intent.putExtra(NUMBER, data.get(position)
										.get(ORG_NUMBER).toString());
								intent.putExtra("position", pos);
								startActivity(intent);
							} else if (item == 5) {
								int pos = Integer.parseInt(data.get(position)
										.get(ID).toString());
								Intent intent = new Intent(context,
										NumbersActivity.class);

								intent.putExtra(TITLE, data.get(position)
										.get(TITLE).toString());
								intent.putExtra(NUMBER, data.get(position)
										.get(ORG_NUMBER).toString());
								intent.putExtra("position", pos);
								startActivity(intent);

							}
							// Every tap closes the dialog, including on an entry with no branch.
							dlg.cancel();

						}
					});
				} else if (data.get(position).get("org_number").toString()
						.equalsIgnoreCase("14911")) {
					lst.setAdapter(dlg_adapter_smile_taxi);
					lst.setOnItemClickListener(new ListView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> adapterView, View itemView,
								int item, long rowId) {

							if (item == 0) {
								call(data.get(position).get(NUMBER).toString());
							} else if (item == 1) {
								Intent intent = new Intent(activity,
										SmileTaxiActivity.class);
								activity.startActivity(intent);
							} else if (item == 2) {
								int pos = Integer.parseInt(data.get(position)
										.get(ID).toString());
								Intent intent = new Intent(context,
										CommentsActivity.class);

								intent.putExtra(TITLE, data.get(position)
										.get(TITLE).toString());
								intent.putExtra(NUMBER, data.get(position)
										.get(ORG_NUMBER).toString());
								intent.putExtra("position", pos);
								activity.startActivity(intent);
							} else if (item == 3) {
								int pos = Integer.parseInt(data.get(position)
										.get(ID).toString());
								Intent intent = new Intent(context,
										AddCommentActivity.class);

								intent.putExtra(TITLE, data.get(position)
										.get(TITLE).toString());
								intent.putExtra(NUMBER, data.get(position)
										.get(ORG_NUMBER).toString());
								intent.putExtra("position", pos);
								startActivity(intent);

							} else if (item == 4) {
								int pos = Integer.parseInt(data.get(position)
										.get(ID).toString());
								Intent intent = new Intent(context,
										NumbersActivity.class);

								intent.putExtra(TITLE, data.get(position)
										.get(TITLE).toString());
								intent.putExtra(NUMBER, data.get(position)
										.get(ORG_NUMBER).toString());
								intent.putExtra("position", pos);
								startActivity(intent);

							}
							dlg.cancel();

						}
					});
				} else {
					lst.setAdapter(dlg_adapter);
					lst.setOnItemClickListener(new ListView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> adapterView, View itemView,
								int item, long rowId) {

							if (item == 0) {
								call(data.get(position).get(NUMBER).toString());
							} else if (item == 1) {
								int pos = Integer.parseInt(data.get(position)
										.get(ID).toString());
								Intent intent = new Intent(context,
										CommentsActivity.class);

								intent.putExtra(TITLE, data.get(position)
										.get(TITLE).toString());
								intent.putExtra(NUMBER, data.get(position)
										.get(ORG_NUMBER).toString());
								intent.putExtra("position", pos);
								activity.startActivity(intent);
							} else if (item == 2) {
								int pos = Integer.parseInt(data.get(position)
										.get(ID).toString());
								Intent intent = new Intent(context,
										AddCommentActivity.class);

								intent.putExtra(TITLE, data.get(position)
										.get(TITLE).toString());
								intent.putExtra(NUMBER, data.get(position)
										.get(ORG_NUMBER).toString());
								intent.putExtra("position", pos);
								startActivity(intent);

							} else if (item == 3) {
								int pos = Integer.parseInt(data.get(position)
										.get(ID).toString());
								Intent intent = new Intent(context,
										NumbersActivity.class);

								intent.putExtra(TITLE, data.get(position)
										.get(TITLE).toString());
								intent.putExtra(NUMBER, data.get(position)
										.get(ORG_NUMBER).toString());
								intent.putExtra("position", pos);
								startActivity(intent);

							}
							dlg.cancel();

						}
					});
				}

				dlg.show();

			}
		});

		// The user's order is applied before a download starts: the download needs the list in
		// number order until it ends, and its onPostExecute sorts it back.
		sortare();
		// Starts a download only if automatic refresh is enabled in preferences.
		refreshData();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		Log.d("testing", "OnSaveInstanceState");

		// Read back in onRestoreInstanceState.
		outState.putBoolean("downloading", downloading);

		Log.d("testing", "onSaveInstanceState");

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		Log.d("testing", "OnRestoreInstanceState");

		// A saved download holds only while this process still runs it: after process death, or
		// once it has finished, the static is false and stays so.
		downloading = downloading && savedInstanceState.getBoolean("downloading");

	}

	public void refreshData() {

		// Runs only when the "refresh" preference is true. With no connection it shows a toast,
		// and while a download runs it does nothing. The request always sends "14000" as its
		// number parameter.
		if (sp.getBoolean("refresh", false)) {
			if (esteInternet()) {
				if (!downloading) {
					MySQLGetData sql = new MySQLGetData(this, getApplicationContext());
					sql.execute("14000");
				}
			} else {
				Toast.makeText(context, getString(R.string.no_internet),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds the SimpleAdapters for the three row menus and the options menu. Each list pairs an
	 * items entry with the images entry at the same index, so a longer items array throws
	 * ArrayIndexOutOfBoundsException. Needs items, items_sms, items_smile_taxi and context set
	 * first, as onCreate does.
	 */
	public void menu_initialize() {

		String[] from_dlg = new String[] { TITLE, IMG };
		int[] to_dlg = new int[] { R.id.menu_title, R.id.menu_icon };
		int[] images = new int[] { R.drawable.phone, R.drawable.comments,
				R.drawable.add_comment, R.drawable.numbers };
		int[] images_sms = new int[] { R.drawable.phone, R.drawable.online,
				R.drawable.sms, R.drawable.comments, R.drawable.add_comment,
				R.drawable.numbers };
		int[] images_smile_taxi = new int[] { R.drawable.phone,
				R.drawable.online, R.drawable.comments, R.drawable.add_comment,
				R.drawable.numbers };
		data_dlg = new ArrayList<Map<String, Object>>();
		data_dlg_sms = new ArrayList<Map<String, Object>>();
		data_dlg_smile_taxi= new ArrayList<Map<String, Object>>();

		Map<String, Object> m;
		for (int i = 0; i < items.length; i++) {
			m = new HashMap<String, Object>();
			m.put(TITLE, items[i]);
			m.put(IMG, images[i]);
			data_dlg.add(m);
		}
		for (int i = 0; i < items_sms.length; i++) {
			m = new HashMap<String, Object>();
			m.put(TITLE, items_sms[i]);
			m.put(IMG, images_sms[i]);
			data_dlg_sms.add(m);
		}
		for (int i = 0; i < items_smile_taxi.length; i++) {
			m = new HashMap<String, Object>();
			m.put(TITLE, items_smile_taxi[i]);
			m.put(IMG, images_smile_taxi[i]);
			data_dlg_smile_taxi.add(m);
		}		
		dlg_adapter_sms = new SimpleAdapter(context, data_dlg_sms,
				R.layout.dialog_item_simpleadapter, from_dlg, to_dlg);

		dlg_adapter = new SimpleAdapter(context, data_dlg,
				R.layout.dialog_item_simpleadapter, from_dlg, to_dlg);
		
		dlg_adapter_smile_taxi = new SimpleAdapter(context, data_dlg_smile_taxi,
				R.layout.dialog_item_simpleadapter, from_dlg, to_dlg);

		// The order refresh, settings, exit matches items 0, 1 and 2 in onKeyDown's handler.
		String[] menu_title = new String[] {
				getString(R.string.menu_refresh),
				getString(R.string.menu_settings), getString(R.string.menu_exit) };
		int[] images_menu = new int[] { R.drawable.refresh, R.drawable.settings,
				R.drawable.exit };
		data_dlg_menu = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < menu_title.length; i++) {
			m = new HashMap<String, Object>();
			m.put(TITLE, menu_title[i]);
			m.put(IMG, images_menu[i]);
			data_dlg_menu.add(m);
		}

		dlg_adapter_menu = new SimpleAdapter(context, data_dlg_menu,
				R.layout.dialog_item_simpleadapter, from_dlg, to_dlg);

	}

	/**
	 * Applies the saved sort choice. Rows go by rating, highest first, unless the "sortare"
	 * preference equals, ignoring case, the localized telefon string or the literal "Telefon"; in
	 * that case they go by original number. With nothing stored, the default is the telefon
	 * string, so number order. Ends with a notify so the main list redraws.
	 */
	public static void sortare() {
		if (!sp.getString("sortare", context.getString(R.string.telefon))
				.equalsIgnoreCase(context.getString(R.string.telefon))
				&& !sp.getString("sortare", context.getString(R.string.telefon))
				.equalsIgnoreCase("Telefon")) {
			Collections.sort(data,
					Collections.reverseOrder(new MainActivity.RatingComparator()));
		} else {
			Collections.sort(data, new MainActivity.NumberComparator());
		}
		sAdapter.notifyDataSetChanged();
	}

	/**
	 * order 1 sorts by original number; any other value sorts by rating, highest first.
	 * onPreExecute passes 1 so that data lines up with numbers for the update loop.
	 */
	public static void sort(int order) {
		if (order == 1) {
			Collections.sort(data, new MainActivity.NumberComparator());
		} else {
			Collections.sort(data,
					Collections.reverseOrder(new MainActivity.RatingComparator()));
		}
		sAdapter.notifyDataSetChanged();
	}

	/**
	 * Fetches rows newer than the last stored date for the given number. It stores them,
	 * recomputes every taxi's average rating and reports through the error code. Codes: 0 success,
	 * 1 non-200 status, 3 bad JSON, 5 server replied "error", 10 timeout, I/O or request failure
	 * (offers retry), -1 no new data.
	 */
	static class MySQLGetData extends AsyncTask<String, String, String> {

		InputStream is;
		StringBuilder sb;
		ArrayList nameValuePairs;
		String number;
		/**
		 * newTaxi collects the "title" of each received row; these are compared with the service
		 * numbers after parsing. ratings holds the reloaded average for each index of numbers.
		 */
		ArrayList<String> newTaxi;
		DB db;
		String line;
		float[] ratings;
		float rat;
		int error;
		InfoDialog dlg;
		String result;

		/**
		 * error 0 and result "good" stand unless doInBackground changes them. activity hosts the
		 * retry dialog, and context opens the DB and shows toasts.
		 */
		public MySQLGetData(Activity activity, Context context) {
			error = 0;
			number = "";
			is = null;
			nameValuePairs = new ArrayList();
			newTaxi = new ArrayList<String>();
			this.activity = activity;
			this.context = context;
			result = "good";
		}

		Activity activity;
		Context context;

		@Override
		protected void onPreExecute() {
			Log.d("testing", "OnPreExecute");
			// Runs on the UI thread before doInBackground. Number order makes data.get(i) match
			// numbers[i] in the update loop, and onPostExecute puts the user's order back with
			// sortare.
			downloading = true;
			sort(1);
			ratings = new float[numbers.length];
			dlg = new InfoDialog(activity);
		}

		@Override
		protected String doInBackground(String... aurl) {

			// The only argument is posted as "number". The "data" parameter is the newest date
			// stored in the local DB, sent alongside it.
			number = aurl[0];
			db = new DB(context);
			db.open();
			String temp = db.getTheLastDate();
			nameValuePairs.add(new BasicNameValuePair("number", number));
			nameValuePairs.add(new BasicNameValuePair("data", temp));

			try {

				HttpClient httpclient = new DefaultHttpClient();
				HttpConnectionParams.setSoTimeout(httpclient.getParams(),
						interval);
				HttpConnectionParams.setConnectionTimeout(
						httpclient.getParams(), interval);

				HttpPost httppost = new HttpPost(
						"http://service.example/android12345/getAllData.php");
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

				StatusLine status = response.getStatusLine();
				// Any status other than 200 closes the stream and ends with code 1, for which
				// onPostExecute shows nothing.
				if (status.getStatusCode() != HttpStatus.SC_OK) {
					Log.d("testing", "Server encountered an error");
					is.close();
					error = 1;
					db.close();
					return null;
				}

			} catch (ConnectTimeoutException e) {
				// ConnectTimeoutException is an IOException, so its catch has to come before the
				// IOException one. All three catches end with code 10, which offers a retry.
				Log.d("testing", "Hey_TimeOut exception: " + e.toString());
				error = 10;
				db.close();
				return null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.d("testing", "Illegal exception: " + e.toString());
				error = 10;
				db.close();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("testing", "333IOException: " + e.toString());
				error = 10;
				db.close();
				return null;
			}
			// QUERY DATA RECEIVED
			// UPDATE THE SQLite DATABASE
			result = MainActivity.convertResponse(is);
			// convertResponse ends every line with "\n", so a one-line reply of "error" or "-1"
			// compares as "error\n" or "-1\n". If reading fails it returns "error" without a
			// newline; that falls to the JSON branch and ends as code 3.
			if (result.equalsIgnoreCase("error\n")) {
				error = 5;
				db.close();
				return null;
			} else if (result.equalsIgnoreCase("-1\n")) {
				error = -1;
				db.close();
				return null;
			} else {
				// The inserts, the preference edits and the average queries all run inside one
				// transaction, committed only after the loop below.
				db.TransBegin();
				try {
					JSONArray jArray = new JSONArray(result);

					for (int i = 0; i < jArray.length(); i++) {
						JSONObject rs = jArray.getJSONObject(i);

						// Each object needs the keys name, data, rating, comment and title. A
						// missing key throws JSONException and ends as code 3.
						db.addTaxi(rs.getString("name"), rs.getString("data"),
								rs.getInt("rating"), rs.getString("comment"),
								rs.getString("title"));
						newTaxi.add(rs.getString("title"));
					}
				} catch (JSONException e) {
					Log.d("testing", e.toString());
					error = 3;
					// not marked successful, so the rows added before the bad one are rolled back
					db.TransEnd();
					db.close();
					return null;
				}
				Editor ed = sp.edit();

				// For each service, sets "newmess"+number and the new-message icon when any
				// received title equals its number, ignoring case; repeated titles just set them
				// again. Then it reloads the average. "-1" means no ratings and keeps the old
				// value. Otherwise, 3.46 is stored in the row and the preference as 3.5.
				for (int i = 0; i < numbers.length; i++) {
					for (int j = 0; j < newTaxi.size(); j++) {

						if (newTaxi.get(j).equalsIgnoreCase(numbers[i])) {
							ed.putBoolean("newmess" + numbers[i], true);
							data.get(i).put(IMG, imgNewMess);
						}
					}
					line = db.getAverageRating(numbers[i]);
					ratings[i] = Float.parseFloat(line);
					if (ratings[i] != -1) {
						float rat = ratings[i];

						data.get(i)
								.put(RATING,
										Float.parseFloat(String.format("%.1f",
												rat).replace(',', '.')));
						ed.putFloat(
								"sp_rating" + numbers[i],
								Float.parseFloat(String.format("%.1f", rat)
										.replace(',', '.')));
					}
				}
				ed.commit();
				db.TransSucces();
				db.TransEnd();

				db.close();
				return null;
			}

		}

		@Override
		protected void onPostExecute(String unused) {
			Log.d("testing", "OnPostExecute");
			// Puts the user's order back before redrawing. downloading is cleared for every
			// outcome, errors included.
			sortare();

			downloading = false;

			switch (error) {

			case 0:
				// data2 is not re-sorted, but its maps carry the new ratings and icons, so its
				// adapter is notified too.
				sAdapter.notifyDataSetChanged();
				sAdapter2.notifyDataSetChanged();
				Log.d("testing", "OnPostExecute");
				if (result.equalsIgnoreCase("error")) {
					Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, context
							.getString(R.string.data_downloaded),
							Toast.LENGTH_SHORT).show();
				}
				break;

			case 5:
				Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
				break;

			case 10:
				// Retry dialog: the btnRefresh button starts a new download with the same activity
				// and context, and any button closes the dialog.
				View.OnClickListener click = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.btnRefresh:
							MySQLGetData ex = new MySQLGetData(activity, context);
							ex.execute("14000");
							break;
						default:
							break;
						}
						dlg.close();
					}
				};
				dlg.showAfter(click);

				break;

			case -1:
				Toast.makeText(context,
						context.getString(R.string.no_new_data),
						Toast.LENGTH_SHORT).show();
				break;

			// Codes 1 and 3 end up here and show nothing.
			default:
				break;
			}

		}

	}

	/**
	 * Adapter for the main list. It colours the rating text, alternates row backgrounds and
	 * toggles favourites from the star image.
	 */
	class MySimpleAdapter extends SimpleAdapter implements SimpleAdapter.ViewBinder {

		public boolean[] mess = new boolean[0];
		int red = getResources().getColor(R.color.Red);
		int orange = getResources().getColor(R.color.Orange);
		int green = getResources().getColor(R.color.Green);

		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			return false;
		}

		/**
		 * Only tvRate is changed, by the value parsed from its text. For example "4.5" is green,
		 * "3.5" orange and "2.0" red, while "0.0" is red with the no-rating text shown in place of
		 * the number.
		 */
		public void setViewText(TextView v, String text) {
			super.setViewText(v, text);
			if (v.getId() == R.id.tvRate) {
				float i = Float.parseFloat(text);
				if (i >= 4) {
					v.setTextColor(green);
				} else if (i < 4 && i >= 3) {
					v.setTextColor(orange);

				} else if (i == 0) {
					v.setTextColor(Color.RED);
					v.setText(getString(R.string.adapter_no_rating));
				} else {
					v.setTextColor(Color.RED);
				}

			}
		}

		@Override
		public void setViewImage(ImageView v, int value) {
			super.setViewImage(v, value);

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);
			LinearLayout back = (LinearLayout) view.findViewById(R.id.baselinear);

			// Even positions in the current order use list_item and odd ones list_item2.
			if (position % 2 == 0) {
				back.setBackgroundResource(R.drawable.list_item);
			} else {
				back.setBackgroundResource(R.drawable.list_item2);
			}

			ImageView star = (ImageView) view.findViewById(R.id.imgStar);
			// A new listener is set on each bind so that it captures this row's position.
			star.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Favourite state is read from preferences, not from IMG2. Adding puts the
					// same map object into data2 and turns its star on. Removing takes it out of
					// data2 and turns the star off. Both adapters redraw either way.
					if (!sp.getBoolean("favourite_filter"
							+ data.get(position).get(ORG_NUMBER), false)) {

						Toast.makeText(context,
								context.getString(R.string.added_to_favourite),
								Toast.LENGTH_SHORT).show();
						data.get(position).put(IMG2, imgON);
						data2.add(data.get(position));

						Editor ed = sp.edit();
						ed.putBoolean("favourite_filter"
								+ data.get(position).get(ORG_NUMBER), true);
						ed.commit();
					} else if (sp.getBoolean("favourite_filter"
							+ data.get(position).get(ORG_NUMBER), false)) {
						Toast.makeText(
								context,
								context.getString(R.string.removed_from_favourite),
								Toast.LENGTH_SHORT).show();
						data.get(position).put(IMG2, imgOFF);
						data2.remove(data.get(position));

						Editor ed = sp.edit();
						ed.putBoolean("favourite_filter"
								+ data.get(position).get(ORG_NUMBER), false);
						ed.commit();
					}
					sAdapter.notifyDataSetChanged();
					sAdapter2.notifyDataSetChanged();
				}
			});
			return view;
		}
	}

	/**
	 * Adapter for the favourites list bound to data2. It uses the same rating colours and row
	 * backgrounds as the main adapter, with a delete image instead of the star.
	 */
	class MySimpleAdapterFavourite extends SimpleAdapter implements SimpleAdapter.ViewBinder {

		int red = getResources().getColor(R.color.Red);
		int orange = getResources().getColor(R.color.Orange);
		int green = getResources().getColor(R.color.Green);

		public MySimpleAdapterFavourite(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			return false;
		}

		public void setViewText(TextView v, String text) {
			super.setViewText(v, text);
			if (v.getId() == R.id.tvRate) {
				float i = Float.parseFloat(text);
				if (i >= 4) {
					v.setTextColor(green);
				} else if (i < 4 && i >= 3) {
					v.setTextColor(orange);

				} else if (i == 0) {
					v.setTextColor(Color.RED);
					v.setText(getString(R.string.adapter_no_rating));
				} else {
					v.setTextColor(Color.RED);
				}

			}
		}

		@Override
		public void setViewImage(ImageView v, int value) {
			super.setViewImage(v, value);

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);
			LinearLayout back = (LinearLayout) view.findViewById(R.id.baselinear);

			if (position % 2 == 0) {
				back.setBackgroundResource(R.drawable.list_item);
			} else {
				back.setBackgroundResource(R.drawable.list_item2);
			}

			ImageView delete = (ImageView) view.findViewById(R.id.imgDelete);
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(context,
							context.getString(R.string.removed_from_favourite),
							Toast.LENGTH_SHORT).show();
					// Finds the row in data with the same original number and turns its star off;
					// normally it is the same map object as in data2. The bound titles.length
					// equals the size of data.
					for (int i = 0; i < titles.length; i++) {
						if (data.get(i).get(ORG_NUMBER).toString()
								.equalsIgnoreCase(data2.get(position).get(ORG_NUMBER).toString())) {
							data.get(i).put(IMG2, imgOFF);
							break;
						}
					}

					Editor ed = sp.edit();
					ed.putBoolean("favourite_filter" + data2.get(position).get(ORG_NUMBER), false);
					ed.commit();
					data2.remove(position);
					// frameFavourite in FavouriteActivity is shown once the last favourite is
					// gone, and hidden otherwise.
					if (data2.size() == 0) {
						FavouriteActivity.frameFavourite
								.setVisibility(View.VISIBLE);
					} else {
						FavouriteActivity.frameFavourite
								.setVisibility(View.GONE);
					}
					sAdapter.notifyDataSetChanged();
					sAdapter2.notifyDataSetChanged();

				}
			});

			return view;
		}
	}

	/**
	 * Reads the whole stream as UTF-8, adds "\n" after every line and closes the stream; a
	 * one-line body "[...]" comes back as "[...]\n". Any exception is logged and "error" is
	 * returned, so callers need not catch.
	 */
	public static String convertResponse(InputStream is) {

		String result = "error";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			sb.append(reader.readLine() + "\n");
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception e) {
			Log.e("log_tag", "Error converting result " + e.toString());
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens the custom menu dialog and the event counts as handled.
		// Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			dlg = new Dialog(context);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dlg.setContentView(R.layout.dialog_layout);
			ListView lst = (ListView) dlg.findViewById(R.id.list_dialog);
			lst.setAdapter(dlg_adapter_menu);
			lst.setOnItemClickListener(new ListView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View itemView,
						int item, long rowId) {

					if (item == 0) {
						// Makes the same checks as refreshData but ignores the "refresh"
						// preference, and tells the user when a download is already running.
						if (esteInternet()) {
							if (downloading) {
								Toast.makeText(context,
										getString(R.string.download_in_progress),
										Toast.LENGTH_SHORT).show();
							} else {
								MySQLGetData sql = new MySQLGetData(activity, context);
								sql.execute("14000");
							}

						} else {
							Toast.makeText(context,
									getString(R.string.no_internet),
									Toast.LENGTH_SHORT).show();
						}
					}

					else if (item == 1) {
						startActivity(new Intent(context, PrefActivity.class));
					} else if (item == 2) {
						finish();
					}
					dlg.cancel();

				}
			});

			dlg.show();

		} else
			return super.onKeyDown(keyCode, event);
		return true;
	}

	public static class NumberComparator implements
			Comparator<Map<String, Object>> {

		@Override
		public int compare(Map<String, Object> map1, Map<String, Object> map2) {
			// Compares the original numbers as text. All have five digits, so this matches numeric
			// order, e.g. "14005" before "14040".
			return map1.get(ORG_NUMBER).toString().compareTo(map2.get(ORG_NUMBER).toString()); // ascending order

		}
	}

	public static class RatingComparator implements
			Comparator<Map<String, Object>> {

		@Override
		public int compare(Map<String, Object> map1, Map<String, Object> map2) {
			// Compares the text forms of the Float ratings, e.g. "3.5" before "4.0". With one
			// digit before the point, this equals numeric order. sortare and sort wrap it in
			// reverseOrder to put the highest first.
			return map1.get(RATING).toString()
					.compareTo(map2.get(RATING).toString());

		}
	}

	/**
	 * Starts a direct call to the given number through a tel: URI. If no activity handles it, a
	 * toast reports the failure.
	 */
	public void call(String number) {

		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + number));
			startActivity(callIntent);
		} catch (ActivityNotFoundException activityException) {
			Toast.makeText(this, "Call failed!", Toast.LENGTH_SHORT).show();
		}

	}

	public static String currentDate() {
		// Gives the current time in the default time zone: year, month and day, then 24-hour time
		// with seconds, all zero-padded.
		String pattern = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		Date today = Calendar.getInstance().getTime();
		return sdf.format(today);
	}

	/**
	 * Required by View.OnClickListener for lnMain; it does nothing.
	 */
	@Override
	public void onClick(View v) {

	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// A vertical drift of more than 250 px is not a swipe. A right-to-left move over
				// 120 px at more than 200 px/s switches StartActivity.tabHost to tab 1, and a
				// left-to-right one does nothing. Any exception is ignored, and false is returned
				// on every path.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					StartActivity.tabHost.setCurrentTab(1);

				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

				}
			} catch (Exception e) {
			}
			return false;
		}
	}

	/**
	 * Delegates to the ConnectionDetector that onCreate creates, so it needs onCreate to have run
	 * first.
	 */
	public static boolean esteInternet() {
		return cd.isConnectingToInternet();
	}
}
