/*
 * Builds a themed wait dialog whose text comes from a string resource; the caller decides whether
 * it can be cancelled, and any cancel calls the optional listener.
 */
package com.galnotec.lenovolbg.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.galnotec.lenovolbg.R;

/**
 * A wait dialog showing one message; cancelling it tells the listener.
 */
public class MPSWaitDialog extends Dialog {

	public interface OnDialogCancelListener {
		void onCancel();
	}

	public MPSWaitDialog(Context context, int messageId, boolean cancelable,
			final OnDialogCancelListener listener) {
		super(context, R.style.MPS_WaitDialogTheme);
		setContentView(R.layout.mps_wait_dialog);
		((TextView) findViewById(R.id.wait_dialog_text)).setText(messageId);
		setCancelable(cancelable);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A null listener is allowed, in which case cancelling just closes the dialog.
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
	}
}
