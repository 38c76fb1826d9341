/*
 * Sends a typed SMS to one of two fixed numbers picked by two radio buttons, with radioOrange
 * checked at start. Each radio handler checks its own button, unchecks the other and sets number,
 * so the buttons act as a pair and number always matches the checked one. number is saved across
 * recreation through the instance state. After sending, the activity shows a toast and finishes.
 */
package md.taxi.chisinau;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

public class SMSActivity extends Activity implements View.OnClickListener{
	
	String number;
	RadioButton radioMoldcell;
	RadioButton radioOrange;
	EditText editSMS;
	Button btnSMS;
	
	public void onStart(){
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	public void onStop(){
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
		
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms);
		
		radioOrange = (RadioButton)findViewById(R.id.radioOrange);
		radioMoldcell = (RadioButton)findViewById(R.id.radioMoldcell);
		editSMS = (EditText)findViewById(R.id.editSMS);
		btnSMS = (Button)findViewById(R.id.btnSMS);
		btnSMS.setOnClickListener(this);
		
		radioOrange.setChecked(true);
		// Matches radioOrange being checked above.
		number = "069671111";
				
		radioOrange.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View buttonView) {
				if (buttonView == radioOrange)
					{
					radioOrange.setChecked(true);
					radioMoldcell.setChecked(false);
					number = "069671111";
				}
			}
			
		});
		
		radioMoldcell.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View buttonView) {
				if (buttonView == radioMoldcell){
					radioMoldcell.setChecked(true);
					radioOrange.setChecked(false);
					number = "079681111";
				}
			}
			
		});
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		Log.d("testing","OnSaveInstanceState");
		// Stored under "number"; onRestoreInstanceState runs after onCreate, so the restored value
		// replaces the default set there.
		outState.putString("number", number);
		Log.d("testing", "onSaveInstanceState");
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("testing","OnRestoreInstanceState");
		number = savedInstanceState.getString("number");
	}
	
	@Override
	public void onClick(View v) {
		// Empty text shows a toast and sends nothing; this is checked before the view, and only
		// btnSMS is registered with this listener.
		if (editSMS.getText().toString().length() == 0){
			Toast.makeText(this, getString(R.string.sms_nodata), Toast.LENGTH_SHORT).show();
		}
		else{
			if (v == btnSMS){
				String mess = editSMS.getText().toString();
				sendSMS(number,mess);
				Toast.makeText(this, getString(R.string.sms_sent), Toast.LENGTH_SHORT).show();
				this.finish();
			}
		}
	
	}

	/**
	 * A text longer than one SMS goes in several parts. Null sent and delivery intents mean no
	 * result is reported back; the "sent" toast does not confirm delivery.
	 */
	private void sendSMS(String phoneNumber, String message)
	{
		SmsManager sms = SmsManager.getDefault();
		// Uses the default SmsManager and needs the SEND_SMS permission.
		sms.sendMultipartTextMessage(phoneNumber, null, sms.divideMessage(message), null, null);
	}
	
}
