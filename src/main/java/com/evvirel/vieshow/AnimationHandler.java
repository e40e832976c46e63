/*
 * Drives a falling-particle effect through messages handled on this Handler's thread. START
 * creates the particle system, or resumes it if one exists, then schedules UPDATE every 100 ms;
 * each UPDATE moves the emit point to a random spot across the screen width. PAUSE stops the
 * updates and remembers that a later RESUME should restart them; CANCEL throws the system away.
 * START does nothing until config() has switched the type away from None. The activity is held
 * weakly, and messages are ignored once it is gone.
 */
package com.evvirel.vieshow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.ViewGroup;

import com.plattysoft.leonids.ParticleSystem;

import java.lang.ref.WeakReference;
import java.util.Random;

@SuppressLint("HandlerLeak")
public class AnimationHandler extends Handler {
	
	public static final int MSG_START_ANIMATION = 0;
	public static final int MSG_UPDATE_ANIMATION = 1;
	public static final int MSG_PAUSE_ANIMATION = 2;
	public static final int MSG_RESUME_ANIMATION = 3;
	public static final int MSG_CANCEL_ANIMATION = 4;
	
	private ParticleSystem ps;
	private WeakReference<Activity> actRef;
	private int viewId;
	/**
	 * shouldResumeAnimation is set only by PAUSE, so a RESUME that comes without an earlier PAUSE
	 * does nothing.
	 */
	private boolean animating, shouldResumeAnimation, configed;
	private int width;
	private Random rand = new Random();
	private AnimationType animationType = AnimationType.None;
	
	public static enum AnimationType {
		None,
		Normal,
	}
	
	public AnimationHandler( Activity act, int viewId ) {
		actRef = new WeakReference<Activity>( act );
		this.viewId = viewId;
	}
	
	public void updateAnimationSetting( Activity act, int viewId ) {
		actRef = new WeakReference<Activity>( act );
		this.viewId = viewId;
		// Moves an existing particle system onto the new activity's content view so it keeps
		// drawing after the screen changes.
		if( ps != null )
			ps.setParentViewGroup( (ViewGroup) act.getWindow().getDecorView().findViewById(android.R.id.content) );
	}
	
	public void config() {
		configed = true;
		animationType = AnimationType.Normal;
	}
	
	public boolean isAnimating() {
		return animating;
	}
	
	public boolean isConfiged() {
		return configed;
	}

	@Override
	public void handleMessage(Message msg) {
		Activity act = actRef.get();
		if( act == null )
			return;
		switch( msg.what ) {
		case MSG_CANCEL_ANIMATION:
			shouldResumeAnimation = false;
			if( ps != null ) {
				ps.cancel();
				ps = null;
			}
			animating = false;
			break;
		case MSG_PAUSE_ANIMATION:
			shouldResumeAnimation = true;
			// Dropping the pending updates stops the emit point from moving while the system is
			// paused.
			removeMessages( MSG_UPDATE_ANIMATION );
			if( ps != null ) {
				ps.pause();
			}
			break;
		case MSG_RESUME_ANIMATION:
			if( shouldResumeAnimation ) {
				shouldResumeAnimation = false;
				if( ps != null ) {
					ps.resume();
				}
				removeMessages( MSG_UPDATE_ANIMATION );
				// Before rescheduling, any queued update is removed so that only one 100 ms update
				// chain runs at a time.
				sendEmptyMessageDelayed( MSG_UPDATE_ANIMATION, 100 );
			}
			break;
		case MSG_START_ANIMATION:
			if( animationType != AnimationType.None ) {
				Display display = act.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// The width is saved here because UPDATE uses it to place the emitter.
				width = size.x;
				if( ps == null ) {
					// Up to 120 particles, each living 30000 ms, drift with small random speeds at
					// angles 180..360, spin, and accelerate toward 90 degrees. They are emitted
					// from the view with id viewId at rate 4.
					ps = new ParticleSystem(act, 120, R.drawable.close, 30000)
						.setSpeedModuleAndAngleRange(0f, 0.002f, 180, 360)
						.setRotationSpeed(144)
						.setAcceleration(0.00002f, 90);
				    ps.emit(act.findViewById( viewId ), 4 );
				} else {
					ps.resume();
				}
				removeMessages( MSG_UPDATE_ANIMATION );
				sendEmptyMessageDelayed( MSG_UPDATE_ANIMATION, 100 );
				animating = true;
			}
			break;
		case MSG_UPDATE_ANIMATION:
			if( ps != null ) {
				// With a width of 1080, x = 54 + nextInt(972), which falls in 54..1025, keeping
				// the emitter off the outer 5% at each side. A y of -48 places it above the top
				// edge.
				ps.updateEmitPoint( (int)(0.05f*width) + rand.nextInt( (int)(0.9f*width) ), -48 );
				sendEmptyMessageDelayed( MSG_UPDATE_ANIMATION, 100 );
			}
			break;
		}
	}

}
