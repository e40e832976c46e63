/*
 * Full-screen portrait activity that shows the menu fragment in a slide-out panel over the
 * previous screen. The panel is as wide as the screen minus the app's offset, and a shadow image
 * sits against its right edge. The app object is assigned in onActivityCreate and used by onInitUI
 * and the lifecycle methods. When the activity is recreated from saved state, it restores the page
 * and starts MainActivity on a fresh task. Pause and resume are passed to the app's particle
 * animation.
 */
package com.evvirel.vieshow;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evvirel.foundation.BaseFragmentActivity;
import com.evvirel.vieshow.frag.menu.MenuFragment;
import com.korovyansk.android.slideout.SlideoutHelper;

public class MenuActivity extends BaseFragmentActivity {

	private static final String CUR_PAGE = "curPage" ; 
	private ApplicationSettings app;
	private SlideoutHelper mSlideoutHelper;
	private int curPage;

	@Override
	public void onInitUI() {
		
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams attrs = getWindow().getAttributes();
	    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    getWindow().setAttributes(attrs);
		
		// The page from the intent is used only while the app has none set (0); otherwise the
		// app's page wins.
		if( app.getCurrentPage() == 0 )
			app.setCurrentPage( getIntent().getIntExtra( CUR_PAGE, 0 ) );
		
		super.onInitUI();
		
		mSlideoutHelper = new SlideoutHelper(this, false);
	    mSlideoutHelper.activate();
	    
	    WindowManager windowmanager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        int width = windowmanager.getDefaultDisplay().getWidth();	    
	    final FrameLayout placeholder = (FrameLayout)findViewById(R.id.slideout_placeholder);
	    // For example, a width of 1080 and an offset of 160 give a panel 920 wide placed at (0,
	    // 0), with the placeholder's existing height.
	    AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams( width - app.getSubScreenWidthOffset(), placeholder.getLayoutParams().height, 0, 0 );
	    placeholder.setLayoutParams(param);
	    
	    ImageView imgShadow = (ImageView) findViewById( R.id.slidedout_shadow );
		ThemeManager resMgr = new ThemeManager( (ApplicationSettings) getApplication() );
	    Drawable drawable = resMgr.getDrawable( R.drawable.main_11_shadow_right );
	    imgShadow.setImageDrawable(drawable);  		
		// A shadow with an intrinsic width of 20 in that 920 panel is placed at x = 900, so its
		// right edge meets the panel's right edge.
		param = new AbsoluteLayout.LayoutParams( drawable.getIntrinsicWidth(), param.height, param.width - drawable.getIntrinsicWidth(), 0 );
		imgShadow.setLayoutParams( param );
		imgShadow.setVisibility( View.VISIBLE );
		
	    getSupportFragmentManager().beginTransaction().add(R.id.slideout_placeholder, 
	    		new MenuFragment(), "menu").commit();
	    
	    // The panel is opened only after the menu fragment has been committed into it.
	    mSlideoutHelper.open();
	    
	    // Moves the particle animation onto this activity's slide-out base view.
	    app.updateAnimationSetting( this, R.id.slideout_base );
	};

	@Override
	public boolean onBack() {
		// Back closes the slide-out panel and reports the press as handled.
		mSlideoutHelper.close();
		return true;
	}

	@Override
	public SparseArray<Object> getCapabilities() {
		SparseArray<Object> cap = new SparseArray<Object>();
		cap.put( CAP_DEBUG, Boolean.FALSE );
		cap.put( CAP_ANALYTICS, Boolean.TRUE );
		cap.put( CAP_STRICT, Boolean.FALSE );
		return cap;
	}
	
	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		app = (ApplicationSettings)getApplication();
		
		if(savedInstanceState == null)
	        curPage = app.getCurrentPage();
	    else {
	    	// On recreation the saved page is given back to the app, and MainActivity is started
	    	// with NEW_TASK | CLEAR_TOP | CLEAR_TASK, which clears the existing task.
	    	curPage = savedInstanceState.getInt(CUR_PAGE);
	    	app.setCurrentPage( curPage );
	        Intent i = new Intent(this, MainActivity.class);       
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i); 	        
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt( CUR_PAGE, curPage );
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onInitOrientationUI(Configuration newConfig) {
	}
	
	public SlideoutHelper getSlideoutHelper() {
		return mSlideoutHelper;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The slide helper is recycled after the base class has finished its own teardown.
		mSlideoutHelper.recycle();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		app.pauseAnimation();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		app.resumeAnimation();
	}
	
}
