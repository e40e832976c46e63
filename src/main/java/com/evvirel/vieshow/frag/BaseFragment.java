/*
 * Acts as the abstract base for the app's screens. Each subclass builds its view in createView.
 * The final onCreateView then adds the tiled default background and sets up the action bar that
 * MainActivity owns, and onResume restarts app-level animation and registers the fragment with
 * MainActivity. Navigation goes through toFragment and toDetailsFragment: each stores an animation
 * code in the target's arguments, setAniType turns that code into transaction animations, and
 * moving codes also play a sound. The class also builds ImageLoaderTask options, shows confirm,
 * rating and info dialogs under the shared "dialog" tag, and shares the current item through the
 * bottom-menu buttons found by setupSharing.
 */
package com.evvirel.vieshow.frag;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.facebook.share.model.ShareLinkContent;
import com.evvirel.config.Config;
import com.evvirel.util.ImageLoaderTask;
import com.evvirel.util.Util;
import com.evvirel.util.UtilsDebug;
import com.evvirel.vieshow.ActionBarContainer;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.EventData;
import com.evvirel.vieshow.data.IData;
import com.evvirel.vieshow.data.MovieData;
import com.evvirel.vieshow.data.TheaterData;
import com.evvirel.vieshow.frag.booking.BookingSetupFragment;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment;
import com.evvirel.vieshow.frag.dialogs.ConfirmDialogFragment;
import com.evvirel.vieshow.frag.dialogs.InfoDialogFragment;
import com.evvirel.vieshow.frag.dialogs.RatingDialogFragment;
import com.evvirel.vieshow.frag.info.HelpFragment;
import com.evvirel.vieshow.frag.menu.MenuFragment;
import com.evvirel.vieshow.frag.profile.BaseProfileFragment;
import com.evvirel.vieshow.frag.profile.ProfileFragment;
import com.markupartist.android.widget.ActionBar;

import java.io.File;

public abstract class BaseFragment extends Fragment
	implements ImageLoaderTask.ImageDisplayedListener
{
	/**
	 * Static, so one value covers every fragment; onCreateView reads it only together with
	 * isDebugMode.
	 */
	static boolean _colorize;
	
	/**
	 * Set in onPause and cleared in onResume; isPaused exposes it.
	 */
	private boolean paused;
	/**
	 * True from onAttach until onDetach; showConfirmDialog returns null and shows nothing while
	 * this is false.
	 */
	private boolean mAttached;
	/**
	 * Arguments key that holds one of the FRAG_ANIM_* codes. toFragment and toDetailsFragment
	 * write it, and playSound() reads it back from this fragment's own arguments.
	 */
	private static final String ARG_FRAG_ANIMATION = "com.evvirel.FRAG_ANIMATION";
	
	/**
	 * setAniType maps each code to four transaction animations. Codes 1 to 4 also play the
	 * transition sound, code 5 clears animations silently, and any other value leaves the
	 * transaction's animations and sound untouched.
	 */
	public static final int FRAG_ANIM_FLOW_UP = 1;
	public static final int FRAG_ANIM_FLOW_DOWN = 2;
	public static final int FRAG_ANIM_FLOW_LEFT = 3;
	public static final int FRAG_ANIM_RISE_UP = 4;
	public static final int FRAG_ANIM_NONE = 5;
	
	/**
	 * The flag lives on MainActivity, so every fragment reads and writes the same network-error
	 * state.
	 */
	protected boolean isNoNetworkDialogShown()
	{
		return main.netErrorShown.get();
	}
	
	void setIsNoNetworkDialogShown(boolean state)
	{
		main.netErrorShown.set(state);
	}
	
	/**
	 * Resource lookups go to ApplicationSettings. app is first assigned in onCreate, so calling
	 * these earlier dereferences a null field.
	 */
	protected Drawable getDrawable(int id)
	{
		return app.getDrawable2(id);
	}

	protected Drawable getDrawable(int id, boolean cache)
	{
		return app.getDrawable(id, cache);
	}
	
	protected Bitmap getBitmap(int id)
	{
		return app.getBitmap(id);
	}
	
	protected Bitmap getBitmap(int id, boolean cache)
	{
		return app.getBitmap(id, cache);
	}

	/**
	 * actionbar makes onCreateView show and configure the bar, and addRightBar adds its right bar.
	 * loginRequired opens the login screen in onCreate when the user is logged out.
	 * profileFragment skips all action-bar handling in onCreateView and onResume, which leaves ab
	 * unassigned.
	 */
	private final boolean actionbar;
	private final boolean addRightBar;
	private final boolean loginRequired;
	private final boolean profileFragment;
	
	public ApplicationSettings app;
	private boolean invalidated;
	public MainActivity main;
	
	protected int rightBarPage;
	
	/**
	 * Captured in onCreate from getArguments() and may be null, which is why playSound() checks
	 * it.
	 */
	protected Bundle args;
	
	protected View fragView;
	protected ActionBarContainer ab;
	
	/**
	 * hasDialog treats a non-null value in cdf, idf or profileFrag as an open dialog, and
	 * popDialog clears those three; rdf takes part in neither.
	 */
	protected BaseProfileFragment profileFrag;
	protected BaseDialogFragment cdf;
	protected RatingDialogFragment rdf;
	protected InfoDialogFragment idf;
	
	/**
	 * Passes profileFragment as true, so fragments built this way get no action-bar setup and ab
	 * stays null for them.
	 */
	public BaseFragment(MainActivity main)
	{
		this(main, false, false, false, true);
	}
	
	public BaseFragment(MainActivity main, boolean actionbar, boolean addRightBar)
	{
		this(main, actionbar, addRightBar, false);
	}
	
	public BaseFragment(MainActivity main, boolean actionbar, boolean addRightBar, boolean loginRequired)
	{
		this(main, actionbar, addRightBar, loginRequired, false);
	}
	
	public BaseFragment(MainActivity main, boolean actionbar, boolean addRightBar, boolean loginRequired, boolean profileFragment)
	{
		this.main = main;
		this.actionbar = actionbar;
		this.addRightBar = addRightBar;
		this.loginRequired = loginRequired;
		this.profileFragment = profileFragment;
	}
	
	public boolean isLoginRequired()
	{
		return loginRequired;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Initialization is lazy: the first fragment created triggers app.init() and later ones
		// skip it.
		app = (ApplicationSettings)getActivity().getApplication();
		if (!app.isInited())
			app.init();
		
		args = getArguments();
		
		// Read here so that thumbnail loads, which all need thumbnailSize, only happen after
		// creation.
		thumbnailSize = getResources().getDimensionPixelSize(R.dimen.images_size);
		
		// Runs during onCreate, so the login screen replaces the base layout before this
		// fragment's view is built.
		if (loginRequired && !app.isLoggedIn())
		{
			showLoginDialog();
		}
	}

	protected int thumbnailSize;
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
	}

	/**
	 * Must return a non-null view; onCreateView keeps it as fragView and calls
	 * setBackgroundDrawable on it when isDefaultBg() is true.
	 */
	protected abstract View createView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);

	/**
	 * Forwarded to main.setContentFullScreen on every onCreateView of a fragment that is not a
	 * profile fragment.
	 */
	protected boolean isFullScreen()
	{
		return false;
	}
	
	/**
	 * @return loginFragment
	 */
	protected BaseProfileFragment showLoginDialog()
	{
		// The ProfileFragment replaces whatever fills lay_base under the tag "login" and goes on
		// the back stack, so Back removes it. Keeping it in profileFrag makes hasDialog() return
		// true until popDialog().
		profileFrag = new ProfileFragment();
		getFragmentManager()
	    .beginTransaction()
	    .setCustomAnimations(R.anim.act_move_100to0_fadein, 0, 0, R.anim.act_move_0to100_fadeout)
	    .replace(R.id.lay_base, profileFrag, "login")
	    .addToBackStack(null)
	    .commit();
		
		main.setProfileFrag(profileFrag);
		
		return profileFrag;
	}
	
	public final void playSound()
	{
		// A fragment whose arguments lack the key reads 0, which matches no case and stays silent.
		if (args != null)
			playSound(args.getInt(ARG_FRAG_ANIMATION));
	}
	
	public final void playSound(int aniType)
	{
		// Only the four moving codes play a sound; FRAG_ANIM_NONE and unknown values are silent.
		switch (aniType)
		{
			case FRAG_ANIM_FLOW_DOWN:
			case FRAG_ANIM_FLOW_LEFT:
			case FRAG_ANIM_FLOW_UP:
			case FRAG_ANIM_RISE_UP:
				app.playFragAnime();
				break;
		}
	}
	
    protected boolean isDefaultBg() {
		return true;
	}
    
	protected ImageLoaderTask loadAndCacheImage(ImageView iv, String url, boolean useDefaultAnime)
	{
		// A url starting with "local:" becomes a File built from the whole string, prefix
		// included; any other url is mapped to a cache file by app. A null url throws at
		// startsWith.
		ImageLoaderTask.Options opts = new ImageLoaderTask.Options(2);
		
		opts.srcUri = url;
		if (opts.srcUri.startsWith("local:"))
			opts.srcFile = new File(opts.srcUri);
		else
			opts.srcFile = app.urlToCacheFile(url);
		
		if (useDefaultAnime)
			opts.postAniId = R.anim.fade_in;
		opts.cache = true;
		return new ImageLoaderTask(iv, opts);
	}

	/**
	 * Overload chain defaults: fade-in animation on, no listener, and cache off.
	 */
	protected ImageLoaderTask loadImage(ImageView iv, String url)
	{
		return loadImage(iv, url, true);
	}
	
	protected ImageLoaderTask loadImage(ImageView iv, String url, boolean useDefaultAnime)
	{
		return loadImage(iv, url, useDefaultAnime, null);
	}
	
	protected ImageLoaderTask loadImage(ImageView iv, String url, ImageLoaderTask.ImageDisplayedListener listener)
	{
		return loadImage(iv, url, true, listener);
	}
	
	protected ImageLoaderTask loadImage(ImageView iv, String url, boolean useDefaultAnime, ImageLoaderTask.ImageDisplayedListener listener)
	{
		return loadImage(iv, url, useDefaultAnime, listener, false);
	}
	
	/**
	 * Same option building as loadAndCacheImage, except that caching follows the cache argument
	 * and the listener receives the display callbacks.
	 */
	protected ImageLoaderTask loadImage(ImageView iv, String url, boolean useDefaultAnime, ImageLoaderTask.ImageDisplayedListener listener, boolean cache)
	{
		ImageLoaderTask.Options opts = new ImageLoaderTask.Options(2);
		
		opts.srcUri = url;
		if (opts.srcUri.startsWith("local:"))
			opts.srcFile = new File(opts.srcUri);
		else
			opts.srcFile = app.urlToCacheFile(url);
		
		if (useDefaultAnime)
			opts.postAniId = R.anim.fade_in;
		opts.cache = cache;
		return new ImageLoaderTask(iv, opts, listener);
	}
	
	/**
	 * Unlike the other loaders it has no "local:" branch, so every url goes through
	 * urlToCacheFile; it always fades in and caches.
	 */
	protected ImageLoaderTask loadImageX(ImageView iv, String url)
	{
		ImageLoaderTask.Options opts = new ImageLoaderTask.Options(2);
		
		opts.srcUri = url;
		opts.srcFile = app.urlToCacheFile(url);
		
		opts.postAniId = R.anim.fade_in;
		opts.cache = true;
		return new ImageLoaderTask(iv, opts);
	}
	
	/**
	 * Defaults: fade-in on and cache off.
	 */
	protected ImageLoaderTask loadThumbImage(ImageView iv, String url)
	{
		return loadThumbImage(iv, url, true);
	}
	
	protected ImageLoaderTask loadThumbImage(ImageView iv, String url, boolean defaultAnime)
	{
		return loadThumbImage(iv, url, defaultAnime, false);
	}
	
	protected ImageLoaderTask loadThumbImage(ImageView iv, String url, boolean defaultAnime, boolean cache)
	{
		ImageLoaderTask.Options opts = new ImageLoaderTask.Options(2);
		
		opts.srcUri = url;
		if (opts.srcUri.startsWith("local:"))
			opts.srcFile = new File(opts.srcUri);
		else
			opts.srcFile = app.urlToCacheFile(url);
		opts.cache = cache;
		
		if (defaultAnime)
			opts.postAniId = R.anim.fade_in;
		// Thumbnail mode uses the pixel size read in onCreate, and passing this as listener routes
		// callbacks to onImageDisplayed and onImageCanceled, which subclasses may override.
		opts.thumbnail = true;
		opts.thumbnailSize = thumbnailSize;
		return new ImageLoaderTask(iv, opts, this);
	}

	/**
	 * Order matters: the view is created and stored first, then the background is set, then the
	 * action bar is configured. The base getActionbarTitle and setupActionbar throw, so any
	 * subclass built with actionbar true must override both.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) 
	{
		View v = createView(inflater, container, savedInstanceState);
		fragView = v;
		if (isDefaultBg())
			v.setBackgroundDrawable(getDefaultBgDrawable()); 

		app = (ApplicationSettings)getActivity().getApplication();
		
		if (!profileFragment)
		{
			ab = main.getActionBarContainer();
			if (actionbar)
			{
				if (getActionbarTitle() != null)
					ab.setTitle(getActionbarTitle(), 0);
				// Clears controls and actions left by the previous fragment before setupActionbar
				// adds this fragment's own, then stops any running bar animation before showing
				// it.
				ab.removeCtrl(-1);
				ab.removeAllActions();
				if (addRightBar)
					ab.addRightBar();
				setupActionbar();
				ab.cancelAnimation();
				ab.setVisibility(View.VISIBLE);
			}
			else
			{
				ab.setVisibility(View.GONE);
			}
			
			// Applied for each non-profile fragment, so full-screen mode follows whichever
			// fragment built its view last.
			main.setContentFullScreen(isFullScreen());
		}

		if (isDebugMode() && _colorize)
			performColorize();
		
		return v;
	}

	void performColorize()
	{
		UtilsDebug.dbgColorize(main.getWindow().getDecorView(), false);
	}
	
	boolean isDebugMode()
	{
		// colorizing stays off even for debuggable builds
		if ((main.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
		}
		return false;
	}
	
	protected Drawable getDefaultBgDrawable()
	{
		// The cast requires the resource to be a bitmap; another drawable type throws
		// ClassCastException. Repeating on both axes tiles the image over the whole view.
		BitmapDrawable bgTile = (BitmapDrawable) getDrawable(R.drawable.e1_1_00);
		bgTile.setTileModeX(Shader.TileMode.REPEAT);
		bgTile.setTileModeY(Shader.TileMode.REPEAT);
		return bgTile;
	}
	
	protected String getActionbarTitle()
	{
		// onCreateView calls this only when actionbar is true, and a null result from an override
		// skips setTitle.
		throw new IllegalArgumentException("This method should be overriden by " + getClass().getSimpleName());
	}
	
	protected void setupActionbar()
	{
		throw new IllegalArgumentException("This method should be overriden");
	}
	
	/**
	 * After this call onResume no longer plays the page-switch fade-in for this fragment.
	 */
	public void invalidate()
	{
		invalidated = true;
	}
	
	/**
	 * The default false makes checkAnimation cancel app animation and makes onPause skip pausing
	 * it.
	 */
	public boolean supportAnimation()
	{
		return false;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		if (supportAnimation())
			app.pauseAnimation();
		paused = true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	public void checkAnimation(ApplicationSettings app)
	{
		// Animation starts only when the fragment supports it, is attached to an activity and
		// MainActivity is not loading; in every other case it is cancelled.
		if (this.supportAnimation() && getActivity() != null && !((MainActivity) getActivity()).isLoading())
		{
			app.updateAnimationSetting(getActivity(), R.id.content_dummy);
			app.configAnimation();
			app.startAnimation();
		}
		else
		{
			app.cancelAnimation();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Runs before paused is cleared, so animation is already decided when the fragment counts
		// as resumed.
		checkAnimation(app);
		
		paused = false;
		
		// Profile fragments never set ab, so this guard avoids a null dereference.
		if (!profileFragment)
		{
			ab.setAllowInvisible(allowActionbarInvisible());
		}
		
		// The fade-in plays once per page switch; resetPageSwitched stops the next resume from
		// repeating it.
		if (app.isPageSwitched() && !invalidated)
		{
			fragView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			app.resetPageSwitched();
		}
		
		// Every resume registers this fragment with MainActivity as the current one.
		main.setNewFragment(this);
	}
	
	protected boolean allowActionbarInvisible() 
	{
		return false;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		mAttached = true;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		mAttached = false;
	}
	
	public boolean isAttached()
	{
		return mAttached;
	}

	public BaseDialogFragment showConfirmDialog(final int type, int zh, int en, final BaseDialogFragment.OnSelectListener listener) 
	{
		// Resolves both resource ids to strings, then shows a cancelable dialog.
		return showConfirmDialog(type, getString(zh), getString(en), listener);
	}
	
	public BaseDialogFragment showConfirmDialog(final int type, final String zh, final String en, final BaseDialogFragment.OnSelectListener listener)
	{
		return showConfirmDialog(type, zh, en, true, listener);
	}
	
	public BaseDialogFragment showConfirmDialog(final int type, final String zh, final String en, boolean cancelable, final BaseDialogFragment.OnSelectListener listener)
	{
		BaseDialogFragment fragment = null;
		if (mAttached)
		{
			// DialogFragment.show() will take care of adding the fragment
	        // in a transaction.  We also want to remove any currently showing
	        // dialog, so make our own transaction and take care of that here.
			app.playDialog();
			cdf = new ConfirmDialogFragment();
			Bundle bundle = new Bundle();
	        // The dialog reads the type and both texts from its arguments.
	        bundle.putInt("type", type);
	        bundle.putString("text_zh", zh);
	        bundle.putString("text_en", en);
			cdf.setArguments(bundle);
			cdf.setCancelable(cancelable);
			// Removing a previous "dialog" fragment in the same transaction that shows this one
			// keeps at most one dialog under that tag.
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
	        if (prev != null)
	        {
	            ft.remove(prev);
	        }
	
	        // Create and show the dialog.
	        cdf.show(ft, "dialog");
	        
	        if (listener != null)
	        	cdf.setOnSelectListener(listener);
	        
	        fragment = cdf;
		}
		
		return fragment;
	}

	/**
	 * Unlike showConfirmDialog it does not check mAttached, so getActivity() must be non-null when
	 * it is called.
	 */
	public BaseDialogFragment showRatingDialog(final int ratingType, final int rating, boolean share)
	{
		app.playDialog();
		rdf = new RatingDialogFragment();
		Bundle bundle = new Bundle();
        bundle.putInt("rating_type", ratingType);
        bundle.putInt("rating", rating);
        bundle.putBoolean("share", share);
		rdf.setArguments(bundle);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }

        // Create and show the dialog.
        rdf.show(ft, "dialog");
		
		return rdf;
	}

	public InfoDialogFragment showInfoDialog(int zh, int en)
	{
		// These delegates to main do not store the result in idf.
		return main.showInfoDialog(zh, en);
	}
	
	public InfoDialogFragment showInfoDialog(final String zh, final String en)
	{
		return main.showInfoDialog(zh, en);
	}
	
	public InfoDialogFragment showInfoDialog(final String zh, final String en, int type)
	{ 
		return main.showInfoDialog(zh, en, type);
	}
	
	public boolean hasDialog()
	{
		return cdf != null || idf != null || profileFrag != null;
	}

	public void popDialog()
	{
		cdf = null;
		idf = null;
		profileFrag = null;
	}

	protected void addInfoButton(final int infoUrl)
	{
		addInfoButton(infoUrl, false);
	}
	
	protected void addInfoButton(final int infoUrl, boolean dual)
	{
		addInfoButton(infoUrl, dual, true);
	}
	
	protected void addInfoButton(final int infoUrl, boolean dual, boolean actionbarClose)
	{
		// Uses the same drawable for both states of the action, so the button does not change when
		// pressed.
		Drawable icon = getDrawable(dual?R.drawable.c1_1_02b_1:R.drawable.c1_1_01_1, true);
		
		
		ab.addAction(new ActionBar.AbstractAction(true, icon, icon) 
		{
			@Override
			public void performAction(View view)
			{
					// Tapping the button opens HelpFragment with the given help id and HELP_CLOSE
					// set to false, using the rise-up transition.
					HelpFragment frag = new HelpFragment();
					
					Bundle newArgs = new Bundle();
					newArgs.putInt("com.evvirel.vieshow.HELP_URL_ID", infoUrl);
					newArgs.putBoolean("com.evvirel.vieshow.HELP_CLOSE", false);
					
					BaseFragment.this.toFragment(frag, newArgs, FRAG_ANIM_RISE_UP);
			}
		});
	}
	
    StateListDrawable getButtonBgLight()
	{
		// The not-pressed state comes first and the pressed state second; each StateListDrawable
		// below follows this order.
		StateListDrawable mainButtonState = new StateListDrawable();
		mainButtonState.addState(new int[] { -android.R.attr.state_pressed},
				getDrawable(R.drawable.e1_5_02_1, true));
		mainButtonState.addState(new int[] { android.R.attr.state_pressed},
				getDrawable(R.drawable.e1_5_02_2, true));

		return mainButtonState;
	}

	protected StateListDrawable getButtonBg()
	{
		StateListDrawable mainButtonState = new StateListDrawable();
		mainButtonState.addState(new int[] { -android.R.attr.state_pressed},
				getDrawable(R.drawable.e1_2_02_1_dark, true));
		mainButtonState.addState(new int[] { android.R.attr.state_pressed},
				getDrawable(R.drawable.e1_2_02_2_dark, true));

		return mainButtonState;
	}
	
	protected StateListDrawable getButtonBgX()
	{
		StateListDrawable mainButtonState = new StateListDrawable();
		mainButtonState.addState(new int[] { -android.R.attr.state_pressed},
				getDrawable(R.drawable.e1_2_02_1_new, true));
		mainButtonState.addState(new int[] { android.R.attr.state_pressed},
				getDrawable(R.drawable.e1_2_02_2_new, true));

		return mainButtonState;
	}
	
	protected StateListDrawable getBackButtonDrawable() 
	{
		StateListDrawable itemState = new StateListDrawable();
		
		itemState.addState(new int[]{-android.R.attr.state_pressed}, 
				getDrawable(R.drawable.e1_3_01_1, true));
		itemState.addState(new int[]{android.R.attr.state_pressed}, 
				getDrawable(R.drawable.e1_3_01_2, true));
		
		return itemState;
	}
	
	StateListDrawable getTabletButtonDrawable() 
	{
		StateListDrawable itemState = new StateListDrawable();
		
		itemState.addState(new int[]{-android.R.attr.state_pressed}, 
				getDrawable(R.drawable.h1_1_02_1_, true));
		itemState.addState(new int[]{android.R.attr.state_pressed}, 
				getDrawable(R.drawable.h1_1_02_2_, true));
		
		return itemState;
	}
	
	public void finish(boolean playSound)
	{
			// Popping is left to MainActivity; finish() always asks it to play the sound.
			main.popFragment(playSound);
	}
	
	public void finish()
	{
		finish(true);
	}
	
	public boolean onBack()
	{
		return false;
	}
	
	protected void toFragment(final BaseFragment frag, Bundle newArgs, int fragAniType)
	{
		// The arguments are attached first, and the animation code then goes into that same
		// bundle, so the target's playSound() can read it.
		frag.setArguments(newArgs);
		if (newArgs == null)
			newArgs = new Bundle();
		newArgs.putInt(ARG_FRAG_ANIMATION, fragAniType);
		
		// Registers the target before the transaction commits.
		main.setNewFragment(frag);
		FragmentTransaction ft = main.getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		setAniType(fragAniType, ft);
        // The target replaces lay_frag under its simple class name. commitAllowingStateLoss lets
        // the commit run after state is saved, at the risk that the transaction is not restored.
        ft.replace(R.id.lay_frag, frag, frag.getClass().getSimpleName())
        	.commitAllowingStateLoss();
	}

	private void setAniType(int fragAniType, FragmentTransaction ft) 
	{
		// The four arguments are enter, exit, pop-enter and pop-exit. FLOW_DOWN swaps FLOW_UP's
		// enter and pop pairs, so its content comes from the opposite edge. RISE_UP uses 0 for
		// pop-enter, so the revealed fragment has no animation on Back.
		switch (fragAniType)
		{
			case FRAG_ANIM_FLOW_UP:
			{
				ft.setCustomAnimations(R.anim.content_movey_100to0, R.anim.content_movey_0ton100, 
									R.anim.content_movey_n100to0, R.anim.content_movey_0to100);
				break;
			}
			case FRAG_ANIM_FLOW_DOWN:
			{
				ft.setCustomAnimations(R.anim.content_movey_n100to0, R.anim.content_movey_0to100, 
									R.anim.content_movey_100to0, R.anim.content_movey_0ton100);
				break;
			}
			case FRAG_ANIM_FLOW_LEFT:
			{
				ft.setCustomAnimations(R.anim.content_movex_100to0, R.anim.content_movex_0ton100, 
									R.anim.content_movex_n100to0, R.anim.content_movex_0to100);
				break;
			}
			case FRAG_ANIM_RISE_UP:
			{
				ft.setCustomAnimations(R.anim.content_movey_100to0, R.anim.content_movey_0ton100, 
										0, R.anim.content_movey_0to100);
				break;
			}
			case FRAG_ANIM_NONE:
			{
				ft.setCustomAnimations(0, 0,
										0, 0);
				break;
			}
			default:
				break;
		}
		
		// Runs even for FRAG_ANIM_NONE and unknown codes, which playSound ignores.
		playSound(fragAniType);
  		
	}
	
	protected void toDetailsFragment(String id, int type)
	{
		ab.cancelAnimation();
		BaseFragment frag;
		switch (type)
		{
			case Config.TYPE_UPCOMING:
			case Config.TYPE_SHOWING:
				// From the favorites, upcoming-rating, my-vieshow or booking pages, the showing
				// screen is built with false; from other pages it uses the default constructor.
				if (app.getCurrentPage() == MenuFragment.SUB_FAVORITE
						|| app.getCurrentPage() == MenuFragment.MENU_RATING_UPCOMING
						|| app.getCurrentPage() == MenuFragment.MENU_MYVIESHOW
						|| app.getCurrentPage() == MenuFragment.MENU_BOOKING)
					frag = new ShowingFragment(main, false);
				else
					frag = new ShowingFragment(main);
				break;
			case Config.TYPE_THEATER:
				if (app.getCurrentPage() == MenuFragment.SUB_FAVORITE)
					frag = new TheatersFragment(main, false);
				else
					frag = new TheatersFragment(main);
				break;
			default:
				// Any type other than upcoming, showing or theater throws before a transaction
				// starts.
				throw new IllegalArgumentException();
		}
		
		Bundle newArgs = new Bundle();
		newArgs.putInt(ARG_FRAG_ANIMATION, FRAG_ANIM_FLOW_DOWN);
		newArgs.putInt("com.evvirel.ARG_DISPLAY_TYPE", type);
		newArgs.putString("com.evvirel.ARG_DATA_ID", id);
		// The id goes into both the arguments and app, so the target can read either.
		app.setCurrentDataId(id);
		frag.setArguments(newArgs);
		
		main.setNewFragment(frag);
		FragmentTransaction ft = main.getSupportFragmentManager().beginTransaction().addToBackStack(null);
		setAniType(FRAG_ANIM_FLOW_DOWN, ft);
        // Uses plain commit(), which throws IllegalStateException if it runs after the activity
        // saved its state.
        ft.replace(R.id.lay_frag, frag, frag.getClass().getSimpleName()).commit();
	}


	public void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	public void runOnUiThread(Runnable runnable)
	{
		main.runOnUiThread(runnable);
	}

	/**
	 * Empty hooks that subclasses can override; loadThumbImage always passes this fragment as the
	 * listener.
	 */
	@Override
	public void onImageDisplayed(ImageView targetView)
	{
		/* do nothing */		
	}

	@Override
	public void onImageCanceled(ImageView targetView) {
		// Empty stub; subclasses override it when they need it
	}

	String getShareMessage(String name)
	{
		// Builds the fixed share text around the item's name; both the share button and email use
		// it.
		return "我覺得" + name + "真讚，快來瞧瞧吧！";
	}
	
	/**
	 * This method controls Fragment transition animations (not Activity level animations).
	 * When fragment animations are disabled, an empty animation is returned.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) 
	{
		Animation animation;
		// When app disables fragment animations, a zero-duration empty Animation replaces every
		// transition; otherwise the framework default applies.
		if (app.isFragniDisabled())
		{
			animation = new Animation() { };
			animation.setDuration(0);
		}
		else
		{
			animation = super.onCreateAnimation(transit, enter, nextAnim);
		}
		
		return animation;
	}
	
	public boolean isPaused()
	{
		return paused;
	}

	protected void addFav(int favType, String id, String extra, int eventType)
	{
		// Stores the favorite first, then confirms it with an info dialog.
		app.addFavorite(favType, id, extra, eventType);
		showInfoDialog("已加入最愛。", "Added to favorite.");
	}
	
	protected void toBookingSetup()
	{
		if (checkAllowBooking())
		{
			Bundle newArgs = new Bundle();
			// Copies args into a new bundle so that the animation key toFragment writes goes into
			// the copy and this fragment's own arguments stay unchanged.
			newArgs.putAll(args);
			toFragment(new BookingSetupFragment(main), newArgs, FRAG_ANIM_FLOW_UP);
		}
	}
	
	public boolean checkAllowBooking()
	{
		boolean allow = true;
		// While a ticket update is pending, booking is blocked: a confirm dialog offers the market
		// page and the method returns false.
		if (app.hasTicketUpdate())
		{
			BaseDialogFragment dialog = showConfirmDialog(0, R.string.update_ticket_zh, R.string.update_ticket_en, new BaseDialogFragment.OnSelectListener() {
				
				@Override
				public void onSelect(int type, boolean yes)
				{
					if (yes)
					{
						toMarket();
					}
				}
			});
			allow = false;
			// showConfirmDialog returns null when the fragment is detached; otherwise the dialog
			// is made non-cancelable, overriding the cancelable default.
			if (dialog != null)
			{
				dialog.setCancelable(false);
			}
		}
		
		return allow;
	}

	void toEventDetail(String id, String srcId, final int eventType, boolean fromFavorite)
	{
		BaseFragment frag = null;
		frag = new EventDetailFragment();
		
		Bundle newArgs = new Bundle();
		newArgs.putInt("com.evvirel.vieshow.EVENT_TYPE", eventType);
		newArgs.putString("com.evvirel.vieshow.ID", id);
		newArgs.putString("com.evvirel.vieshow.frag.EventDetailFragment.SRC_ID", srcId);
		
		// Coming from favorites slides down; any other source flows left.
		toFragment(frag, newArgs, fromFavorite?FRAG_ANIM_FLOW_DOWN:FRAG_ANIM_FLOW_LEFT);
	}
	
	protected void setupSharing(boolean setBorderWhenTablet)
	{
		// The bottom-menu background is set on handsets always and on tablets only when the flag
		// is true. The layout must contain the bottom_menu, share, fb and email ids, and fragView
		// must already be set by onCreateView.
		if (isHandset() || setBorderWhenTablet)
			fragView.findViewById(R.id.bottom_menu).setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));
		vShare = (ImageView) fragView.findViewById(R.id.share);
		vShare.setImageDrawable(getDrawable(R.drawable.e1_2_07_01));
		vFb = (ImageButton) fragView.findViewById(R.id.fb);
		vFb.setBackgroundDrawable(getButtonBg());
		vFb.setImageDrawable(getDrawable(R.drawable.e1_2_07_02_1));
		vEmail = (ImageButton) fragView.findViewById(R.id.email);
		vEmail.setBackgroundDrawable(getButtonBg());
		vEmail.setImageDrawable(getDrawable(R.drawable.e1_2_07_03));
	}
	
	public static void setViewBackgroundWithoutResettingPadding(View v, int backgroundRes) {
	    // Padding is saved first because setting a background can replace the view's padding with
	    // the drawable's padding; it is reapplied afterwards.
	    final int paddingBottom = v.getPaddingBottom(), paddingLeft = v.getPaddingLeft();
	    final int paddingRight = v.getPaddingRight(), paddingTop = v.getPaddingTop();
	    v.setBackgroundResource(backgroundRes);
	    v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}
	public static void setViewBackgroundWithoutResettingPadding(View v, Drawable backgroundRes) {
	    final int paddingBottom = v.getPaddingBottom(), paddingLeft = v.getPaddingLeft();
	    final int paddingRight = v.getPaddingRight(), paddingTop = v.getPaddingTop();
	    v.setBackgroundDrawable(backgroundRes);
	    v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	protected boolean isHandset() 
	{
		// form_factor 0 is handset and 1 is tablet; any other value makes isHandset and isTablet
		// both false.
		return getResources().getInteger(R.integer.form_factor) == 0;
	}

	boolean isTablet()
	{
		return getResources().getInteger(R.integer.form_factor) == 1;
	}
	
	protected void toEventFragment2(String id, final int eventType, String srcId)
	{
		BaseFragment frag = null;
		frag = new EventsFragment2();
		
		Bundle newArgs = new Bundle();
		newArgs.putInt("com.evvirel.vieshow.EVENT_TYPE", eventType);
		newArgs.putString("com.evvirel.vieshow.ID", id);
		newArgs.putString("com.evvirel.vieshow.frag.EventDetailFragment.SRC_ID", srcId);
		
		// Same argument keys as toEventDetail, but always the flow-left transition.
		toFragment(frag, newArgs, FRAG_ANIM_FLOW_LEFT);
	}

	protected void toMarket()
	{
		Intent marketIntent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("http://market.android.com/details?id="
						+ getActivity().getPackageName()));
		// startActivity throws ActivityNotFoundException if no app handles the view intent.
		startActivity(marketIntent);
	}

	protected ImageButton vEmail;
	protected ImageButton vFb;
	protected ImageView vShare;
	
	public void onClick(View v, IData data)
	{
		// The clicked view is matched by identity against the three views from setupSharing; any
		// other view does nothing.
		if (v == vShare)
		{
			Util.sendText(main, data.getNameZh(), getShareMessage(data.getNameZh()));
		}
		else if (v == vFb)
		{
			publishStory(data);
		}
		else if (v == vEmail)
		{
			StringBuilder sb = new StringBuilder();

			sb.append(getShareMessage(data.getNameZh()));
			
			// The appended link depends on the data type, and for a movie on whether the upcoming
			// manager contains it.
			if (data instanceof EventData)
				sb.append("\n\n影城官網: http://www.movies.example/index.aspx?pg=actionfilm");
			else if (data instanceof TheaterData)
				sb.append("\n\n影城官網: http://www.movies.example/index.aspx?pg=vieshow");
			else if (data instanceof MovieData)
			{
				if (app.getUpcomingMovieManager().contains((MovieData)data))
					sb.append("\n\n影城官網: http://www.movies.example/index.aspx?pg=film,0");
				else
					sb.append("\n\n影城官網: http://www.movies.example/index.aspx?pg=film,1");
			}
			sb.append("</body></html>");

			// The built text goes through Html.fromHtml before it reaches app.sendEmail.
			app.sendEmail(main, data.getNameZh(), Html.fromHtml(sb.toString()));
		}
	}
	
	private void publishStory(IData data) 
	{
		ShareLinkContent.Builder linkContentBuilder = new ShareLinkContent.Builder()	
					.setContentTitle("影迷樂園")
					.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.evvirel.vieshow"));
		// Image urls containing "local:" are left out, so such items are shared with no image.
		if (!data.getImageUrl().contains("local:"))
		{
			linkContentBuilder.setImageUrl(Uri.parse(data.getImageUrl()));
		}
        ((MainActivity)getActivity()).performPublish(linkContentBuilder.build());
	}
}
