package com.zalletia.belnenex;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.xming.xmfly.R;

public class UploadActivity  extends Activity{

	private TextView ipText;
	private Button backbutton; 
	/**
	 * The int holds the first octet in its lowest byte, so bytes are read from low to high:
	 * 0x0100A8C0 gives 192.168.0.1. Masking each shift with 0xFF keeps negative ints correct.
	 */
	private static String intToIp(int i) {
		   
		   return (i & 0xFF)+ "." +
		   		 ((i >> 8 ) & 0xFF) + "." +
		   		 ((i >> 16 ) & 0xFF) + "." +
		          ( i >> 24 & 0xFF) ;
		}
	
	@Override
	public void finish() {

		super.finish();
	}
	
	public String getLocalIpAddress()
    {
    	String ipv4 = "0.0.0.0";
    	WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
    	try{
    		ipv4=intToIp(wm.getConnectionInfo().getIpAddress());
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	return ipv4;
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload);
		ipText = (TextView) findViewById(R.id.textip);
		backbutton = (Button) findViewById(R.id.re_back);
		backbutton.setOnClickListener(new BackClickListener(this));
		String ip = getLocalIpAddress();
		String port = this.getIntent().getStringExtra("port");
		if (ip.equals("0.0.0.0") || port == null) {
			Toast.makeText(this, R.string.snapstop, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			String tip = getString(R.string.wifi_tip);
			ipText.setText(tip + "\n\n" + "http://" + ip + ":" + port);
		}
		super.onCreate(savedInstanceState);
	} 

	/**
	 * Keeps the activity it was built for so a tap on the back button finishes it.
	 */
	static class BackClickListener implements View.OnClickListener {
		final UploadActivity activity;
		
		BackClickListener(UploadActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}
}
