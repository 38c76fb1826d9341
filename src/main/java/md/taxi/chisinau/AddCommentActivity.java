/*
 * Lets the user rate and comment on one taxi number and posts the comment to a remote server in a
 * background task. onClick checks the once-per-day limit, connectivity and that name, stars and
 * text are filled in, then copies them into the activity's fields and starts MySQLAddComment,
 * which reads those fields directly. On an accepted reply the task stores the comment in the local
 * DB and writes the new average into MainActivity's shared list and preferences. When the reply
 * contains "true", onPostExecute records today's date under "can_comment"+number and closes the
 * screen; a connection failure instead offers a retry.
 */
package md.taxi.chisinau;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class AddCommentActivity extends Activity implements View.OnClickListener {
	SharedPreferences sp;
	EditText editNume, editComment;
	Button btnSubmit;
	RatingBar ratingBar;
	TextView tvAddComment;
	ToggleButton toggleSave;
	/**
	 * name, data, rating and comment are set in onClick and read later by MySQLAddComment on its
	 * background thread, so they must be filled before execute is called.
	 */
	String title, id_title, data, rating, comment, number, name;
	int position;
	ConnectionDetector cd;
	/**
	 * Timeout in milliseconds for both connecting and reading, 15000 = 15 seconds.
	 */
	public static final int interval=15000;

    @Override
    public void onStart() {
      super.onStart();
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
        setContentView(R.layout.activity_add_comment);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        cd = new ConnectionDetector(this);        
		editNume=(EditText)findViewById(R.id.editNume);
		editComment=(EditText)findViewById(R.id.editComment);
		ratingBar=(RatingBar)findViewById(R.id.ratingBar);
		tvAddComment=(TextView)findViewById(R.id.tvAddComment);
		toggleSave=(ToggleButton)findViewById(R.id.toggleSave);
		btnSubmit=(Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		Intent intent=getIntent();
		number = intent.getStringExtra("number");
		title = intent.getStringExtra("title");
        // position indexes MainActivity.data and MainActivity.numbers when the task writes the new
        // average; getExtras() must not be null.
        position = intent.getExtras().getInt("position");		
		tvAddComment.setText(title);
		// Pre-fills the name saved under "smile_name" on an earlier submit with toggleSave
		// checked.
		editNume.setText(sp.getString("smile_name",""));
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("testing", "OnSaveInstanceState");
        // Only number is kept across recreation; onRestoreInstanceState runs after onCreate and
        // overwrites the value read from the intent.
        outState.putString("number", number);
        Log.d("testing", "onSaveInstanceState");
    }	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("testing", "OnRestoreInstanceState");
        number=savedInstanceState.getString("number");
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSubmit:
				// The default "first" never starts with a date prefix, so a number with no stored
				// date passes the day check.
				Boolean esteInternet=cd.isConnectingToInternet();
				// only one comment per number and day: the stored date and today share "yyyy-MM-dd"
				if (!sp.getString("can_comment"+number, "first").startsWith(MainActivity.currentDate().substring(0, 10))) {
					if (esteInternet){
						// Whitespace runs collapse to one space, e.g. "a   b" becomes "a b"; a
						// name of only spaces becomes " " with length 1.
						name=editNume.getText().toString().replaceAll("\\s+", " ");
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// This timestamp is sent to the server and also stored locally as the
						// comment's date.
						data=sdf.format(Calendar.getInstance().getTime());
						// Stars are truncated to an int, so 3.5 stars is sent as "3".
						rating=String.valueOf((int)ratingBar.getRating());
						comment=editComment.getText().toString().replaceAll("\\s+", " ");
						// A zero-star rating counts as missing, like an empty name or comment.
						if (name.length()!=0 && ratingBar.getRating()!=0 && comment.length()!=0) {
							// Names of 25 or more characters are refused, so at most 24 are
							// accepted.
							if (name.length()>=25) 
								Toast.makeText(this,getString(R.string.too_long_name), Toast.LENGTH_SHORT).show();
							else {
								MySQLAddComment mysql = new MySQLAddComment(AddCommentActivity.this, this);
								// Only the number travels through execute; the other form values
								// are read from the activity's fields.
								mysql.execute(number);
								// The name is saved at submit time, whether or not the upload
								// later succeeds.
								if (toggleSave.isChecked()) {
									SharedPreferences.Editor ed=sp.edit();
									ed.putString("smile_name", name);
									ed.commit();
								}
							}
						} else 
							Toast.makeText(this,getString(R.string.not_completed_data), Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(this,getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
				} else 
					Toast.makeText(this,getString(R.string.one_comment_per_day), Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	
	/**
	 * Posts one comment and updates the local store and the main list; its number field shadows
	 * the activity's, and error decides which branch onPostExecute takes.
	 */
	class MySQLAddComment extends AsyncTask<String,String,String> {
		InputStream is=null;
		StringBuilder sb;
		String result="";
		InfoDialog dialog;
		/**
		 * Stays 0 unless the request itself fails, when it becomes 10.
		 */
		int error=0;
		Activity activity;
		Context context;
		String number;
		ArrayList nameValuePairs = new ArrayList();
		/**
		 * Assigned only after an accepted reply, so it is still null in the request's catch
		 * blocks.
		 */
		DB db;
		
		public MySQLAddComment(Activity activity, Context context) {
			this.activity = activity;
			this.context= context;
		}

		@Override
		protected void onPreExecute() {	
			Log.d("testing", "OnPreExecute");
			MainActivity.sort(1);
			dialog=new InfoDialog(activity);
			dialog.showBefore();
		}
	
		@Override
		protected String doInBackground(String... params) {
			this.number=params[0];
			// The server field "title" carries the taxi number.
			nameValuePairs.add(new BasicNameValuePair("title",number));
			nameValuePairs.add(new BasicNameValuePair("name",name));
			nameValuePairs.add(new BasicNameValuePair("data",data));
			nameValuePairs.add(new BasicNameValuePair("rating",rating));
			nameValuePairs.add(new BasicNameValuePair("comment",comment));
			try	{
				HttpClient httpclient = new DefaultHttpClient();
				HttpConnectionParams.setSoTimeout(httpclient.getParams(), interval);
				HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), interval);
				HttpPost httppost = new HttpPost("http://reviews.example/android12345/insertandroid.php");
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}	catch(ConnectTimeoutException ex){
				Log.d("testing","Hey_TimeOut exception: "+ex.toString());
				error=10;
				if (db!=null) db.close();
				return null;
			} catch(IllegalStateException ex) {
				ex.printStackTrace();
				Log.d("testing","Illegal exception: "+ex.toString());
				error=10;
				if (db!=null) db.close();
				return null;				
			}	catch(IOException ex) {
				ex.printStackTrace();
				Log.d("testing","333IOException: "+ex.toString());
				error=10;
				if (db!=null) db.close();
				return null;
			}					
	
			// readLine drops line terminators, so a multi-line reply is joined into one string.
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
				sb = new StringBuilder();
				String line;
				while ((line=reader.readLine())!=null) {
					sb.append(line);
				}
				is.close();
				result=sb.toString();
			} catch(Exception e) {
				// a reply that could not be read is not stored; onPostExecute shows the error
				result=e.toString();
				return null;
			}

			// A reply without "false" is stored locally; the day lock in onPostExecute needs
			// "true" instead, so a reply with neither word is stored but shown as an error.
			if (!result.contains("false")) {
				db=new DB(context);
				db.open();
				db.addTaxi(name, data, Integer.parseInt(rating), comment, number);
				String line=db.getAverageRating(number);
				float rat=Float.parseFloat(line);
				db.close();
				// Rounds to one decimal, e.g. 4.26 gives "4.3", or "4,3" in comma locales, which
				// replace turns into "4.3" so parseFloat accepts it.
				MainActivity.data.get(position).put("rating", Float.parseFloat(String.format("%.1f",rat).replace(',', '.')));
				SharedPreferences.Editor ed=sp.edit();
				// The same rounded average is cached in preferences under "sp_rating" plus the
				// number at this position.
				ed.putFloat("sp_rating"+MainActivity.numbers[position], Float.parseFloat(String.format("%.1f",rat).replace(',', '.')));
				ed.commit();
			}			
		return null;
		}
	
		@Override
		protected void onPostExecute(String s) {
			Log.d("testing", "OnPostExecute");
			// Adapters are refreshed and the list re-sorted on every outcome, failure included.
			MainActivity.sAdapter.notifyDataSetChanged();
			MainActivity.sAdapter2.notifyDataSetChanged();
			MainActivity.sortare();
			switch (error) {
				case 10:
						// connection failed: offer to retry the upload
						View.OnClickListener click = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switch (v.getId()) {
									case R.id.btnRefresh:
										// A new task is created because an AsyncTask instance can
										// only be executed once.
										MySQLAddComment mysql=new MySQLAddComment(activity,context);
										mysql.execute(number);
								}
								// Any button in the dialog closes it, whether or not a retry was
								// started.
								dialog.close();
							}
						};
						dialog.showAfter(click);					
					break;
				case 0:
					// Only a reply containing "true" sets the day lock checked in onClick.
					if (result.contains("true")) {
						SharedPreferences.Editor ed=sp.edit();
						ed.putString("can_comment"+number, MainActivity.currentDate());
						ed.commit();
						Toast.makeText(context,context.getString(R.string.add_comm_added), Toast.LENGTH_LONG).show();
					} else 
						Toast.makeText(context,"error: "+result, Toast.LENGTH_LONG).show();
					dialog.close();
					// The screen closes after success or a server-side error, but stays open after
					// a connection failure.
					activity.finish();
					break;
			}
		}
	}	

}
