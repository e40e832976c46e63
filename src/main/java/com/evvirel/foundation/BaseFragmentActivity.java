/*
 * Base for fragment activities that runs a fixed startup sequence from a final onCreate. It
 * applies capabilities from getCapabilities, lets the subclass create itself, loads preferences,
 * may queue first-time setup, runs worklets and then builds the UI. Subclasses override
 * onStartProcess and onInitUI but must call the super versions, which set flags that onCreate
 * checks, throwing IllegalStateException if either is unset. The worklet manager is created lazily
 * and shared between onStartProcess and onCreate. When the anime capability is given, transitions
 * are applied after startActivity, startActivityForResult, finish and unconsumed back key
 * releases.
 */
package com.evvirel.foundation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.evvirel.worklet.Worklet;
import com.evvirel.worklet.WorkletExecutor;
import com.evvirel.worklet.WorkletManager;
import com.evvirel.worklet.miscs.FirstTimeSetupWorklet;

public abstract class BaseFragmentActivity extends FragmentActivity {

    /**
     * Keys into the SparseArray returned by getCapabilities; onInit reads debug, analytics,
     * bugsense, anime, first-time setup and strict, and forwards analytics and strict to the
     * application under BaseApplication's own keys.
     */
    public static final int CAP_DEBUG = 0x0001;
    public static final int CAP_ANALYTICS = 0x0002;
    public static final int CAP_BUGSENSE = 0x0004;
    public static final int CAP_ANIME = 0x0008;
    public static final int CAP_HANDLE_FIRST_TIME_SETUP = 0x0040;
    public static final int CAP_UPDATED = 0x0080;
    public static final int CAP_STRICT = 0x200;

    public static final String GLOBAL_PREF = "com.innostream.GLOBAL_PREF";
    /**
     * Set once in onCreate from the current configuration; onConfigurationChanged passes the new
     * configuration on but does not update this field.
     */
    protected int orientation = Configuration.ORIENTATION_UNDEFINED;
    protected boolean debug;
    protected boolean anime;
    protected boolean paused;
    protected BaseApplication app;
    protected boolean showFirstTimeSetup;
    protected SharedPreferences pref;

    /**
     * Transition resource ids copied from the four-element int array under CAP_ANIME, in the order
     * start-enter, start-exit, exit-enter, exit-exit.
     */
    private int startEnterAnim, startExitAnim, exitEnterAnim, exitExitAnim;
    /**
     * Set only by the base onStartProcess and onInitUI, so onCreate can tell whether overrides
     * called super.
     */
    private boolean onStartProcessCalled;
    private boolean onInitUICalled;
    private WorkletManager wm;

    public final static int WORKLET_BUGSENSE = 13785873;
    public final static int DIALOG_SHOW_UPDATED = 15;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orientation = getResources().getConfiguration().orientation;

        // onInit must come first so debug, anime and showFirstTimeSetup are set before the
        // subclass runs, and onRestorePref must precede the first-time check because the setup
        // worklet is given pref.
        onInit(getCapabilities());
        onActivityCreate(savedInstanceState);
        onRestorePref();

        if (showFirstTimeSetup) {
            // The flag survives only if the capability asked for it and executeWorklet(pref) also
            // returns true; otherwise onFirstTime and onFirstTimeInitUI are skipped and
            // onStartProcess queues no setup worklet.
            showFirstTimeSetup &= FirstTimeSetupWorklet.executeWorklet(pref);
            if (showFirstTimeSetup)
                onFirstTime();
        }

        onStartProcess();
        if (!onStartProcessCalled) {
            throw new IllegalStateException(
                    "super.onStartProcess() is not called");
        }

        // wm is non-null only if something called getWorkletManager, for example the base
        // onStartProcess when first-time setup is pending.
        if (wm != null) {
            WorkletExecutor we = wm.getWorkletExecutor(Worklet.CATEGORY_LOAD_DATA);
            if (we != null && we.size() > 0) {
                // keep executing category 1 until its queue is drained
                we.addOnCompleteListener(new WorkletExecutor.OnCompleteListener() {
                    @Override
                    public void onCompleted(int category, int[] completedJobs) {

                        if (category == Worklet.CATEGORY_LOAD_DATA) {
                            WorkletExecutor we = wm.getWorkletExecutor(Worklet.CATEGORY_LOAD_DATA);
                            if (we.size() == 0) {
                                we.removeOnCompleteListener(this);
                            } else {
                                we.execute();
                            }
                        }
                    }
                });
            }

            // Started after the listener is attached, so the first load-data completion is already
            // observed.
            wm.execute();
        }

        onInitUI();

        if (showFirstTimeSetup)
            onFirstTimeInitUI();

        // Runs after onInitUI so the layout already exists; the super check comes only afterwards,
        // so a missing super call is reported after the UI calls have run.
        onInitOrientationUI(getResources().getConfiguration());
        if (!onInitUICalled) {
            throw new IllegalStateException("super.onInitUI(); isn't called!");
        }
    }

    public abstract void onActivityCreate(Bundle savedInstanceState);

    /**
     * Translates activity capabilities into fields and into a separate array for
     * BaseApplication.capInit, which is called exactly once on either path; a null argument passes
     * an empty array. Values are cast unchecked, so CAP_DEBUG and CAP_HANDLE_FIRST_TIME_SETUP must
     * hold a Boolean and CAP_ANIME an int array of at least four entries, else a
     * ClassCastException or ArrayIndexOutOfBoundsException is thrown.
     */
    public final void onInit(SparseArray<Object> capabilities) {
        assignApplication();

        SparseArray<Object> appCap = new SparseArray<Object>();

        if (capabilities == null) {
            app.capInit(appCap);
            return;
        }

        Object cap;
        cap = capabilities.get(CAP_DEBUG);
        if (cap != null)
            debug = (Boolean) cap;

        cap = capabilities.get(CAP_ANALYTICS);
        if (cap != null)
            appCap.put(BaseApplication.CAP_ANALYTICS, cap);

        cap = capabilities.get(CAP_BUGSENSE);
        if (cap != null) {
        }

        cap = capabilities.get(CAP_ANIME);
        if (cap != null) {
            int[] anim = (int[]) cap;
            anime = true;
            startEnterAnim = anim[0];
            startExitAnim = anim[1];
            exitEnterAnim = anim[2];
            exitExitAnim = anim[3];
        }

        cap = capabilities.get(CAP_HANDLE_FIRST_TIME_SETUP);
        if (cap != null) {
            showFirstTimeSetup = (Boolean) cap;
        }

        cap = capabilities.get(CAP_STRICT);
        if (cap != null)
            appCap.put(BaseApplication.CAP_STRICT, cap);

        app.capInit(appCap);
    }

    protected void assignApplication() {
        app = (BaseApplication) getApplication();
    }

    public void onFirstTime() {
    }

    public void onFirstTimeInitUI() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onInitOrientationUI(newConfig);
    }

    /**
     * Reopens the private global preferences file on each call and stores it in pref, which
     * onSavePref and the setup worklet read.
     */
    public SharedPreferences onRestorePref() {
        return pref = getSharedPreferences(GLOBAL_PREF, MODE_PRIVATE);
    }

    /**
     * Returns a new editor on each call; onPause commits whatever an override of this method has
     * staged, or an empty edit otherwise.
     */
    public SharedPreferences.Editor onSavePref() {
        return pref.edit();
    }

    public void onFristTimeSetup() {
    }

    /**
     * Overrides must call this. When setup is pending it queues a worklet that runs
     * onFristTimeSetup, then marks setup completed in pref and reports success.
     */
    public void onStartProcess() {
        onStartProcessCalled = true;
        if (showFirstTimeSetup) {
            FirstTimeSetupWorklet worklet = new FirstTimeSetupWorklet() {
                @Override
                public boolean work() {
                    onFristTimeSetup();
                    FirstTimeSetupWorklet.setCompleted(pref);
                    return true;
                }
            };
            getWorkletManager().addWorklet(worklet);
        }
    }

    public void onInitUI() {
        onInitUICalled = true;
    };

    /**
     * Synchronized so concurrent first calls create a single manager.
     */
    public synchronized WorkletManager getWorkletManager() {
        if (wm == null)
            wm = new WorkletManager();
        return wm;
    }

    public abstract void onInitOrientationUI(Configuration newConfig);

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (onBack()) {
                return true;
            } else {
                if (anime) {
                    doExitActAnim();
                }
            }
            
        }
        return super.onKeyUp(keyCode, event);
    }

    public boolean onBack() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        if (anime) {
            doExitActAnim();
        }
    }

    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (anime) {
            doStartActAnim();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        if (anime) {
            doStartActAnim();
        }
    }

    /**
     * overridePendingTransition only affects the transition just requested, which is why it is
     * called right after the start or finish call.
     */
    protected void doStartActAnim() {
        overridePendingTransition(startEnterAnim, startExitAnim);
    }

    protected void doExitActAnim() {
        overridePendingTransition(exitEnterAnim, exitExitAnim);
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (app.isAnalytics()) {

         }
        
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Commits on every pause so preferences are written before the activity can be killed;
        // commit writes synchronously.
        onSavePref().commit();

        paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (app.isAnalytics()) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    public abstract SparseArray<Object> getCapabilities();
}
