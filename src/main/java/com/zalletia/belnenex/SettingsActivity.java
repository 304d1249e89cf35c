/*
 * Shows the settings screen and routes taps on its entries: the about entry opens AboutActivity,
 * both back controls finish the activity, and the wifi entry starts AutoConnectWifiActivity for a
 * result. When that screen returns OK, the activity takes the application's ContextApp and hands
 * the result intent to ConnectTask. Helper methods write CRLF-framed text commands to the socket
 * held by ContextApp and read the current Wi-Fi SSID.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;

import java.net.Socket;

@SuppressLint("NewApi")
public class SettingsActivity extends Activity implements View.OnClickListener{
	
	private LinearLayout about_layout;
	private LinearLayout wifi_layout;
	private LinearLayout settingsback_layout;
	private ImageButton back_button;
	/**
	 * Assigned only in onActivityResult, so sendAuth and sendHello, which call app.getSocket()
	 * outside their try blocks, need that to have run first.
	 */
	ContextApp app;
	String deviceIp;
	
	/**
	 * Sends an "auth" message: a header line, then storage path, HTTP port and password separated
	 * by spaces, ending in a blank line. Nothing is sent if there is no socket, and write errors are
	 * only logged.
	 */
	final void sendAuth(int httpPort, String password) {
		Socket s = app.getSocket();
		if(s!=null){
			try {
				String sendmsg = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath();
				sendmsg += " " + httpPort + " " + password + "\r\n" + "\r\n";
				s.getOutputStream().write(sendmsg.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	final String getWifiSsid() {
		WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		// The SSID comes straight from WifiInfo and may be wrapped in double quotes, so compare it
		// with that in mind.
		return wifiInf.getSSID();
	}
	/**
	 * Sends a hello naming this device, framed like sendAuth: a command line, one payload line,
	 * then a blank line. Nothing is sent without a socket, and write errors are only printed.
	 */
	final void sendHello() {
		Socket s = app.getSocket();
		try {
			if(s!=null){
				String msg = "sayHello\r\n";
				// Falls back to "BelneNexClient" when the device model is null; the extra CRLF ends
				// the message.
				msg += ((Build.MODEL != null) ? (Build.MODEL) : "BelneNexClient") + "\r\n" + "\r\n";
				s.getOutputStream().write(msg.getBytes());
				app.getSocket().getOutputStream().flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 11 is the one onClick uses for AutoConnectWifiActivity, so only a
		// successful return from that screen starts a connection.
		if (resultCode == RESULT_OK && requestCode == 11) {
			app = (ContextApp)this.getApplication();
			new ConnectTask(this).execute(data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Opens FindDeviceActivity for a result with request code 10, marking the request with the
	 * isResancontrol flag and the IP_VIEW action.
	 */
	void openFindDevice(){
		Intent intent = new Intent(this, FindDeviceActivity.class);
		intent.putExtra("isResancontrol", true);
		intent.setAction("com.zalletia.IP_VIEW");
		startActivityForResult(intent, 10);
		// Must follow the start call so the zoom animation applies to that transition.
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	@Override
	public void onClick(View v) {
		// settings_back and ll_settingsback both just finish, so the image button and the
		// surrounding row act the same; unknown ids are ignored.
		switch(v.getId()){
		case R.id.settings_about :
			Intent i = new Intent(this, AboutActivity.class);
			startActivity(i);
			break;
		case R.id.settings_back :
			finish();
			break;
		case R.id.settings_wifi :
			Intent intent = new Intent(this, AutoConnectWifiActivity.class);
			startActivityForResult(intent, 11);
			break;
		case R.id.ll_settingsback :
			finish();
			break;
	}
}
@Override
protected void onDestroy() {
	super.onDestroy();
}

@Override
protected void onResume() {

	super.onResume();
}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// All four views share this activity as click listener, and onClick tells them apart by
		// id.
		wifi_layout = (LinearLayout) this.findViewById(R.id.settings_wifi);
		wifi_layout.setOnClickListener(this);
		about_layout = (LinearLayout) this.findViewById(R.id.settings_about);
		about_layout.setOnClickListener(this);
		settingsback_layout = (LinearLayout) this.findViewById(R.id.ll_settingsback);
		settingsback_layout.setOnClickListener(this);
		back_button = (ImageButton) this.findViewById(R.id.settings_back);
		back_button.setOnClickListener(this);
	}
}
