/*
 * Screen with a touch pad plus a bottom strip and a right strip that drive a remote pointer
 * through RemoteMouseClient. onCreateView must run before any touch arrives: it creates the
 * client, wires the pad through TouchHandler, which calls back filterEvent, and attaches the two
 * strip listeners. Every touch adds short-lived ImageViews, a ball at the finger or a row of
 * border tiles along a strip, that fade with the alpha animation and remove themselves when it
 * ends. lastX and lastY carry the previous strip position between events so one trail can cover
 * the whole move.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.zalletia.belnenex.SVProgress;
import com.zalletia.belnenex.TouchHandler;
import com.belnenex.ContextApp;
import com.xming.xmfly.R;

@SuppressLint("NewApi")
public class MouseFragment extends Fragment implements TouchHandler.TransferPosionFilter {

	RemoteMouseClient remoteClient;
	private ContextApp app;
	private View rootView;
	private ViewGroup rightLayout;
	private ViewGroup bottomLayout;
	private ImageView touchPad;
	/**
	 * Time of the back press that last showed the exit hint; 0 means none yet.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Previous bottom-strip x and right-strip y, reset on each ACTION_DOWN.
	 */
	private float lastX = 0;
	private float lastY = 0;
	ImageView bottomPanel;
	ImageView rightPanel;

	/**
	 * Touch pad callback: scales with base 1.5 from pad size to the remote resolution, e.g. a 640
	 * px wide pad and a 1280 px remote give 3, then marks the touch point.
	 */
	@Override
	public void filterEvent(MotionEvent motionEvent) {
		int w = touchPad.getWidth();
		int h = touchPad.getHeight();
		remoteClient.setScaleForResolution(1.5f, 1.5f, w, h);
		Log.e("jdoe", "mouse width is " +
				w + " height " + h + " Positon " + motionEvent.getX() + " " + motionEvent.getY());
		remoteClient.setScaleForResolution(1.5f, 1.5f, w, h);
		this.showTouchBall(motionEvent, rightLayout);
	}

	@SuppressLint("NewApi")
	void showTouchBall(MotionEvent motionEvent, ViewGroup panelLayout) {
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int) motionEvent.getX() - 15;
		layoutParams.topMargin = (int) motionEvent.getY() - 15;
		final ImageView touchBall = new ImageView(getActivity());
		touchBall.setImageResource(R.drawable.touch_ball);
		touchBall.setLayoutParams(layoutParams);
		panelLayout.addView(touchBall);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha);
		animation.setAnimationListener(new BallAnimationListener(this, touchBall));
		touchBall.startAnimation(animation);
	}

	public boolean handleBackKey(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Two presses within 2000 ms exit: the first shows a hint and records the time, the
			// second finishes the activity and ends the process.
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {
				SVProgress.showMessage(getActivity(), getString(R.string.outapp));
				lastBackPressTime = System.currentTimeMillis();
			} else {
				getActivity().finish();
				System.exit(0);
			}
			return true;
		}
		// Other keys are not consumed, so the caller can still handle them.
		return false;
	}

	void showBottomBorders(MotionEvent motionEvent) {
		int direction = -1;
		int adjust = 5;
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = motionEvent.getX();
		}
		if (motionEvent.getX() >= lastX) {
			direction = 1;
		}
		// Steps 10 px at a time from the previous x toward the current x, both ends included; e.g.
		// lastX 40 moving to 75 places tiles at 40, 50, 60 and 70.
		for (float x = lastX;; x += direction * 10) {
			if ((direction > 0) && (x > motionEvent.getX())) {
				break;
			}
			if ((direction < 0) && (x < motionEvent.getX())) {
				break;
			}
			int w = bottomPanel.getWidth();
			int h = bottomPanel.getHeight();
			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, h);
			// Adding 5 before the integer division rounds to the nearest multiple of 10, e.g. x 47
			// gives (52 / 10) * 10 = 50.
			lp.leftMargin = (int) (x + adjust) / 10 * 10;
			// Tiles at or past the strip width are skipped, but the loop keeps stepping until it
			// passes the target.
			if (lp.leftMargin >= w) {
				continue;
			}
			final ImageView landscapeBorderView = new ImageView(getActivity());
			landscapeBorderView.setImageResource(R.drawable.image_border_landscape_pressed);
			landscapeBorderView.setLayoutParams(lp);
			bottomLayout.addView(landscapeBorderView);

			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha);
			animation.setAnimationListener(new LandscapeBorderAnimationListener(this, landscapeBorderView));
			landscapeBorderView.startAnimation(animation);
		}
		// Saved so the next MOVE starts its trail where this one ended.
		lastX = motionEvent.getX();
	}

	void showRightBorders(MotionEvent motionEvent) {
		int adjust = 5;
		int direction = -1;
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			lastY = motionEvent.getY();
		}
		if (motionEvent.getY() >= lastY) {
			direction = 1;
		}
		int w = rightPanel.getWidth();
		int h = rightPanel.getHeight();
		int[] location = new int[2];
		// The strip's screen x becomes each tile's left margin inside rightLayout.
		rightPanel.getLocationOnScreen(location);
		for (float y = lastY;; y += direction * 10) {
			if ((direction > 0) && (y > motionEvent.getY())) {
				break;
			}
			if ((direction < 0) && (y < motionEvent.getY())) {
				break;
			}

			LayoutParams lp = new RelativeLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
			lp.topMargin = (int) (y + adjust) / 10 * 10;
			lp.leftMargin = location[0];
			// Positions in the last 10 px of the strip height get no tile.
			if (lp.topMargin >= h - 10) {
				continue;
			}
			final ImageView portraitBorderView = new ImageView(getActivity());
			portraitBorderView.setImageResource(R.drawable.image_border_portrait_pressed);
			portraitBorderView.setLayoutParams(lp);
			rightLayout.addView(portraitBorderView);

			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha);
			portraitBorderView.startAnimation(animation);
			animation.setAnimationListener(new PortraitBorderAnimationListener(this, portraitBorderView));
		}
		lastY = motionEvent.getY();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, because the returned view is added to the container by the
		// fragment framework.
		rootView = inflater.inflate(R.layout.mouse_fragment, container, false);
		app = (ContextApp) getActivity().getApplication();
		remoteClient = new RemoteMouseClient(app);
		rightLayout = (ViewGroup) rootView.findViewById(R.id.right_layout);
		bottomLayout = (ViewGroup) rootView.findViewById(R.id.bottom_layout);
		touchPad = (ImageView) rootView.findViewById(R.id.touch_pad);
		// Registering this fragment as the filter makes TouchHandler pass pad events to
		// filterEvent.
		TouchHandler touchHandler = new TouchHandler(touchPad, remoteClient);
		touchHandler.setTransferPosionFilter(this);
		rightPanel = (ImageView) rootView.findViewById(R.id.right_panel);
		bottomPanel = (ImageView) rootView.findViewById(R.id.bottom_panel);
		bottomPanel.setOnTouchListener(new BottomPanelTouchListener(this));
		rightPanel.setOnTouchListener(new RightPanelTouchListener(this));
		return rootView;
	}
}
