/*
 * Collects a taxi order on one screen and posts it as a UTF-8 form to a booking URL on a
 * background task. The order time is kept in order_by and, by default, is set to the current time
 * plus five minutes. A Timer task checks it every second and moves it forward again when fewer
 * than 60 seconds remain. The Timer thread cannot touch views, so it sends a message to a
 * main-thread Handler, which rewrites tvTime as today or tomorrow. On submit, the form values are
 * copied into fields that ComandaOnline reads in doInBackground. The phone number and code
 * position can be saved to default preferences and are restored in onCreate.
 */
package md.taxi.chisinau;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

/**
 * Both buttons register this activity as their listener, so onClick tells them apart by view id.
 */
public class SMSOnlineActivity extends Activity implements View.OnClickListener{
	
	Dialog dlg; // Диалог для установки времени
	/**
	 * Kept as fields so the dialog's button listeners can read the picker and dismiss the dialog
	 * after time_picker returns.
	 */
	TimePicker tp;
	
	LinearLayout linearDetailed; // Composants ce repryzinta tot blocu avansat de date!
	LinearLayout linearTimeSelect; // Blocul de selectie a orei, vizibil doar daca nu e bifat "acum"
	TextView tvTime;
	EditText editNumber;
	EditText editWhereSMS; // Unde ste taxiul
	EditText editComment;
	ToggleButton toggleSaveSMS; // ToggleButton-ul de salvare a comenzii!
	ToggleButton toggleDetailed; // ToggleButton pt deschiderea progetiilor avansate de comanda!!
	CheckBox checkOrderNow; // Luam bifarea denn "acum"

	Button btnSubmit;
	Button btnTimePicker;
	Spinner spinnerCod;
	Spinner spinnerDestination;
	/**
	 * Indexed by position_code both at submit and when the saved position is restored, so a stored
	 * index must stay below this array's length.
	 */
	String data_code[] = {"+373 69","+373 68","+373 60","+373 79","+373 78","+373 67","+373 22"};
	String data_sector[]; //Destinatia comenzii si regiunile de la R.array.sms_where
	
	boolean details; // true-sunt progetati detallii avansati
	SharedPreferences sp;
	
	int DIALOG_TIME=1;
	int myHour=14;
	int myMinute=35;
	String strHour;
	String strMinute;
	
	/**
	 * Message what 1 writes "today" into tvTime and any other value writes "tomorrow", in both
	 * cases using strHour and strMinute as they stand when the message is handled.
	 */
	Handler handler;
	Timer timer;
	/**
	 * Written on the main thread by the submit path and the picker, and on the Timer thread by
	 * UpdateTimeTask.
	 */
	Date order_by; //Data comenzii (a.i timpul cand e comanda)
	/**
	 * Milliseconds, used as both the connect timeout and the socket read timeout of the POST.
	 */
	public final static int interval = 15000;
	/**
	 * Updated by the spinner listeners and read at submit time to index data_code and data_sector.
	 */
	int position_code; // Pozitia selectata la cod
	int position_sector; // Pozitia selectata la locatia comenzii
	/**
	 * These order parameters are filled in onClick just before ComandaOnline starts, and the task
	 * reads them from its background thread.
	 */
	String order_now;
	String phone_code;
	String phone_number;
	String order_by_timestamp;
	String place_from;
	String place_to;
	String type_vehicle;
	String comment_field;
	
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
		setContentView(R.layout.activity_smsonline);
		
		details=false;
		position_code=0;
		position_sector=0;
		// Must be loaded before initialize_components, because the destination spinner's adapter
		// is built from this array.
		data_sector=getResources().getStringArray(R.array.sms_where);
		type_vehicle = "standart";
		
		initialize_components();
		order_by = new Date();		

		// A Handler created here belongs to the main thread's looper, so timer messages are
		// handled where tvTime may be changed.
		handler= new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				if (msg.what == 1) 
				{
					tvTime.setText(getString(R.string.sms_today)+" "+strHour+":"+strMinute);
					Log.d("timer_taxi",""+getString(R.string.sms_today)+" "+strHour+":"+strMinute);
				
				}
				else{
				tvTime.setText(getString(R.string.sms_tomorrow)+" "+strHour+":"+strMinute);
				Log.d("timer_taxi",""+getString(R.string.sms_tomorrow)+" "+strHour+":"+strMinute);
					}
				}
		};
		
		sp= PreferenceManager.getDefaultSharedPreferences(this);			
		String restore = sp.getString("sms_phone_number", ""); // Daca n-are nimic restaurat (nimic salvat, atunci punem ""!)!
		editNumber.setText(restore);
		restore = sp.getString("sms_phone_code", "0"); // Default value is the first position of the spinner (first element)!!!
		// The code is stored as the spinner position written as a string, for example "3" for
		// "+373 79", and the default "0" selects the first entry.
		spinnerCod.setSelection(Integer.parseInt(restore));
		
	}
	
	/**
	 * Gives the order_now value sent to the server: "yes" when the now box is checked, otherwise
	 * "no".
	 */
	public String getOrderNow()
	{
		String result;
		if(checkOrderNow.isChecked()){
			result="yes";
		}
		else {
			result="no";
		}
		return result;
	}
	
	// Initializam toate componentele de pe screen!!
	public void initialize_components()
	{
		linearDetailed=(LinearLayout)findViewById(R.id.linearDetailed);
		linearTimeSelect=(LinearLayout)findViewById(R.id.linearTimeSelect);
		tvTime=(TextView)findViewById(R.id.tvTime);
		editNumber=(EditText)findViewById(R.id.editNumberSMS);
		editWhereSMS=(EditText)findViewById(R.id.editWhereSMS);
		editComment=(EditText)findViewById(R.id.editCommentSMS);
		toggleSaveSMS=(ToggleButton)findViewById(R.id.toggleSaveSMS);
		toggleDetailed=(ToggleButton)findViewById(R.id.toggleDetailed);
		checkOrderNow=(CheckBox)findViewById(R.id.checkOrderNow);
		
		// Opening the detailed block starts the countdown only when a scheduled time is in use.
		// Closing it cancels the timer and sets it to null, so a later startTimer can create a new
		// one.
		toggleDetailed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(toggleDetailed.isChecked()){
					linearDetailed.setVisibility(View.VISIBLE);
					details=true;
					if(!checkOrderNow.isChecked()){
						startTimer();
					}
				} else {
					if (timer!=null){
						timer.cancel();
						timer=null;
					}
					linearDetailed.setVisibility(View.GONE);
					details=false;
				}
			}
		
		});
		
		// Checking "now" hides the time selector and stops the timer. Unchecking it shows the
		// selector and restarts the timer, so the displayed time keeps moving forward.
		checkOrderNow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if (timer!=null){
						timer.cancel();
						timer=null;
					}
					linearTimeSelect.setVisibility(View.GONE);
				} else {
					linearTimeSelect.setVisibility(View.VISIBLE);
					startTimer();
				}
			}
		});	
		
	// Drop Down pt selectie codului de oras'
		spinnerCod = (Spinner)findViewById(R.id.spinnerCod); 
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_item, data_code);
		spinnerCod.setAdapter(adapter);
		spinnerCod.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position_code, long id) 
			{
				// The parameter hides the field of the same name, so the outer field is reached
				// through SMSOnlineActivity.this.
				SMSOnlineActivity.this.position_code=position_code;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{	
			}
		});
	// Drop Down pt selectie regiunii de unde-i comanda	
		spinnerDestination = (Spinner)findViewById(R.id.spinnerDestination);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,R.layout.spinner_item, data_sector);		
		spinnerDestination.setAdapter(adapter2);
		spinnerDestination.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()	{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position_sector, long id) {
				SMSOnlineActivity.this.position_sector=position_sector;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		btnSubmit=(Button)findViewById(R.id.btnSubmitSMS);
		btnTimePicker=(Button)findViewById(R.id.btnTimePicker);
		btnSubmit.setOnClickListener(this);
		btnTimePicker.setOnClickListener(this);
	}	
	
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
	        case R.id.btnTimePicker:
	        	time_picker();
	        	// The dialog does not block, so the timer starts while the picker is still open.
	        	// startTimer does nothing if a timer is already running.
	        	startTimer();	        	
	            break;
	        case R.id.btnSubmitSMS:
				if(MainActivity.esteInternet()){
					// The number must be exactly six characters long. The code is sent separately,
					// from the spinner.
					if(editNumber.getText().toString().length()!=6){
						Toast.makeText(this, getString(R.string.sms_number_six), Toast.LENGTH_SHORT).show();
					} else {
						
						if(details){		// Trebuie bagati luate datele din aceste componente si umptzute la fiecare parametru al comenzii!
							
							order_now=getOrderNow(); //<---- parametrii trimisi la server!!!
							phone_code=data_code[position_code]; //<--------
							phone_number=editNumber.getText().toString(); //<----------
							// order_by_timestamp
							if(checkOrderNow.isChecked()){
								setOrderByIfNoDetails(); //Cuprinde modificarile pt comanda "ACUM!"
							}
							// Sent as milliseconds since the epoch, in decimal text.
							order_by_timestamp= String.valueOf(order_by.getTime()); //<-------Punem data in format de miliseconz
							place_from=editWhereSMS.getText().toString(); //<---------
							place_to=data_sector[position_sector]; //<------
							comment_field=editComment.getText().toString(); //<----------
							
						} else {
							
							// Without details, fixed texts from resources and the first
							// destination sector are sent, with the time set to five minutes from
							// now.
							order_now="no"; //<---- parametrii trimisi la server!!!
							phone_code=data_code[position_code]; //<--------
							phone_number=editNumber.getText().toString(); //<------------
							// order_by_timestamp
							setOrderByIfNoDetails(); //Cuprinde modificarile pt comanda "ACUM!"
							order_by_timestamp= String.valueOf(order_by.getTime()); //<-------Punem data in format de miliseconz
							place_from=getString(R.string.sms_adress); //<---------
							place_to=data_sector[0]; //<------
							comment_field=getString(R.string.sms_comments_order_notes); //<----------
						}
						
						Log.d("sms_test", "order_now: "+order_now+"\n"+
								  "phone_code: "+phone_code+"\n"+
								  "phone_number: "+phone_number+"\n"+
								  "order_by_timestamp: "+order_by_timestamp+"\n"+
								  "place_from: "+place_from+"\n"+
								  "place_to: "+place_to+"\n"+
								  "type_vehicle: "+type_vehicle+"\n"+
								  "comment_field: "+comment_field+"\n"+
								  "\n");
						
						// Lansam obiectul Asincta ComandaOnline, care prin constructor primeste activitatea curenta(this) si context-ul obtinut!
						// Asa va fi posibil de a ne produce rabota de dialogul de progres!!
						ComandaOnline co=new ComandaOnline(this,this);
						// Runs the POST in the background. The activity is passed twice because
						// the task wants both an Activity and a Context.
						co.execute();
						
						// Saving happens as soon as the task is launched, whether or not the order
						// later succeeds.
						if(toggleSaveSMS.isChecked()){
							SharedPreferences.Editor ed = sp.edit();			
							ed.putString("sms_phone_number", phone_number);
							ed.putString("sms_phone_code", ""+position_code);
							ed.commit();
						}
					}
				} else {
					Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
				}
	            break;
		}
	}
	
	/**
	 * Sends the order as a POST on a background thread, with a progress dialog from InfoDialog.
	 * The error codes are 0 for success, 10 for a timeout, I/O or request failure, which offers a
	 * retry, and 333 for a failure while reading the reply.
	 */
	class ComandaOnline extends AsyncTask<Void, Void, Void>{
		
		Activity activity;
		Context context;
		InfoDialog dialog;

		public ComandaOnline(Activity activity, Context context){
			this.activity=activity;
			this.context=context;
		}
		
		String result="";
		int error=0;
		InputStream is = null;
		StringBuilder sb;
		ArrayList nameValuePairs = new ArrayList();
		
		@Override
		protected void onPreExecute(){
			Log.d("testing", "OnPreExecute");
			dialog = new InfoDialog(activity);
			dialog.showBefore();
		}
		
		@Override
    	protected Void doInBackground(Void... params) {
			
			// Reads the outer fields when the task runs, so a retry task sends whatever values
			// they hold at that moment.
			nameValuePairs.add(new BasicNameValuePair("order_now", order_now));
			nameValuePairs.add(new BasicNameValuePair("phone_code", phone_code));
			nameValuePairs.add(new BasicNameValuePair("phone_number", phone_number));
			nameValuePairs.add(new BasicNameValuePair("order_by_timestamp", order_by_timestamp));
			nameValuePairs.add(new BasicNameValuePair("place_from", place_from));
			nameValuePairs.add(new BasicNameValuePair("place_to", place_to));
			nameValuePairs.add(new BasicNameValuePair("type_vehicle", type_vehicle));
			nameValuePairs.add(new BasicNameValuePair("comment_field", comment_field));
			
			//http POST
			try{
				HttpClient httpclient = new DefaultHttpClient();
				// With interval at 15000, the client waits up to 15 s to connect and up to 15 s
				// between reads of the response.
				HttpConnectionParams.setSoTimeout(httpclient.getParams(), interval);
				HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), interval);
	            HttpPost httppost = new HttpPost("https://www.booking-service.example/ajax.php?handler=1447_reservation");
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	            HttpResponse response = httpclient.execute(httppost);
	            
	            HttpEntity entity = response.getEntity();
	            is = entity.getContent();
			}catch(ConnectTimeoutException e)
			{
				Log.d("testing", "Hey_TimeOut exception: "+e.toString());
				error = 10;
				return null;
			}catch(IllegalStateException e){
				e.printStackTrace();
				Log.d("testing", "Illegal exception: "+e.toString());
				error = 10;
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("testing", "333IOException: "+e.toString());
				error = 10;
				return null;
			}
			//convert response to string
			try{
                // Joins the reply lines with no separators, because readLine strips the line
                // endings.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                result = sb.toString();
            }catch(Exception e){
                // Any failure while reading the reply gives code 333, which closes the dialog and
                // shows a toast without offering a retry.
                error = 333;
            }
			// Always returns null, so the outcome reaches onPostExecute only through the error
			// field.
			return null;
		}
		
	    /**
	     * Runs on the main thread. On success the activity is closed. On code 10, showAfter
	     * receives a listener that handles the retry.
	     */
	    protected void onPostExecute(Void unused) {
	    	Log.d("testing", "OnPostExecute");
	    	switch (error){
	    	case 0:
	    		Toast.makeText(context, context.getString(R.string.sms_succes), Toast.LENGTH_LONG).show();
	    		dialog.close();
	    		activity.finish();
	    		break;
	    	case 333:
	    		Toast.makeText(context, "Error while converting!", Toast.LENGTH_LONG).show();
	    		dialog.close();
	    		break;
	    	case 10:
	    		View.OnClickListener click = new View.OnClickListener()
	    		{
	    			public void onClick(View v) {
	    				switch(v.getId()) {
	    				case R.id.btnRefresh:
	    					// A new task is needed because an AsyncTask instance can be executed
	    					// only once.
	    					ComandaOnline ex = new ComandaOnline(activity,context);
	    					ex.execute();
	    					break;
	    				}
	    				// Runs for any button in that dialog, so the dialog closes whether or not
	    				// a retry was chosen.
	    				dialog.close();
	    			}
	    		};
	    		dialog.showAfter(click);
	    		break;
	    	}
	    }
		
	}
	
	/**
	 * Sets order_by to five minutes from now and posts the today or tomorrow message. The seconds
	 * and milliseconds of the new Date stay at their current values.
	 */
	public void setOrderByIfNoDetails(){
		
		int hour=new Date().getHours();
		int minute=new Date().getMinutes();
		
		getHourandMinutes(); // Setam myMinute si myHour!
		
		// Example: at 23:57 the suggested time becomes 00:02, so the date moves to tomorrow and
		// message 2 is sent.
		if(hour==23 && myHour==0){
			Calendar newCal = Calendar.getInstance();
			newCal.add(Calendar.DAY_OF_YEAR, 1); // adding one day to the current date!
			order_by=newCal.getTime();
			order_by.setHours(myHour);
			order_by.setMinutes(myMinute);			
			handler.sendEmptyMessage(2);
		} else {
			order_by = new Date();
			order_by.setHours(myHour);
			order_by.setMinutes(myMinute);
			handler.sendEmptyMessage(1);
		}	
		// These strings are assigned after the message is posted. Called from the main thread, the
		// message is handled only after this method returns, so the handler sees the new values.
		if(myHour>9){
        	strHour=String.valueOf(myHour);
        } else{
        	strHour="0"+String.valueOf(myHour);
        }
		if(myMinute>9){
			strMinute=String.valueOf(myMinute);
		} else{
			strMinute="0"+String.valueOf(myMinute);
		}
	}
	
	/**
	 * Sets myHour and myMinute to the current time plus five minutes and changes no date. Callers
	 * decide whether an hour of 0 means tomorrow.
	 */
	public void getHourandMinutes()
	{
		myHour=new Date().getHours();
		myMinute=new Date().getMinutes();

		if(myMinute<55){
			myMinute=myMinute+5;
		} else {
			// Pastram doar ultima cifra a minutelor (restul impartirii la 10)
			myMinute = myMinute%10;
			// Example: at minute 57, 57 % 10 = 7 and (7 + 5) % 10 = 2, giving 02 in the next hour.
			// At minute 55 the result is 00.
			myMinute = (myMinute+5)%10; // Achieving an new value (< 10), smaller
			
			if(myHour<23){
				myHour=myHour+1;
			} else {
				myHour=0;
			}			
		}
		
	}
	
	/**
	 * Opens a 24-hour picker preset to five minutes from now. The confirm button compares the
	 * picked time with that suggestion to choose the day.
	 */
	public void time_picker()
	{
		getHourandMinutes();
		dlg=new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); //pune background transparent al dialogului
		dlg.setContentView(R.layout.time_picker_dialog);
		
		tp = (TimePicker) dlg.findViewById(R.id.timePicker);
		tp.setIs24HourView(true);
		tp.setCurrentHour(myHour);
		tp.setCurrentMinute(myMinute);
		
		Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
		Button btnRead=(Button)dlg.findViewById(R.id.btnRead);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		
		btnRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int hour=tp.getCurrentHour();
				int minute=tp.getCurrentMinute();
				// These locals hide the fields of the same name, so picking a time leaves the
				// field strings used by the handler unchanged.
				String strHour;
				if(hour>9){
		        	strHour=String.valueOf(hour);
		        } else{
		        	strHour="0"+String.valueOf(hour);
		        }
				String strMinute;
				if(minute>9){
					strMinute=String.valueOf(minute);
				} else{
					strMinute="0"+String.valueOf(minute);
				}
				
				// The same midnight rollover rule as in setOrderByIfNoDetails: a 23:xx clock with a
				// suggested hour of 0 means any picked time is for tomorrow.
				boolean tomorrow = new Date().getHours()==23 && myHour==0;
				// Altfel, daca hour este <= 23 si myHour este < decat ora selectata => Data este deci azi!
				if(!tomorrow && hour <= 23 && myHour < hour)
				{
					tvTime.setText(getString(R.string.sms_today)+" "+strHour+":"+strMinute);
					order_by = new Date(); // Echivalent cu new Date(System.currentTimeMillis());
					order_by.setHours(hour);
					order_by.setMinutes(minute);
				} else {
					if(!tomorrow && myHour == hour && minute >= myMinute)
					{
						tvTime.setText(getString(R.string.sms_today)+" "+strHour+":"+strMinute);
						order_by = new Date(); 
						order_by.setHours(hour);
						order_by.setMinutes(minute);
					} else{
				
						// Also reached after the midnight rollover, so every time picked at 23:xx
						// with a suggestion of 00:xx is scheduled for the next day.
						tvTime.setText(getString(R.string.sms_tomorrow)+" "+strHour+":"+strMinute);
						Calendar newCal = Calendar.getInstance();
						newCal.add(Calendar.DAY_OF_YEAR, 1); // adding one day to the current date!
						order_by=newCal.getTime();
						order_by.setHours(hour);
						order_by.setMinutes(minute);
					}
				}			
				dlg.dismiss();
			}
		});
		
		dlg.show();				
	}
	
	/**
	 * Runs on the Timer thread and keeps the order time at least a minute ahead of the clock. It
	 * updates the display only through handler messages.
	 */
	class UpdateTimeTask extends TimerTask{
		
		@Override
		public void run() {
			
			// Integer division drops the remainder. Example: 90 500 ms left gives 90 seconds, and
			// a time already past gives a negative count.
			long seconds=(order_by.getTime()-new Date().getTime())/1000; // secunde ramase pana la ora comenzii
			int hour=new Date().getHours();
			int minute=new Date().getMinutes();
			
			// Pentru a vedea in logcat cat
			Log.d("timer_taxi","Секунды: "+seconds);
			
			// Also matches times already in the past, so the order time is moved to five minutes
			// from now as soon as it comes within a minute.
			if(seconds <=60){
				
				getHourandMinutes(); // Setam myMinute si myHour!
				
		        if(myHour>9){
		        	strHour=String.valueOf(myHour);
		        } else{
		        	strHour="0"+String.valueOf(myHour);
		        }
				if(myMinute>9){
					strMinute=String.valueOf(myMinute);
				} else{
					strMinute="0"+String.valueOf(myMinute);
				}

				
				if(hour==23 && myHour==0){
					Calendar newCal = Calendar.getInstance();
					newCal.add(Calendar.DAY_OF_YEAR, 1); // adding one day to the current date!
					order_by=newCal.getTime();
					order_by.setHours(myHour);
					order_by.setMinutes(myMinute);			
					handler.sendEmptyMessage(2);
				} else {
					order_by = new Date();
					order_by.setHours(myHour);
					order_by.setMinutes(myMinute);
					handler.sendEmptyMessage(1);
				}	
			}		
			
		}
	}
	
	/**
	 * The null check keeps at most one timer running. The first check runs at once, then one runs
	 * every 1000 ms.
	 */
	public void startTimer() {
		if (timer == null) {
            timer = new Timer();
            timer.schedule(new UpdateTimeTask(), 0, 1000); // verificam ora comenzii la fiecare secunda
		}
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // we're about done here, so kill the timer
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
	
}
