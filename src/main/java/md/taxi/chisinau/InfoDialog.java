/*
 * Builds custom-layout dialogs for an activity in three forms. The first is a non-cancelable
 * waiting dialog with a progress bar. The second is the same layout switched to a timeout state,
 * whose refresh and exit buttons call back into a caller-supplied listener. The third is a
 * cancelable add-number form whose fields are read back through getters. Every show method creates
 * a new Dialog into the single dialog field, so close and the getters always act on the most
 * recently built one.
 */
package md.taxi.chisinau;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

public class InfoDialog {

	public Button btnRefresh, btnExit, btnConfirm, btnCancel;
	public FrameLayout buttons;
	public CheckBox checkNotify;
	private Dialog dialog;
	private Activity activity;
	private RatingBar ratingBar1;
	public ProgressBar progressWating;
	public TextView tvComments;
	public ImageView imgTimeout;
	public String content;

	public InfoDialog(Activity activity) {
		this.activity = activity;

	}

	public InfoDialog(Activity activity, String content) {
		this.activity = activity;
		this.content = content;

	}

	/**
	 * Builds a new non-cancelable dialog each time and hides the buttons and timeout image. On its
	 * own, the dialog shows only the progress bar and comment text.
	 */
	public void init() {

		this.dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.comments_dialog);
		dialog.setCancelable(false);

		progressWating = (ProgressBar) dialog.findViewById(R.id.progressWating);
		tvComments = (TextView) dialog.findViewById(R.id.tvComments);
		imgTimeout = (ImageView) dialog.findViewById(R.id.imgTimeout);
		buttons = (FrameLayout) dialog.findViewById(R.id.buttons);
		btnRefresh = (Button) dialog.findViewById(R.id.btnRefresh);
		btnExit = (Button) dialog.findViewById(R.id.btnExit);

		buttons.setVisibility(View.GONE);
		imgTimeout.setVisibility(View.GONE);

	}

	public void showBefore() {
		init();
		dialog.show();
	}

	public void close() {
		dialog.dismiss();
	}

	/**
	 * Creates a new dialog rather than reusing the one from showBefore. Because the field then
	 * points to the new dialog, close the waiting dialog first, or it can no longer be dismissed
	 * through this object.
	 */
	public void showAfter(OnClickListener click) {
		init();
		progressWating.setVisibility(View.GONE);
		imgTimeout.setVisibility(View.VISIBLE);
		buttons.setVisibility(View.VISIBLE);
		tvComments.setVisibility(View.VISIBLE);

		tvComments.setText(activity.getString(R.string.timeout));

		// One listener serves both buttons, so it must tell them apart by the clicked view.
		btnRefresh.setOnClickListener(click);
		btnExit.setOnClickListener(click);

		dialog.show();

	}

	public void showAddNumberDialog(OnClickListener click) {
		// Unlike init, this dialog can be cancelled with Back.
		this.dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.add_number_layout);
		dialog.setCancelable(true);

		btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
		btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

		checkNotify = (CheckBox) dialog.findViewById(R.id.checkNotify);

		btnConfirm.setOnClickListener(click);
		btnCancel.setOnClickListener(click);

		dialog.show();

	}

	public String getNumber() {
		// Looks the field up in whichever dialog was built last, so this needs showAddNumberDialog
		// to have run first.
		EditText editNumber = (EditText) dialog.findViewById(R.id.editNumber);
		return editNumber.getText().toString();

	}

	public String getComment() {
		EditText editComment = (EditText) dialog.findViewById(R.id.editComment);
		return editComment.getText().toString();

	}

	/**
	 * checkNotify is assigned only in showAddNumberDialog. Before that call it is null and this
	 * throws.
	 */
	public boolean getShare() {
		return checkNotify.isChecked();

	}
}
