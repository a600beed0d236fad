/*
 * A custom dialog with no window title, a scaled paper-roll background and the settings typeface
 * on all text. The title starts invisible and the message and both buttons start gone, and each
 * setter reveals its view, so only the parts a caller sets are shown. Button handlers dismiss the
 * dialog before running the caller's listener, and cancel empties the root layout before the
 * normal cancel.
 */
package ua.daltefen;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyDialog extends Dialog {

	private Context context;
	private ImageView customAlertBackground;
	private TextView alertTitle;
	private TextView alertMessage;
	private Button positiveButton;
	private Button negativeButton;
	private LinearLayout rootLayout;
	private Settings settings;

	public MyDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_alert_dialog);

		this.context = context;

		settings = new Settings(context);

		rootLayout = (LinearLayout) findViewById(R.id.custom_alert_root);

		customAlertBackground = (ImageView) findViewById(R.id.custom_alert_background);
		customAlertBackground.setImageBitmap(DalteFenApplication
				.getInstance().getScaledBitmap(R.drawable.paper_roll_small,
						BitmapScalingType.SCALE_AS_CARD));

		alertTitle = (TextView) findViewById(R.id.custom_alert_title);
		alertTitle.setTypeface(settings.getTypeface());
		// INVISIBLE keeps the title's space in the layout, unlike the message and buttons, which
		// are GONE and take no space until set.
		alertTitle.setVisibility(View.INVISIBLE);

		alertMessage = (TextView) findViewById(R.id.custom_alert_message);
		alertMessage.setVisibility(View.GONE);
		alertMessage.setTypeface(settings.getTypeface());

		positiveButton = (Button) findViewById(R.id.alert_positive_button);
		positiveButton.setTypeface(settings.getTypeface());
		positiveButton.setVisibility(View.GONE);

		negativeButton = (Button) findViewById(R.id.alert_negative_button);
		negativeButton.setTypeface(settings.getTypeface());
		negativeButton.setVisibility(View.GONE);
	}

	public void setTitle(String title) {
		alertTitle.setVisibility(View.VISIBLE);
		alertTitle.setText(title);
	}

	public void setMessage(String message) {
		alertMessage.setVisibility(View.VISIBLE);
		alertMessage.setText(message);
	}

	/**
	 * Overrides Dialog.setTitle(int) so resource titles go to the custom title view rather than
	 * the hidden window title.
	 */
	@Override
	public void setTitle(int id) {
		alertTitle.setVisibility(View.VISIBLE);
		alertTitle.setText(context.getResources().getString(id));
	}

	public void setMessage(int id) {
		alertMessage.setVisibility(View.VISIBLE);
		alertMessage.setText(context.getResources().getString(id));
	}

	/**
	 * The dialog is dismissed before the listener runs; listener must not be null, since it is
	 * called without a check.
	 */
	public void setPositiveButton(String text, final View.OnClickListener listener) {
		positiveButton.setVisibility(View.VISIBLE);
		positiveButton.setText(text);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyDialog.this.dismiss();
				listener.onClick(v);
			}
		});
	}

	public void setNegativeButton(String text, final View.OnClickListener listener) {
		negativeButton.setVisibility(View.VISIBLE);
		negativeButton.setText(text);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyDialog.this.dismiss();
				listener.onClick(v);
			}
		});
	}

	/**
	 * Builds and returns a separate dialog using the given context; this instance is not changed.
	 * Dialogs are cancelable by default, so only false needs setting.
	 */
	public MyDialog buildQuickDialog(final Context context, final String title,
			final String message, boolean cancelable) {
		MyDialog quickDialog = new MyDialog(context);

		quickDialog.setTitle(title);
		quickDialog.setMessage(message);

		if (!cancelable)
			quickDialog.setCancelable(false);

		return quickDialog;
	}

	/**
	 * Only cancel empties the root layout; dismissing through a button leaves the views in place.
	 */
	@Override
	public void cancel() {
		rootLayout.removeAllViews();

		super.cancel();
	}
}
