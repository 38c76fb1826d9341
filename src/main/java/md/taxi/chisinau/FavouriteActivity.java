/*
 * Shows the favourites list held in MainActivity's shared static data2 and sAdapter2, and shows an
 * empty-state frame on each resume when data2 has no rows. Tapping a row opens one reused dialog.
 * The dialog's options depend on the row's org_number, and each option either dials the row's
 * number or opens another screen with the row's title, number and id. The Menu key reuses the same
 * dialog with a menu adapter to refresh data, open preferences or finish. A long, fast rightward
 * fling switches StartActivity's tab host to tab 0.
 */
package md.taxi.chisinau;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

public class FavouriteActivity extends Activity implements View.OnClickListener {
	/**
	 * A fling is dropped when its vertical drift exceeds 250. To count, it needs more than 120 of
	 * horizontal travel and a horizontal speed above 200.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	/**
	 * Static so that onResume can toggle the empty-state frame that sits over the list.
	 */
	static FrameLayout frameFavourite;
	ListView listFavourite, lst;
	Activity activity;
	Context context;
	/**
	 * One dialog serves both row actions and the menu. Each use swaps lst's adapter and click
	 * listener before dlg.show(), so the last setup decides what the items do.
	 */
	Dialog dlg;

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the tracker sees each visible period of this
		// screen.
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
		setContentView(R.layout.activity_favourite);
		// Gesture detection
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		// Passes the detector's result back, so the view keeps its own touch handling whenever the
		// detector reports nothing handled.
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				return gestureDetector.onTouchEvent(event);
			}
		};
		// Stored so the anonymous listeners below can start activities and show toasts without
		// qualifying this.
		activity = this;
		context = this;
		frameFavourite = (FrameLayout) findViewById(R.id.frameFavourite);

		LinearLayout ln = (LinearLayout) findViewById(R.id.LinearLayout2);
		ln.setOnTouchListener(gestureListener);
		ln.setOnClickListener(this);
		// Built once here with no title and a transparent window, then reused for every row tap
		// and Menu press.
		this.dlg = new Dialog(context);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dlg.setContentView(R.layout.dialog_layout);
		this.lst = (ListView) dlg.findViewById(R.id.list_dialog);

		listFavourite = (ListView) findViewById(R.id.listFavourite);
		// position is used below as a direct index into MainActivity.data2, so sAdapter2 and data2
		// must stay in step.
		listFavourite.setAdapter(MainActivity.sAdapter2);
		listFavourite.setOnTouchListener(gestureListener);
		listFavourite.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				// The three branches differ only in adapter and option count: six options for this
				// org_number, five for the next, four otherwise. The item indices in each listener
				// must match the order of rows in its adapter.
				if (MainActivity.data2.get(position).get("org_number").toString().equalsIgnoreCase("14747")) {

					// The listener is replaced on every row tap, so the row position it captures
					// is always the one just tapped.
					lst.setAdapter(MainActivity.dlg_adapter_sms);
					lst.setOnItemClickListener(new OnItemClickListener() {

						public void onItemClick(AdapterView<?> adapterView, View itemView, int item, long rowId) {

							if (item == 0) {
								call(MainActivity.data2.get(position).get("number").toString());
							} else if (item == 1) {
								Intent intent = new Intent(activity, SMSOnlineActivity.class);
								activity.startActivity(intent);
							} else if (item == 2) {
								Intent intent = new Intent(activity, SMSActivity.class);
								activity.startActivity(intent);
							} else if (item == 3) {
								// The row's id is parsed as an int and used twice, as an index
								// into MainActivity.numbers and as the "position" extra. A
								// non-numeric id throws NumberFormatException, and an id past the
								// array's end throws ArrayIndexOutOfBoundsException.
								int pos = Integer.parseInt(MainActivity.data2.get(position).get("id").toString());

								Intent intent = new Intent(context, CommentsActivity.class);
								intent.putExtra("title", MainActivity.data2.get(position).get("title").toString());
								intent.putExtra("number", MainActivity.numbers[pos]);
								intent.putExtra("position", pos);
								startActivity(intent);
							} else if (item == 4) {

								int pos = Integer.parseInt(MainActivity.data2.get(position).get("id").toString());

								Intent intent = new Intent(context, AddCommentActivity.class);
								intent.putExtra("title", MainActivity.data2.get(position).get("title").toString());
								intent.putExtra("number", MainActivity.numbers[pos]);
								intent.putExtra("position", pos);
								startActivity(intent);

							} else if (item == 5) {

								int pos = Integer.parseInt(MainActivity.data2.get(position).get("id").toString());

								Intent intent = new Intent(context, NumbersActivity.class);
								intent.putExtra("title", MainActivity.data2.get(position).get("title").toString());
								intent.putExtra("number", MainActivity.numbers[pos]);
								intent.putExtra("position", pos);
								startActivity(intent);

							}
							// Runs after every choice, including an index with no branch, so the
							// dialog always closes on a tap.
							dlg.cancel();
						}
					});

				} else if (MainActivity.data2.get(position).get("org_number").toString().equalsIgnoreCase("14911")) {

					// This adapter has no SMS rows, so the comment, add-comment and numbers
					// options sit one index lower than in the branch above.
					lst.setAdapter(MainActivity.dlg_adapter_smile_taxi);
					lst.setOnItemClickListener(new OnItemClickListener() {

						public void onItemClick(AdapterView<?> adapterView, View itemView, int item, long rowId) {

							if (item == 0) {
								call(MainActivity.data2.get(position).get("number").toString());
							} else if (item == 1) {

								Intent intent = new Intent(activity, SmileTaxiActivity.class);
								activity.startActivity(intent);
							} else if (item == 2) {

								int pos = Integer.parseInt(MainActivity.data2.get(position).get("id").toString());

								Intent intent = new Intent(context, CommentsActivity.class);
								intent.putExtra("title", MainActivity.data2.get(position).get("title").toString());
								intent.putExtra("number", MainActivity.numbers[pos]);
								intent.putExtra("position", pos);
								startActivity(intent);
							} else if (item == 3) {
								int pos = Integer.parseInt(MainActivity.data2.get(position).get("id").toString());

								Intent intent = new Intent(context, AddCommentActivity.class);
								intent.putExtra("title", MainActivity.data2.get(position).get("title").toString());
								intent.putExtra("number", MainActivity.numbers[pos]);
								intent.putExtra("position", pos);
								startActivity(intent);
							} else if (item == 4) {

								int pos = Integer.parseInt(MainActivity.data2.get(position).get("id").toString());

								Intent intent = new Intent(context, NumbersActivity.class);
								intent.putExtra("title", MainActivity.data2.get(position).get("title").toString());
								intent.putExtra("number", MainActivity.numbers[pos]);
								intent.putExtra("position", pos);
								startActivity(intent);
							}
							dlg.cancel();
						}
					});

				} else {
					// Default set: call, comments, add comment, numbers at indices 0 to 3.
					lst.setAdapter(MainActivity.dlg_adapter);
					lst.setOnItemClickListener(new OnItemClickListener() {

						public void onItemClick(AdapterView<?> adapterView, View itemView, int item, long rowId) {

							if (item == 0) {
								call(MainActivity.data2.get(position).get("number").toString());
							} else if (item == 1) {
								int pos = Integer.parseInt(MainActivity.data2.get(position).get("id").toString());

								Intent intent = new Intent(context, CommentsActivity.class);
								intent.putExtra("title", MainActivity.data2.get(position).get("title").toString());
								intent.putExtra("number", MainActivity.numbers[pos]);
								intent.putExtra("position", pos);
								startActivity(intent);
							} else if (item == 2) {
								int pos = Integer.parseInt(MainActivity.data2.get(position).get("id").toString());

								Intent intent = new Intent(context, AddCommentActivity.class);
								intent.putExtra("title", MainActivity.data2.get(position).get("title").toString());
								intent.putExtra("number", MainActivity.numbers[pos]);
								intent.putExtra("position", pos);
								startActivity(intent);
							} else if (item == 3) {
								int pos = Integer.parseInt(MainActivity.data2.get(position).get("id").toString());

								Intent intent = new Intent(context, NumbersActivity.class);
								intent.putExtra("title", MainActivity.data2.get(position).get("title").toString());
								intent.putExtra("number", MainActivity.numbers[pos]);
								intent.putExtra("position", pos);
								startActivity(intent);

							}
							dlg.cancel();
						}
					});
				}

				// Shown only after the adapter and listener are in place, so the first tap already
				// acts on this row.
				dlg.show();
			}
		});
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("testing", "OnSaveInstanceState");

		// The static download flag is saved with the state; on restore it counts only while this
		// process still runs that download.
		outState.putBoolean("downloading", MainActivity.downloading);
		Log.d("testing", "onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("testing", "OnRestoreInstanceState");

		// After process death, or once the download has finished, the static is false and stays so.
		MainActivity.downloading = MainActivity.downloading && savedInstanceState.getBoolean("downloading");

	}

	public void onResume() {
		super.onResume();

		// Checked on every resume, not just at creation, so coming back after data2 changes
		// updates the empty-state frame.
		if (MainActivity.data2.size() == 0)
			frameFavourite.setVisibility(View.VISIBLE);
		else
			frameFavourite.setVisibility(View.GONE);

	}

	/* Class My Gesture Detector */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					StartActivity.tabHost.setCurrentTab(0);
				}
			} catch (Exception e) {
			}
			return false;
		}

	}

	public void onClick(View v) {


	}

	/**
	 * Only the Menu key is consumed, returning true after showing the menu dialog. Every other key
	 * goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_MENU) {

			lst.setAdapter(MainActivity.dlg_adapter_menu);
			lst.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapterView, View itemView, int item, long rowId) {

					if (item == 0) {
						// A refresh needs a connection and no download already running.
						// MainActivity.downloading keeps a second task from starting while one is
						// in progress.
						if (MainActivity.esteInternet()) {

							if (MainActivity.downloading) {
								Toast.makeText(context, getString(R.string.download_in_progress), Toast.LENGTH_SHORT).show();
							} else {
								MainActivity.MySQLGetData sql = new MainActivity.MySQLGetData(activity, getApplicationContext());
								// The task gets the activity and the application context and is
								// started with a single fixed string argument.
								sql.execute("14000");
							}
						} else {
							Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
						}
					} else if (item == 1) {
						Intent intent = new Intent(context, PrefActivity.class);
						startActivity(intent);	
					} else if (item == 2) {
						// Closes only this screen. dlg.cancel() below still runs on the dialog.
						finish();
					}
					dlg.cancel();
				}
			});

			dlg.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * ACTION_CALL places the call directly rather than opening the dialer. Only
	 * ActivityNotFoundException is caught here, and it turns into a short toast.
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

}
