/*
 * Wraps an action bar view and the shadow view beneath it. The bar gets a home button and, after
 * addRightBar, a right button; each one slides over to a menu activity and passes along the
 * current page. The class also fades the bar and its shadow in and out, acting as the listener of
 * its own fade animations. The animating flag is set when a fade starts and cleared when it ends,
 * and that flag blocks overlapping fades. Once a slide has disabled the buttons, resetState must
 * be called to enable them again and restore their normal drawables.
 */
package com.evvirel.vieshow;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.korovyansk.android.slideout.SlideoutHelper;
import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;

public class ActionBarContainer implements DialogInterface.OnCancelListener, Animation.AnimationListener {

	public static final int PREGNANT = 0,
			MOTHERHOOD = 1, 
			REMINDER = 2, 
			CUSTOMPAGE = 3, 
			NEWS = 4, 
			GOODSTUFF = 5,
			FRONTPAGE = 6;
	
	ActionBar actionBar;
	/**
	 * Holds only the actions added through addAction, so getActionSize leaves out the home and
	 * right buttons.
	 */
	private final ArrayList<ActionBar.AbstractAction> actionList = new ArrayList<ActionBar.AbstractAction>();
	private final MainActivity act;
	/**
	 * Bit mask changed by addCtrl and removeCtrl; CTRL_BCK_TO_PREV_SCREEN is the single bit 0x2.
	 */
	private int ctrl;
	private final ApplicationSettings app;
	
	public final static int CTRL_BCK_TO_PREV_SCREEN = 0x2;
	private final Animation aniFadeOut, aniFadeIn;
	private final View actionBarShadow;
	
	/**
	 * animating is true from onAnimationStart to onAnimationEnd of either fade. allowInvisible
	 * controls whether animateInvisible and setInvisible may hide the bar.
	 */
	private boolean animating, allowInvisible;
	
    ActionBar.AbstractAction rightMenuAction;	

    public ActionBarContainer( final MainActivity act, View view, final ApplicationSettings app, boolean addRightMenu ) {
    	
    	this.act = act;
    	this.app = app;
    	
    	// Both fades use this object as listener and take one duration resource, so onAnimationEnd
    	// tells them apart by identity.
    	aniFadeOut = AnimationUtils.loadAnimation(act, R.anim.fade_out);
    	aniFadeOut.setAnimationListener(this);
    	aniFadeOut.setDuration( act.getResources().getInteger(R.integer.content_ani_time) );
    	
    	aniFadeIn = AnimationUtils.loadAnimation(act, R.anim.fade_in);
    	aniFadeIn.setAnimationListener(this);
    	aniFadeIn.setDuration( act.getResources().getInteger(R.integer.content_ani_time) );
    	
        actionBar = (ActionBar) view.findViewById(R.id.actionbar);
        
        actionBar.setActionbarBackground(getDrawable(R.drawable.c1_1_01_));
        
        actionBar.setHomeAction(new ActionBar.AbstractAction( getDrawable(R.drawable.c1_1_04_1, true), getDrawable(R.drawable.c1_1_04_3, true) ) {
            @Override
            public void performAction(View view) {
            	// Disabling the button and showing the pressed drawable for both states stops a
            	// second tap from starting another slide. resetState undoes both changes.
            	actionBar.getHomeAction().setEnabled(false);
            	actionBar.getHomeAction().setDrawable(ActionBarContainer.this.getDrawable(R.drawable.c1_1_04_3, true), ActionBarContainer.this.getDrawable(R.drawable.c1_1_04_3, true));
            	// Pauses the particle animation before leaving for the menu, but only when the
            	// activity reports it is running.
            	if( act.isAnimating() )
            		app.pauseAnimation();
            	slideToActivity( MenuActivity.class );
            }
		});
        
        actionBarShadow = view.findViewById( R.id.actionbar_shawdow );
    	
    } 
    
    public ActionBarContainer( final MainActivity act, View view, final ApplicationSettings app ) {
    	this( act, view, app, true );
    }
    
    private Drawable getDrawable( int resId ) {
		return app.getDrawable2(resId);
    }
    
    private Drawable getDrawable( int resId, boolean cache ) {
		return app.getDrawable(resId, cache);
    }
    
    public void addRightBar() {
        // The tap only counts while the bar is visible, so taps during a fade-out or while the bar
        // is hidden do nothing.
        rightMenuAction = new ActionBar.AbstractAction( getDrawable(R.drawable.c1_1_05_1, true), getDrawable(R.drawable.c1_1_05_1, true) ) {
            @Override
            public void performAction(View view) {
            	if( actionBar.getVisibility() == View.VISIBLE ) {
	            	rightMenuAction.setEnabled(false);
	            	rightMenuAction.setDrawable(ActionBarContainer.this.getDrawable(R.drawable.c1_1_05_3, true), ActionBarContainer.this.getDrawable(R.drawable.c1_1_05_3, true));
	            	if( act.isAnimating() )
	            		app.pauseAnimation();
	            	slideToActivity( RightMenuActivity.class );
            	}
            }
        };
        actionBar.addAction(rightMenuAction);
    }
    
    public void setTitle( int resID, int borderIndex ) {
    	actionBar.setTitle(resID, borderIndex);
    }
    
    public void setTitle( CharSequence title, int borderIndex ) {
    	actionBar.setTitle(title, borderIndex);
    }
    
    public void removeAllActions() {
    	// Cleared so that resetState no longer tries to restore a button that the bar has dropped.
    	rightMenuAction = null;
    	actionBar.removeAllActions();
    }
    
    /**
     * Calls SlideoutHelper.prepare with the base layout and the app's width offset before the menu
     * activity starts. It passes the page as "curPage", which MenuActivity reads.
     * overridePendingTransition(0, 0) turns off the platform's default activity transition.
     */
    private void slideToActivity( Class targetClass ) {
    	app.playMenu();
		SlideoutHelper.prepare( act, R.id.lay_base, app.getSubScreenWidthOffset() );
		Intent i = new Intent(act, targetClass);
		i.putExtra( "curPage", app.getCurrentPage() );
		act.startActivity(i);
		act.overridePendingTransition( 0, 0 );
    }

	public ActionBar getActionBar() {
		return actionBar;
	}

	public void addCtrl( int ctrl ) {
		// For example, with ctrl at 0, addCtrl(0x2) sets it to 0x2, and removeCtrl(0x2) clears it
		// back to 0 without touching other bits.
		this.ctrl |= ctrl;
	}

	public void removeCtrl( int ctrl ) {
		this.ctrl &= ~ctrl;
	}

	public void init() {
        // Looks the bar up again in the activity's own layout. The shadow view found in the
        // constructor is not looked up again.
        actionBar = (ActionBar) act.findViewById(R.id.actionbar);
	}
	
	private void showPage(int page, int ani) { }

	public void addAction(ActionBar.AbstractAction action) {
		actionList.add( action );
		actionBar.addAction(action);
	}

	public int getActionSize() {
		return actionList.size();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	public void initTitleAnimation( Context ctx ) {
		// All four title animations share the title_ani_time duration and are passed to the bar in
		// this fixed order.
		int time = ctx.getResources().getInteger( R.integer.title_ani_time );
		Animation aniL0ToN100FadeOut = AnimationUtils.loadAnimation( ctx, R.anim.act_move_0ton100_fadeout );
		aniL0ToN100FadeOut.setDuration( time );
		Animation aniL0To100FadeOut = AnimationUtils.loadAnimation( ctx, R.anim.act_move_0to100_fadeout );
		aniL0To100FadeOut.setDuration( time );
		Animation aniLN100To0FadeIn = AnimationUtils.loadAnimation( ctx, R.anim.act_move_n100to0_fadein );
		aniLN100To0FadeIn.setDuration( time );
		Animation aniL100To0FadeIn = AnimationUtils.loadAnimation( ctx, R.anim.act_move_100to0_fadein );
		aniL100To0FadeIn.setDuration( time );
		actionBar.setTitleAnimation( aniL0ToN100FadeOut, aniL0To100FadeOut, aniLN100To0FadeIn, aniL100To0FadeIn );
	}
	
	public void setVisibility( int visibility ) {
		// Acts only when the visibility changes; the shadow always gets the same value as the bar.
		if( actionBar.getVisibility() != visibility ) {
			actionBar.setVisibility(visibility);
			actionBarShadow.setVisibility( visibility );
		}
	}

	/**
	 * Clears any running fade and makes both views visible. It then enables the bar and its
	 * buttons again and puts back the normal drawables that a slide swapped out.
	 */
	public void resetState() {
		actionBar.clearAnimation();
		actionBar.setVisibility( View.VISIBLE );
		actionBarShadow.clearAnimation();
		actionBarShadow.setVisibility( View.VISIBLE );
		actionBar.setEnable(true);
		actionBar.getHomeAction().setEnabled(true);
		actionBar.getHomeAction().setDrawable( getDrawable(R.drawable.c1_1_04_1, true), getDrawable(R.drawable.c1_1_04_1, true) );
		if( rightMenuAction != null ) {
			rightMenuAction.setEnabled(true);
			rightMenuAction.setDrawable( getDrawable(R.drawable.c1_1_05_1, true), getDrawable(R.drawable.c1_1_05_1, true) );
		}
		actionBar.resetState();
	}
	
	public boolean animateInvisible() {
		// Starts only if hiding is allowed, no fade is running and the bar is visible. Input is
		// disabled during the fade, and onAnimationEnd then sets both views to GONE; the method
		// returns whether a fade started.
		if( allowInvisible && !animating && actionBar.getVisibility() == View.VISIBLE ) {
			actionBar.setEnable(false);
			actionBar.setVisibility( View.VISIBLE );
			actionBar.startAnimation( aniFadeOut );
			actionBarShadow.setVisibility( View.VISIBLE );
			actionBarShadow.startAnimation( aniFadeOut );
			return true;
		}
		return false;
	}
	
	public boolean animateVisible() {
		// Does not check allowInvisible. The bar stays disabled until the fade-in ends, when
		// onAnimationEnd enables it again.
		if( !animating && actionBar.getVisibility() != View.VISIBLE ) {
			actionBar.setVisibility( View.VISIBLE );
			actionBar.startAnimation( aniFadeIn );
			actionBarShadow.setVisibility( View.VISIBLE );
			actionBarShadow.startAnimation( aniFadeIn );
			return true;
		}
		return false;
	}
	
	public boolean isVisible() {
		return actionBar.getVisibility() == View.VISIBLE;
	}
	
	public void setVisible() {
		actionBar.clearAnimation();
		actionBar.setVisibility( View.VISIBLE );
	}

	public void setInvisible() {
		// Uses INVISIBLE rather than GONE and leaves the shadow as it is.
		if( allowInvisible ) {
			actionBar.clearAnimation();
			actionBar.setVisibility( View.INVISIBLE );
		}
	}
	
	public boolean isAnimating() {
		return animating;
	}

	public void setAllowInvisible(boolean allow) {
		allowInvisible = allow;
		// Turning hiding off makes the bar and its shadow visible at once.
		if( !allowInvisible ) {
			actionBar.setVisibility( View.VISIBLE );
			actionBarShadow.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if( animation == aniFadeOut ) {
			// A finished fade-out removes both views from layout.
			actionBar.setVisibility( View.GONE );
			actionBarShadow.setVisibility( View.GONE );
		} else if( animation == aniFadeIn ) {
			actionBar.setEnable(true);
		}
		actionBar.clearAnimation();
		animating = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		animating = true;
	}

	public void cancelAnimation() {
		actionBar.clearAnimation();
		actionBarShadow.clearAnimation();
	}
	
}
