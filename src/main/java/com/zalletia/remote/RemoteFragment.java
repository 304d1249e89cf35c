/*
 * Shows a remote control with volume, direction and OK buttons and sends Android key codes through
 * a RemoteMouseClient. Each touch listener swaps in a pressed background and vibrates for 100 ms
 * on ACTION_DOWN, then on ACTION_UP sends the key and restores the background: volume at once,
 * direction and OK after a 100 ms delay posted on a Handler. onBackKey asks for a second back
 * press within two seconds before finishing the activity and ending the process.
 */
package com.zalletia.remote;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalletia.belnenex.SVProgress;
import com.belnenex.ContextApp;
import com.xming.xmfly.R;

import unnamed.RemoteMouseClient;

@SuppressLint("NewApi")
public class RemoteFragment extends Fragment{
	Button okButton;
	private Button upButton,leftButton,rightButton,downButton;
	private Button volumeLeftButton,volumeRightButton;
	View  volumeView,directionView;
	private ContextApp app;
	RemoteMouseClient sender;
	Vibrator vibrator;
	private Handler handler;
	/**
	 * One reset task is shared by all four direction buttons, since they draw on the same
	 * directionView.
	 */
	private Runnable directionResetTask = new Runnable() {

		@Override
		public void run() {
			directionView.setBackgroundResource(R.drawable.direction);
		}
	};
	private Runnable okResetTask = new Runnable() {

		@Override
		public void run() {
			okButton.setBackgroundResource(R.drawable.ok);
		}
	};
	/**
	 * Removing the pending task first keeps one reset queued: releases at 0 and 50 ms restore the
	 * background once, at 150 ms.
	 */
	final void resetDirection(){
		handler.removeCallbacks(directionResetTask);
		handler.postDelayed(directionResetTask, 100);
	}
	final void resetOk(){
		handler.removeCallbacks(okResetTask);
		handler.postDelayed(okResetTask, 100);
	}
	
	/**
	 * Starting at 0 makes the first back press always show the message.
	 */
	private long lastBackTime = 0;
	 public boolean onBackKey(int key, KeyEvent event) {
	        if (key == KeyEvent.KEYCODE_BACK) {
	            // Example: presses at t and t+1500 ms exit; a second press at t+2500 ms only shows
	            // the message again and restarts the two-second window.
	            if (System.currentTimeMillis() - lastBackTime > 2000) {
	                SVProgress.showMessage(getActivity(), getString(R.string.outapp));
	                lastBackTime = System.currentTimeMillis();
	            } else {
	                getActivity().finish();
	                System.exit(0);
	            }
	            // Only KEYCODE_BACK is consumed; any other key returns false.
	            return true;
	        }
	        return false;
	    }
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.remote_fragment, container, false);
		volumeLeftButton = (Button) view.findViewById(R.id.yinliangzuo);
		volumeRightButton = (Button) view.findViewById(R.id.yinliangyou);
		okButton = (Button) view.findViewById(R.id.imageok);
		upButton = (Button) view.findViewById(R.id.keybutton_up);
		leftButton = (Button) view.findViewById(R.id.keybutton_left);
		downButton = (Button) view.findViewById(R.id.keybutton_down);
		rightButton = (Button) view.findViewById(R.id.keybutton_right);
		volumeView = view.findViewById(R.id.yinliang);
		directionView = view.findViewById(R.id.color_change);
		// The application object must be a ContextApp, or this cast throws ClassCastException.
		app =(ContextApp) getActivity().getApplication();
		sender = new RemoteMouseClient(app);
		vibrator=(Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE);
		// The Handler binds to the looper of the thread running onCreateView, so the reset tasks
		// run there.
		handler=new Handler();
		volumeLeftButton.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The key goes out on release, not on press, and only if sender exists; returning
				// false lets the button still handle the touch itself.
				if (event.getAction()==MotionEvent.ACTION_UP) {
					volumeView.setBackgroundResource(R.drawable.volume);
					if (sender!=null) {
						sender.sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
					}
				}
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					volumeView.setBackgroundResource(R.drawable.left_volume_pressed);
					vibrator.vibrate(100);
				}
				return false;
			}
		});
		
		volumeRightButton.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Volume up mirrors volume down, with a right-hand pressed background.
				if (event.getAction()==MotionEvent.ACTION_UP) {
					volumeView.setBackgroundResource(R.drawable.volume);
					if (sender!=null) {
						sender.sendKey(KeyEvent.KEYCODE_VOLUME_UP);
					}
				}
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					volumeView.setBackgroundResource(R.drawable.right_volume_pressed);
					vibrator.vibrate(100);
				}
				return false;
			}
		});
		
		upButton.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each direction release restores directionView through the shared delayed task
				// rather than at once.
				if (event.getAction()==MotionEvent.ACTION_UP) {
					resetDirection();
					if (sender!=null) {
						sender.sendKey(KeyEvent.KEYCODE_DPAD_UP);
					}
				}
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					directionView.setBackgroundResource(R.drawable.direction_up);
					vibrator.vibrate(100);
				}
				return false;
			}
		});
		
		leftButton.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP) {
					resetDirection();
					if (sender!=null) {
						sender.sendKey(KeyEvent.KEYCODE_DPAD_LEFT);
					}
				}
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					vibrator.vibrate(100);
					directionView.setBackgroundResource(R.drawable.direction_left);
				}
				return false;
			}
		});
		
		downButton.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP) {
					resetDirection();
					Log.e("RemoteKeys", "up key is "+KeyEvent.KEYCODE_DPAD_DOWN);
					if (sender!=null) {
						sender.sendKey(KeyEvent.KEYCODE_DPAD_DOWN);
					}
				}
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					directionView.setBackgroundResource(R.drawable.direction_down);
					vibrator.vibrate(100);
				}
				return false;
			}
		});

		rightButton.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP) {
					resetDirection();
					if (sender!=null) {
						sender.sendKey(KeyEvent.KEYCODE_DPAD_RIGHT);
					}
				}
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					directionView.setBackgroundResource(R.drawable.direction_right);
					vibrator.vibrate(100);
				}
				return false;
			}
		});
		
      // OK uses its own reset task, so its background and the direction pad's are reset
      // separately.
      okButton.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP) {
					resetOk();
					if (sender!=null) {
						sender.sendKey(KeyEvent.KEYCODE_ENTER);
					}
				}
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					okButton.setBackgroundResource(R.drawable.ok_pressed);
					vibrator.vibrate(100);
				}
				return false;
			}
		});
		return view;
	 }
}
