/*
 * Base activity whose final onCreate runs subclass hooks in a fixed order. onInit reads
 * capabilities, onActivityCreate decides whether to continue or finish, and then come preferences,
 * optional first-time setup, onStartProcess with queued worklets, one-time application init and UI
 * hooks. A fresh launch runs the whole chain, while recreation skips onActivityCreate, first-time
 * work and worklets. Overrides of onStartProcess and onInitUI must call super, because onCreate
 * checks the flags those set.
 */
package com.evvirel.foundation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.worklet.Worklet;
import com.evvirel.worklet.WorkletExecutor;
import com.evvirel.worklet.WorkletManager;
import com.evvirel.worklet.miscs.FirstTimeSetupWorklet;

@SuppressWarnings("serial")
public abstract class BaseActivity extends FragmentActivity {
	public static final String GLOBAL_PREF = "com.innostream.GLOBAL_PREF";
	public static final int CAP_DEBUG = 1; // Boolean
	public static final int CAP_ANALYTICS = 2; // Boolean
	public static final int CAP_BUGSENSE = 4; // Boolean
	public static final int CAP_ANIME = 8;  // int[]
	public static final int CAP_HANDLE_FIRST_TIME_SETUP = 64; // Boolean
	public static final int CAP_UPDATED = 128;
	public static final int CAP_STRICT = 0x200; // Boolean
	public static final int WORKLET_BUGSENSE = 0xd25b11;

	protected boolean debug, paused, anime;
	protected SharedPreferences pref;
	protected int orientation = Configuration.ORIENTATION_UNDEFINED;
	protected boolean showFirstTimeSetup;
	protected BaseApplication app;

	private WorkletManager wm;
	private int startEnterAnim, startExitAnim, exitEnterAnim, exitExitAnim;
	private boolean onInitUICalled;
	private boolean onStartProcessCalled;

	protected void assignApplication() {
		app = (BaseApplication)getApplication();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// On recreation the application is assigned and onActivityRecreate runs before
		// super.onCreate, so that hook cannot rely on anything set up below.
		if(savedInstanceState != null) {
			assignApplication();
			this.onActivityRecreate();
		}

		// app is taken from ApplicationSettings.getInstance() here, but onInit calls
		// assignApplication again, so from then on it holds getApplication() cast to
		// BaseApplication.
		app = ApplicationSettings.getInstance();

		super.onCreate(savedInstanceState);

		orientation = getResources().getConfiguration().orientation;
		onInit(getCapabilities());
		// Because of short-circuiting, onActivityCreate is never called when restoring; on a fresh
		// launch a false result skips everything and finishes the activity.
		if(savedInstanceState != null || onActivityCreate(savedInstanceState)) {
			onRestorePref();
			if(savedInstanceState == null) {
				// Call onFirstTime
				if(showFirstTimeSetup) {
					// The setup stays enabled only if the capability asked for it and
					// FirstTimeSetupWorklet.executeWorklet(pref) returns true; onRestorePref
					// loaded pref just above.
					showFirstTimeSetup = (showFirstTimeSetup && FirstTimeSetupWorklet.executeWorklet(pref));
					if(showFirstTimeSetup) {
						onFirstTime();
					}
				}

				// Call onStartProcess
				onStartProcess();
				// Only the base onStartProcess sets this flag, so an override that skips super is
				// caught here.
				if(!onStartProcessCalled) {
					throw new IllegalStateException("super.onStartProcess() is not called");
				}

				// wm exists only if something called getWorkletManager, for instance
				// onStartProcess queuing the first-time worklet.
				if(wm != null) {
					final WorkletExecutor we = wm.getWorkletExecutor(Worklet.CATEGORY_LOAD_DATA);
					if(we != null) {
						// The re-run listener is attached only when the load-data executor already
						// holds worklets at this point.
						if(we.size() > 0) {
							// After each category-1 completion, runs executor 1 again while it still
							// holds worklets, and removes this listener once it is empty.
							we.addOnCompleteListener(new WorkletExecutor.OnCompleteListener() {
								@Override
								public void onCompleted(int category, int[] ids) {
									if(category == Worklet.CATEGORY_LOAD_DATA) {
										WorkletExecutor executor = wm.getWorkletExecutor(Worklet.CATEGORY_LOAD_DATA);
										if(executor.size() == 0) {
											executor.removeOnCompleteListener(this);
										} else {
											executor.execute();
										}
									}
								}
							});
						}
					}
					wm.execute();
				}
			} else {
				app = ApplicationSettings.getInstance();
				assignApplication();
			}

			// Finish up initializing application level stuffs
			if(!app.isInited()) {
				app.init();
			}

			// Receives true on a fresh launch and false on recreation.
			onInitUI(savedInstanceState == null);

			if(savedInstanceState == null) {
				if(showFirstTimeSetup) {
					onFirstTimeInitUI();
				}

				onInitOrientationUI(getResources().getConfiguration(), false);

				// Checked only on fresh launches, so an override that skips super goes unnoticed
				// on recreation.
				if(!onInitUICalled) {
					throw new IllegalStateException("super.onInitUI(); isn't called!");
				}
			}
		} else {
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	public final void onInit(SparseArray<Object> capabilities) {
		assignApplication();
		SparseArray<Object> appCap = new SparseArray<Object>();
		if(capabilities == null) {
			app.capInit(appCap);
		} else {
			Object value = capabilities.get(CAP_DEBUG);
			if(value != null) {
				debug = (Boolean)value;
			}
			value = capabilities.get(CAP_ANALYTICS);
			if(value != null) {
				appCap.put(BaseApplication.CAP_ANALYTICS, value);
			}
			value = capabilities.get(CAP_BUGSENSE);
			if(value != null) {
			}
			value = capabilities.get(CAP_ANIME);
			if(value != null) {
				// CAP_ANIME must hold at least four ids, in the order start enter, start exit,
				// exit enter, exit exit; a shorter array throws ArrayIndexOutOfBoundsException.
				int[] ani = (int[])value;
				anime = true;
				startEnterAnim = ani[0];
				startExitAnim = ani[1];
				exitEnterAnim = ani[2];
				exitExitAnim = ani[3];
			}
			value = capabilities.get(CAP_HANDLE_FIRST_TIME_SETUP);
			if(value != null) {
				showFirstTimeSetup = (Boolean)value;
			}
			value = capabilities.get(CAP_STRICT);
			if(value != null) {
				appCap.put(BaseApplication.CAP_STRICT, value);
			}
			// Now everything's prepared, call the BaseApplication's init for Android specific init
			app.capInit(appCap);
		}
	}

	public abstract SparseArray<Object> getCapabilities();

	public abstract boolean onActivityCreate(Bundle savedInstanceState);

	public abstract void onActivityRecreate();

	public void onFirstTime() {};

	public void onFirstTimeInitUI() {};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only orientation changes reach the subclass; other changes go straight to super. If the
		// subclass declines, super gets the current configuration.
		if(newConfig.orientation != getResources().getConfiguration().orientation) {
			boolean handled = onInitOrientationUI(newConfig, true);
			if(handled) {
				super.onConfigurationChanged(newConfig);
			} else {
				super.onConfigurationChanged(getResources().getConfiguration());
			}
		} else {
			super.onConfigurationChanged(newConfig);
		}
	}

	public abstract boolean onInitOrientationUI(Configuration newCfg, boolean changed);

	/**
	 * Sets the pref field that onSavePref, onPause and the first-time worklet rely on.
	 */
	public SharedPreferences onRestorePref() {
		pref = getSharedPreferences(GLOBAL_PREF, Context.MODE_PRIVATE);
		return pref;
	}

	public SharedPreferences.Editor onSavePref() {
		return pref.edit();
	}

	public void onFristTimeSetup() {};

	/**
	 * Overrides must call super, which sets the flag onCreate checks and queues the first-time
	 * worklet; that worklet runs onFristTimeSetup and then marks completion in pref.
	 */
	public void onStartProcess() {
		onStartProcessCalled = true;

		if(showFirstTimeSetup) {
			getWorkletManager().addWorklet(new FirstTimeSetupWorklet() {
				@Override
				public boolean work() {
					onFristTimeSetup();
					setCompleted(pref);
					return true;
				}
			});
		}
	}

	public void onInitUI(boolean firstTime) {
		onInitUICalled = true;
	}

	public synchronized WorkletManager getWorkletManager() {
		if(wm == null) {
			wm = new WorkletManager();
		}
		return wm;
	}

	/**
	 * onBack is called first when user click on back key, default will do nothing
	 */
	public boolean onBack() { return false; };

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A true result from onBack consumes the key; otherwise the exit animation is set up and
		// super handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(onBack()) {
				return true;
			} else if(anime) {
				doExitActAnim();
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void finish() {
		super.finish();
		if(this.anime) {
			doExitActAnim();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		if(this.anime) {
			doStartActAnim();
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		if(this.anime) {
			doStartActAnim();
		}
	}

	protected void doStartActAnim() {
		overridePendingTransition(startEnterAnim, startExitAnim);
	}

	protected void doExitActAnim() {
		overridePendingTransition(exitEnterAnim, exitExitAnim);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(app.isAnalytics()) {
		}
		paused = false;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The editor that onSavePref returns is committed on every pause, so an override of
		// onSavePref can stage values to be saved here.
		onSavePref().commit();
		paused = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		if(app.isAnalytics()) {
		}
	}
}
