package com.galnotec.lenovolbg.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.galnotec.lenovolbg.ManagerActivity;

/**
 * The progress target handed to AQuery for the zip download. It shows nothing itself: each change
 * of the percentage done goes to ManagerActivity.updateDownloadProgress, which shows it in the
 * earth dialog.
 */
public class ProxyDialog extends ProgressDialog {

	private final Context context;
	private int max = 100;
	private int progress;
	private int lastPercent = -1;

	public ProxyDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void show() {
	}

	@Override
	public void setMax(int max) {
		this.max = max;
		report();
	}

	@Override
	public void setProgress(int value) {
		progress = value;
		report();
	}

	@Override
	public void incrementProgressBy(int diff) {
		progress += diff;
		report();
	}

	private void report() {
		if (max <= 0) {
			return;
		}
		int percent = (int) Math.min(100L, progress * 100L / max);
		if (percent != lastPercent && context instanceof ManagerActivity) {
			lastPercent = percent;
			((ManagerActivity) context).updateDownloadProgress(percent + "%");
		}
	}
}
