/*
 * Builds a centered, non-cancelable loading dialog with a frame animation and an optional message.
 * Only createDialog wires up the views; a dialog made with the constructors alone keeps them null,
 * so setMessage and the animation do nothing. The animation starts on a window focus change and
 * stops on dismiss.
 */
package com.galnotec.lenovolbg.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.lenovolbg.R;

public class CustomEarthDialog extends Dialog {

	private ImageView earthImage = null;
	private TextView earthMsg = null;
	private AnimationDrawable animationDrawable = null;
	
	public CustomEarthDialog(Context context) {
		super(context);
	}

	public CustomEarthDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomEarthDialog createDialog(Context context) {
		CustomEarthDialog customEarthDialog = new CustomEarthDialog(context,
				R.style.CustomProgressDialog);
		customEarthDialog.setContentView(R.layout.custom_earth_dialog);
		customEarthDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		customEarthDialog.setCancelable(false);

		customEarthDialog.earthImage = (ImageView) customEarthDialog.findViewById(R.id.earth_loading_image);
		customEarthDialog.earthMsg = (TextView) customEarthDialog.findViewById(R.id.earth_loading_msg);
		// The image's background in the layout must be an AnimationDrawable, or this cast throws.
		customEarthDialog.animationDrawable = (AnimationDrawable) customEarthDialog.earthImage.getBackground();
		
		return customEarthDialog;
	}

	public void setMessage(String message) {
		// A null or empty message is ignored, and the previous text stays.
		if (TextUtils.isEmpty(message)){
			return;
		}
		if(earthMsg != null){
			earthMsg.setText(message);
		}
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(animationDrawable != null){
			Log.v("tbp", "anim start");
			animationDrawable.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		dismiss();
		return true;
	}
	
	@Override
	public void dismiss() {
		if(animationDrawable != null){
			animationDrawable.stop();
		}
		super.dismiss();
	}

}
