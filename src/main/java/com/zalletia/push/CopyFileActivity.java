package com.zalletia.push;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.xming.xmfly.R;

import java.io.File;

/**
 * Shown after the browser sent Savefile: names the file (the "saveFile" extra) that the box is
 * saving, then closes by itself after two seconds.
 */
public class CopyFileActivity extends Activity {

	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copy);
		TextView text = (TextView) findViewById(R.id.text1);
		String path = getIntent().getStringExtra("saveFile");
		text.setText(getString(R.string.save_file) + " " + new File(path).getName());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
