/*
 * Shows the phone numbers stored locally for one taxi service in a list, where rows alternate
 * backgrounds and each number gets an icon from its prefix. The service is chosen by the intent
 * extras. Tapping a row opens a small menu dialog, built once by menu_initialize before any click
 * can happen, to call the number, make it the chosen number for the service in MainActivity's
 * shared data and preferences, or delete it. The add button opens InfoDialog: a confirmed entry is
 * written to the DB and the shared cursor is requeried to refresh the list. When sharing is
 * ticked, MySQLAddNumber also posts the entry to a remote server in the background.
 */
package md.taxi.chisinau;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class NumbersActivity extends Activity {
	
	Button btnAddNumber;
	TextView tvTitle;
	ListView list;
	
	/**
	 * Shared by the adapter and both click handlers; requery() after an add or delete is what
	 * refreshes the visible list.
	 */
	Cursor cursor;
	
	/**
	 * Index of this service in MainActivity.data, taken from the "position" extra and used when a
	 * number is chosen.
	 */
	int position;		// pozitia elementului in lista
	String[] items;
	int[] icons;
	
	/**
	 * title is the "number" extra and serves as the DB key, the suffix of the preference key and
	 * the one number that cannot be deleted; title_taxi is only shown in the window title.
	 */
	String title;
	String title_taxi;

	Dialog dlg;
	SimpleAdapter dlg_adapter;
	
	InfoDialog dialog_addnumber;
	SharedPreferences sp;
	
	Context context;
	Activity activity;
	
	DB db;
	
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
		setContentView(R.layout.activity_numbers);
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		activity = this;
		context = this;
		
		// Must run before any row click, since showMenu relies on the dlg and dlg_adapter it
		// creates.
		menu_initialize();
		dialog_addnumber = new InfoDialog(this);
		
		tvTitle = (TextView)findViewById(R.id.title);
		list = (ListView)findViewById(R.id.listNumbers);
		btnAddNumber = (Button)findViewById(R.id.btnAddNumber);
		
		Intent intent = getIntent();
		title_taxi = intent.getStringExtra("title");
		title = intent.getStringExtra("number");
		// getInt returns 0 when the "position" key is absent, which would point at the first entry
		// of MainActivity.data.
		position = intent.getExtras().getInt("position");
		
		setTitle(getString(R.string.main_numbers)+": "+title_taxi);
		
		String[] from = new String[]{"comment","number"};
		
		db = new DB(this);
		db.open();
		
		// SimpleCursorAdapter requires an "_id" column, which the row click handler also reads.
		cursor = db.getNumbers(title);
		
		//si apoi gasim din cursor toate numerele si le adaugam in lista
		startManagingCursor(cursor);
		
		// Maps the "comment" column to tvComm and "number" to tvNum, in the order of the from
		// array.
		cursorAdapter = new MySimpleCursorAdapter(this, R.layout.item_numbers, cursor, from, new int[]{R.id.tvComm, R.id.tvNum});
        list.setAdapter(cursorAdapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int row, long row_id) {
				// Adapter rows map one to one onto cursor rows, so the clicked row index is also
				// the cursor position.
				cursor.moveToPosition(row);
				final String number = cursor.getString(cursor.getColumnIndex("number"));
				final long _id = cursor.getInt(cursor.getColumnIndex("_id"));
				// show menu
				showMenu(number, _id);
			}
        });
        
        btnAddNumber.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// One listener serves both dialog buttons and tells them apart by view id.
				View.OnClickListener click = new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						switch (v.getId()){
						case R.id.btnConfirm:
							String tel = dialog_addnumber.getNumber();
							String comm = dialog_addnumber.getComment();
							// Both fields are required; if either is empty a toast is shown and
							// the dialog stays open.
							if ((tel.length()!= 0) &&
								(comm.length() !=0)){
								// add to DB
								db.addNumber(title, tel, comm);
								// refresh in list
								cursor.requery();
								// if checkbox is check:
								// send the number to the remote database
								if (dialog_addnumber.getShare()){
									String data = MainActivity.currentDate();
									MySQLAddNumber add = new MySQLAddNumber(activity, context);
									// The task reads exactly one array of four strings, in the
									// order service, number, comment, date.
									add.execute(new String[][]{{title,tel,comm,data}});
								}
								dialog_addnumber.close();
							}
							else
							{
								Toast.makeText(NumbersActivity.this, getString(R.string.not_completed_data), Toast.LENGTH_SHORT).show();
							}
							break;
						case R.id.btnCancel:
							dialog_addnumber.close();
							break;}
					}
				};
				dialog_addnumber.showAddNumberDialog(click);
			}
        });
		}

		// A CUSTOMIZED Simple Cursor Adapter
		// Change the background of the list from row to row
		
		class MySimpleCursorAdapter extends SimpleCursorAdapter{
				
			public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from,
					int[] to) {
				super(context, layout, c, from, to);
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				// super binds the cursor columns first, then the background is picked by parity:
				// rows 0, 2, 4 get list_item and rows 1, 3 get list_item2. Both branches set it,
				// so a recycled view never keeps the old background.
				View view = super.getView(position, convertView, parent);
				FrameLayout back = (FrameLayout)view.findViewById(R.id.baseframe);
				
				if ( position%2 == 0 ) {
					back.setBackgroundResource(R.drawable.list_item);
				} else {
					back.setBackgroundResource(R.drawable.list_item2);
				}
				
				// chekui nomerul din tv, apoi sa il adaugi in lista cu un icon corect
				TextView number = (TextView)view.findViewById(R.id.tvNum);
				ImageView image = (ImageView)view.findViewById(R.id.imageView1);
				
				// Reads the text already bound into tvNum, so the icon always matches the number
				// shown.
				String temp = number.getText().toString();
				
				// The icon follows the three-digit prefix. For example, "069123456" gives the
				// phone_mobile_orange icon; a number shorter than a prefix gets phone_house.
				if (temp.startsWith("060") ||
					temp.startsWith("068") ||
					temp.startsWith("069")){
					image.setImageResource(R.drawable.phone_mobile_orange);
					}
				else
					if (temp.startsWith("070") ||
						temp.startsWith("078") ||
						temp.startsWith("079")){
						image.setImageResource(R.drawable.phone_mobile_moldcell);
						}
					else
						if (temp.startsWith("067")){
						image.setImageResource(R.drawable.phone_mobile_unite);
					}
						else
							image.setImageResource(R.drawable.phone_house);

				return view;
			}
		}
	
	/**
	 * Assigned in onCreate; declared after the inner class it holds.
	 */
	MySimpleCursorAdapter cursorAdapter;

	/**
	 * The single dialog is reused on every row click, so its adapter and item listener are set
	 * again each time to capture this row's number and _id.
	 */
	public void showMenu(final String num, final long _id){
		ListView lst = (ListView)dlg.findViewById(R.id.list_dialog);
		lst.setAdapter(dlg_adapter);
		lst.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int item, long row_id) {
				// Item indexes follow the order of the items array built in menu_initialize.
				switch (item){
				case 0:		// call to number
					call(num);
					break;
				case 1:		// alege numarul
					// Stores the number in MainActivity.data and under the preference key
					// "numbers" plus title, so the choice persists. It then notifies both
					// MainActivity adapters before re-sorting.
					MainActivity.sort(1);
					MainActivity.data.get(position).put("number", num);
			        SharedPreferences.Editor ed = sp.edit();
			        ed.putString("numbers" + title, num);
			        ed.commit();
					MainActivity.sAdapter.notifyDataSetChanged();
					MainActivity.sAdapter2.notifyDataSetChanged();
					MainActivity.sortare();
					break;
				case 2:		// del number, baza de ddate
					// The number equal to title is kept; the comparison ignores case.
					if (num.equalsIgnoreCase(title)){
						Toast.makeText(NumbersActivity.this, getString(R.string.cannot_erase), Toast.LENGTH_SHORT).show();
						}
					else
						{
						boolean deleted = db.delNumber(_id);
						Log.d("testing", ""+deleted);
						// refresh the list
						cursor.requery();}
					break;
				}
				// The menu closes after any item, including a blocked delete.
				dlg.cancel();
			}
		});
		dlg.show();
	}
	
	
	
	/**
	 * Builds the menu rows from the parallel items and icons arrays, where index i of each forms
	 * one row map. The keys "title" and "img" are bound to menu_title and menu_icon.
	 */
	public void menu_initialize(){
		items = new String[]{getString(R.string.main_call), // 0
				getString(R.string.numbers_choose),			// 1
				getString(R.string.numbers_delete)};		// 2
		
		icons = new int[]{R.drawable.phone,
				R.drawable.choose_number,
				R.drawable.delete_number};
		
		String[] from_dlg = {"title","img"};
		int[] to_dlg = {R.id.menu_title, R.id.menu_icon};
		
		// Collection
		ArrayList<Map<String,Object>> data_dlg = new ArrayList<Map<String,Object>>();
		
		Map<String,Object> m;
		for(int i=0; i<items.length; i++) {
			m = new HashMap<String,Object>();
			m.put("title", items[i]);
			m.put("img", icons[i]);
			data_dlg.add(m);
		}
		
		//Simple Adapter
		dlg_adapter = new SimpleAdapter(this,
									data_dlg,
									R.layout.dialog_item_simpleadapter,
									from_dlg,
									to_dlg);
		
		dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the dialog_layout's own shapes show instead of the
		// default dialog frame.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dlg.setContentView(R.layout.dialog_layout);
	}
	
	
	/**
	 * ACTION_CALL dials at once without showing the dialer, and needs the CALL_PHONE permission.
	 * If no activity can handle it, a toast is shown.
	 */
	public void call(String number){
		// CALL
		try {
		    Intent callIntent = new Intent(Intent.ACTION_CALL);
		    callIntent.setData(Uri.parse("tel:"+number));
		    startActivity(callIntent);
	    } catch (ActivityNotFoundException activityException) {
	         Toast.makeText(NumbersActivity.this, "Call failed!", Toast.LENGTH_SHORT).show();
	    }
	}
	
		
	/**
	 * Closes the DB opened in onCreate.
	 */
	protected void onDestroy(){
		super.onDestroy();
			db.close();
	}
	
	/**
	 * Posts one number to a remote server. The result field carries the server reply or the
	 * exception text from doInBackground to onPostExecute, because doInBackground always returns
	 * null.
	 */
	class MySQLAddNumber extends AsyncTask< String[], String, String>
	{
		InputStream is = null;
		StringBuilder sb;
		String result="";
		
		String taxi;
		String numar;
		String comment;
		String data;
		
		/**
		 * Filled in the order taxi, numar, comment, data from the single params array.
		 */
		ArrayList nameValuePairs = new ArrayList();
		
		Context context;
		DB db;
		
		Activity activity;
		
		public MySQLAddNumber(Activity activity, Context context)
		{
			this.activity = activity;
			this.context = context;
		}
		
		@Override
		protected void onPreExecute()
		{
			Log.d("testing","OnPreExecute");
		}
		
		protected String doInBackground(String[]... params) {
			
			taxi = params[0][0];
			numar = params[0][1];
			comment = params[0][2];
			data = params[0][3];
			
			nameValuePairs.add(new BasicNameValuePair("taxi", taxi));
			nameValuePairs.add(new BasicNameValuePair("numar", numar));
			nameValuePairs.add(new BasicNameValuePair("comment", comment));
			nameValuePairs.add(new BasicNameValuePair("data", data));
			
			try
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("http://numbers.example/android12345/insertnumber.php");
				// UTF-8 form encoding keeps non-ASCII comments intact.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}
			catch (Exception e)
			{
				// On a network failure the exception text becomes the result that onPostExecute
				// shows as an error.
				result = e.toString();
				return null;
			}
			
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				sb = new StringBuilder();
				String line = null;
                // Lines are joined without separators, so a multi-line reply becomes one string.
                while ((line = reader.readLine()) != null)
				{
					sb.append(line);
				}
                is.close();
                result = sb.toString();
			}
			catch (Exception e)
			{
				result = e.toString();
			}
			if (result.contains("false"))
			{
			}
			return null;
		}
		
		protected void onPostExecute(String value)
		{
			Log.d("testing","OnPostExecute");
			// Any reply containing "true" counts as success. Anything else, including an exception
			// text, is shown after "error: ".
			if (result.contains("true"))
			{
				Toast.makeText(context, context.getString(R.string.number_added_succes), Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(context, "error: "+result, Toast.LENGTH_LONG).show();
			}
		}
		
	};			// <- MySQL

	}
