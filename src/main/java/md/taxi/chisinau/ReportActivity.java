/*
 * Shows the report form and looks up its name, phone and version fields; no code here reads their
 * text.
 */
package md.taxi.chisinau;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

public class ReportActivity extends Activity {
	
	EditText editNume;
	EditText editPhone;
	EditText editVersion;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		
		editNume = (EditText)findViewById(R.id.editNume);
		editPhone = (EditText)findViewById(R.id.editPhone);
		editVersion = (EditText)findViewById(R.id.editVersion);
		
	}
}
