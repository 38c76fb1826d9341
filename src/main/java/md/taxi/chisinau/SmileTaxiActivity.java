/*
 * Collects a name, email, phone number and message from a form, checks them, and posts them as a
 * UTF-8 form on a background thread. onCreate binds the views and fills them from default shared
 * preferences. onClick copies the fields into the shared name/email/number/message fields, which
 * the inner task reads on its worker thread. The task sets a numeric error code in doInBackground,
 * and onPostExecute uses it to show a toast, show a retry dialog or finish the activity. Analytics
 * tracking starts and stops with the activity's visible lifecycle.
 */
package md.taxi.chisinau;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class SmileTaxiActivity extends Activity implements View.OnClickListener{

	/**
	 * Used in milliseconds for both the socket read timeout and the connect timeout: 15 * 1000 =
	 * 15000.
	 */
	public static final int interval = 15 * 1000; //15 sec.
	
	EditText editName,editEmail,editNumber,editMessage;
	/**
	 * ComandaOnline reads these in doInBackground, so onClick must set them before execute is
	 * called.
	 */
	String name,email,number,message;
	Button btnSubmit;
	SharedPreferences sp;
	CheckBox checkSave;
	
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
		setContentView(R.layout.activity_smile_taxi);
		initialize_components();
		sp = PreferenceManager.getDefaultSharedPreferences(this);	
		// Must come after the view lookups and the preference fetch, because restore_data writes
		// values from sp into the views.
		restore_data();
	}	
	
	public void initialize_components(){
		editName = (EditText) findViewById(R.id.editNameSmile);
		editEmail = (EditText) findViewById(R.id.editEmailSmile);
		editNumber = (EditText) findViewById(R.id.editNumberSmile);
		editMessage = (EditText) findViewById(R.id.editMessSmile);
		btnSubmit = (Button) findViewById(R.id.btnCommandSmile);
		btnSubmit.setOnClickListener(this);
		checkSave = (CheckBox) findViewById(R.id.checkSaveDataSmile);
	}
	
	public void restore_data(){
		// Missing keys default to empty strings, so a first launch shows a blank form.
		name = sp.getString("smile_name", "");
		email = sp.getString("smile_email", "");
		number = sp.getString("smile_number", "");
		message = sp.getString("smile_message", "");
		Log.d("test",name+"_"+email+"_"+number+"_"+message);
		editName.setText(name);
		editEmail.setText(email);
		editNumber.setText(number);
		editMessage.setText(message);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnCommandSmile:
			name = editName.getText().toString();
			email = editEmail.getText().toString();
			number = editNumber.getText().toString();
			message = editMessage.getText().toString();
				// The checks run in order: connectivity, then all four fields non-empty, then
				// email format, and each failure shows a toast. The empty-field and invalid-email
				// branches break before save_data, but the no-connection branch still reaches it.
				if(MainActivity.esteInternet()){
				if(name.length() == 0 || email.length() == 0 || number.length() == 0 || message.length() == 0){
					Toast.makeText(this, getString(R.string.not_completed_data), Toast.LENGTH_SHORT).show();
					break;
				}
				else{
					if(isEmailValid(editEmail.getText().toString())){
						// execute a asyntask
						ComandaOnline send = new ComandaOnline(this,this);
						send.execute();
					}
					else{
						Toast.makeText(this, "Introduceti corect email adresa!", Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}else{
				Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
			}
			// Reached after a send starts or after the no-internet toast, and it saves only when
			// the checkbox is ticked.
			save_data();
			
			break;
			default:
				break;
		}		
	}
	
	public void save_data(){
		if(checkSave.isChecked()){
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("smile_name", editName.getText().toString());
			ed.putString("smile_email", editEmail.getText().toString());
			ed.putString("smile_number", editNumber.getText().toString());
			ed.putString("smile_message", editMessage.getText().toString());
			// commit writes synchronously, so the values are stored before the next line runs.
			ed.commit();
		}
	}
	
	/**
	 * The error codes are 0 when the response was read, 10 when the request failed and 333 when
	 * reading the response body failed.
	 */
	class ComandaOnline extends AsyncTask<Void,Void,Void>{
		
		String result = "";
		int error = 0;
		InputStream is = null;
		StringBuilder sb;
		/**
		 * Filled once per task instance, and a retry builds a new task, so the pairs are never
		 * appended twice.
		 */
		ArrayList nameValuePairs = new ArrayList();
		Activity activity;
		Context context;
		InfoDialog dialog;
		
		public ComandaOnline(Activity activity,Context context){
			this.activity = activity;
			this.context = context;
		}
		
		@Override
		protected void onPreExecute(){
			Log.d("testing","OnPreExecute");
			dialog = new InfoDialog(activity);
			dialog.showBefore();
		}
		
		@Override
		protected Void doInBackground(Void... urls) {
			
			nameValuePairs.add(new BasicNameValuePair("name",name));
			nameValuePairs.add(new BasicNameValuePair("email",email));
			// The phone number is sent under the key "website".
			nameValuePairs.add(new BasicNameValuePair("website",number));
			nameValuePairs.add(new BasicNameValuePair("message",message));

			
			try{
				HttpClient httpclient = new DefaultHttpClient();
				HttpConnectionParams.setSoTimeout(httpclient.getParams(), interval);
				HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),interval);
				HttpPost httppost = new HttpPost("http://contact.example/contact.php");
				httppost.setEntity(	new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				
				is = entity.getContent();
				
			}catch(ConnectTimeoutException e){
				Log.d("testing","Hey_TimeOut exception: "+e.toString());
				error = 10;
				return null;
			}catch(IllegalStateException e){
				e.printStackTrace();
				Log.d("testing","Illegal exception: "+e.toString());
				error = 10;
				return null;
			}catch (IOException e) {
				e.printStackTrace();
				Log.d("testing","333IOException: "+e.toString());
				error = 10;
				return null;
			}
			
				
			// Reached only when the request succeeded, because every catch above returns early, so
			// is holds the response stream. Lines are joined without separators.
			try{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				sb = new StringBuilder();
				
				String line = null;
				while((line = reader.readLine()) != null){
					sb.append(line);
				}
				is.close();
				result = sb.toString();
			}catch(Exception e){
				// Any failure while reading or decoding the body lands here.
				error = 333;
			}
			return null;
		}	
			
		protected void onPostExecute(Void unused){
			Log.d("testing","OnPostExecute");
			switch(error){
				
			case 0:
				// Success means the body contains the substring "succes". Any other body shows the
				// generic error toast, and in both cases the activity finishes.
				if(result.contains("succes"))
					Toast.makeText(context, context.getString(R.string.smile_sent), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
				dialog.close();
				activity.finish();
				break;
				
			case 333:
				Toast.makeText(context, "Error while converting!", Toast.LENGTH_LONG).show();
				dialog.close();
				// Code 333 keeps the activity open so the user can submit again.
				break;
				
			case 10:
				// If the clicked view is btnRefresh, a fresh task with the same activity and
				// context is started. Whichever view was clicked, the current dialog is then
				// closed.
				View.OnClickListener click = new View.OnClickListener(){
										
					public void onClick(View v){
						switch(v.getId()){
						case R.id.btnRefresh:
								ComandaOnline ex = new ComandaOnline(activity,context);
								ex.execute();						
						}
						dialog.close();
					}
				};
				dialog.showAfter(click);
				break;
				
			default:
				break;
			}
		}
	}
	
	 boolean isEmailValid(CharSequence email) {
         // matches() tests the whole string against Android's built-in email pattern, so a valid
         // address followed by extra text fails.
         return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	 }
}
