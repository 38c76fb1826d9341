/*
 * Shows the comments stored locally for one taxi number, with their average rating and count.
 * onCreate starts MySQLComments, which reads the average and comment list from the DB in the
 * background. Its onPostExecute then builds one comment_item view per comment, clears the number's
 * "newmess" flag and sets its list icon in MainActivity. When there are no comments, a placeholder
 * text is shown instead.
 */
package md.taxi.chisinau;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class CommentsActivity extends Activity {
	SharedPreferences sp;
	int img;
	final int interval=15000;
	int position;
	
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
		setContentView(R.layout.activity_comments);
		// Icon written into MainActivity.data at position once comments have been viewed.
		img = R.drawable.taxi;
		sp=PreferenceManager.getDefaultSharedPreferences(this);
		Intent intent=getIntent();
		String title=intent.getStringExtra("title");
		final String number=intent.getStringExtra("number");
		position = intent.getExtras().getInt("position");
		setTitle(title);
		MySQLComments mysql = new MySQLComments(this, this);
		mysql.execute(number);
	}

	class MySQLComments extends AsyncTask<String, String, String> {
		ProgressBar progressBarComments;
		TextView tvcmGeneral,tvAverage,tvAverageMark,tvCounts;
		RatingBar ratingBarAverage;
		int error = 0;
		String number = "";
		InputStream is = null;
		ArrayList nameValuePairs = new ArrayList();
		String result="good";
		StringBuilder sb;
		/**
		 * These initialisers run when the task is built in onCreate on the UI thread, after
		 * setContentView, so the lookup finds the list.
		 */
		LinearLayout linLayout = (LinearLayout) findViewById(R.id.comment_list);
		LayoutInflater ltInflater = getLayoutInflater();
		ArrayList<Comment> lista_comments = new ArrayList<Comment>();
		InfoDialog dlg;
		Activity activity;
		Context context;
		DB db;
		float rat;
		
		public MySQLComments(Activity activity, Context context) {
			this.activity = activity;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			Log.d("testing", "OnPreExecute");
			tvcmGeneral = (TextView) activity.findViewById(R.id.tvcmGeneral);
			progressBarComments = (ProgressBar) activity.findViewById(R.id.progressBarComments);
			// Both the progress bar and the empty-list text stay hidden while the info dialog is
			// shown.
			progressBarComments.setVisibility(View.GONE);
			tvcmGeneral.setVisibility(View.GONE);
			dlg = new InfoDialog(activity);
			dlg.showBefore();
		}

		@Override
		protected String doInBackground(String... params) {
			number = params[0];
			nameValuePairs.add(new BasicNameValuePair("number",number));
			db=new DB(context);
			db.open();
			// "-1" marks a number with no rating; then rat stays 0 and the comment list stays
			// empty.
			String result=db.getAverageRating(number);
			if (!result.contains("-1")) {
				rat=Float.parseFloat(result);
				// Rounds to one decimal, e.g. 3.666 gives "3.7"; the comma replacement keeps
				// parseFloat working in comma locales.
				rat=Float.parseFloat(String.format("%.1f",rat).replace(',', '.'));
				lista_comments=db.getAllComments(number);
			}
			db.close();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("testing", "OnPostExecute");
			switch (error) {
				case 1:
					activity.finish();
					Toast.makeText(context, "Server encountered an error!", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					activity.finish();
					Toast.makeText(context, "Connection failed!", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					activity.finish();
					Toast.makeText(context, "Other error!", Toast.LENGTH_SHORT).show();
			}
			if (error==0) {
				MainActivity.sort(1);
				dlg.close();
				if (lista_comments.size()!=0) {
					SharedPreferences.Editor ed=sp.edit();
					// Viewing the comments clears the number's new-message flag.
					ed.putBoolean("newmess"+number, false);
					ed.commit();
					MainActivity.data.get(position).put("img", img);
					MainActivity.sAdapter.notifyDataSetChanged();
					MainActivity.sAdapter2.notifyDataSetChanged();
					FrameLayout frameCm=(FrameLayout) activity.findViewById(R.id.frameComment);			
					frameCm.setVisibility(View.GONE);
					// Old items are removed first so that the list is not duplicated.
					linLayout.removeAllViews();
					tvAverageMark=(TextView) activity.findViewById(R.id.tvAverageMark);
					tvCounts=(TextView) activity.findViewById(R.id.tvCounts);
					ratingBarAverage=(RatingBar) activity.findViewById(R.id.ratingBarAverage);
					tvAverageMark.setText(rat+"");
					ratingBarAverage.setRating(rat);
					int count = lista_comments.size();
					tvCounts.setText(count+"");
					
					for (int i = 0; i < lista_comments.size(); i++) {					
						View item = ltInflater.inflate(R.layout.comment_item, linLayout, false);
						TextView tv=(TextView)item.findViewById(R.id.tvcmName);
						String temp=lista_comments.get(i).getName().replaceAll("\\s+", " ");
						// long names are shortened on small portrait screens
						if (!isPortrait() || temp.length()<=10) tv.setText(temp);
						else tv.setText(temp.substring(0, 9));
						tv=(TextView)item.findViewById(R.id.tvcmDate);
						tv.setText(lista_comments.get(i).getDate());
						RatingBar rb=(RatingBar) item.findViewById(R.id.cmratingBar);
						rb.setRating(lista_comments.get(i).getRating());
						temp=lista_comments.get(i).getComment().replaceAll("\\s+", " ");
						tv=(TextView)item.findViewById(R.id.tvcmComment);
						tv.setText(temp);
						linLayout.addView(item);
					}
					MainActivity.sortare();
				} else {
					progressBarComments.setVisibility(View.GONE);
					// With no comments, the placeholder text replaces the list.
					tvcmGeneral.setVisibility(View.VISIBLE);
				} 
			} 
		}
	}

	/**
	 * Returns true only when not in landscape and the screen size class is below LARGE, so large
	 * screens never count as portrait.
	 */
	public boolean isPortrait() {
		int orientation = (getResources().getConfiguration().orientation);
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return (Configuration.ORIENTATION_LANDSCAPE == orientation || screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? false
				: true;
	}

	/**
	 * Joins the stream into one string with "\n" after each line, or returns "error" if reading
	 * throws; the first readLine is appended unchecked, so an empty stream gives "null\n".
	 */
	public String convertResponse(InputStream is) {
		String response = "error";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
			StringBuilder sb = new StringBuilder();
			String line;
			sb.append(reader.readLine() + "\n");
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			response = sb.toString();
		} catch (Exception e) {
			Log.e("log_tag", "Error converting result " + e.toString());
		}
		return response;
	}
}
