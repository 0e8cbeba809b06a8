package com.pellavel.smartdots.libraries;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pellavel.smartdots.R;

/**
 *  Progress dialog with a rotating loader image and a message
 */
public class MyProgressDialog extends Dialog {
	
	private MyProgressDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.custom_progress_dialog);
	}
	
	// The loader always spins (indeterminate) and the dialog shows no title.
	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.show();
		dialog.findViewById(R.id.loader_img).startAnimation(AnimationUtils.loadAnimation(context, R.anim.loader_anim));
		return dialog;
	}
	
	public void setMessage(CharSequence message) {
		((TextView) findViewById(R.id.message)).setText(message);
	}
}
