package com.zalletia.belnenex;

import android.view.View;

/**
 * Back button handler that closes the UploadActivity it was given.
 */
class UploadActivity$1 implements View.OnClickListener {
	final UploadActivity activity;
	
	 UploadActivity$1(UploadActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
