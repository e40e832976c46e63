/*
 * Runs the app's single main screen, which shows every page as a fragment in the lay_frag
 * container and switches between them on menu choices, geofence intents and back presses.
 * onActivityCreate wires up the Facebook login and share callbacks and checks storage. onInitUI
 * binds the loading overlay and, on a clean start, installs the first poster page. onResume then
 * replays a deferred loading request or handles a pending geofence, and onPostResume rebuilds the
 * page whenever the application object reports a page switch. The loading overlay steps five
 * bitmaps through four image views on MainHandler messages. Sharing state lives in pendingAction
 * and pendingContent, which performPublish, postStory and the login callback pass between them.
 */
package com.evvirel.vieshow;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.evvirel.config.Config;
import com.evvirel.foundation.ExtendedActivity;
import com.evvirel.util.GlobalImageCache;
import com.evvirel.util.NetUtil;
import com.evvirel.util.Util;
import com.evvirel.vieshow.data.EventData;
import com.evvirel.vieshow.frag.BaseFragment;
import com.evvirel.vieshow.frag.EventDetailFragment;
import com.evvirel.vieshow.frag.EventsFragment;
import com.evvirel.vieshow.frag.EventsFragment2;
import com.evvirel.vieshow.frag.FavoriteFragment;
import com.evvirel.vieshow.frag.FullScreenImageFragment;
import com.evvirel.vieshow.frag.ImageListFragment;
import com.evvirel.vieshow.frag.PosterFragment;
import com.evvirel.vieshow.frag.RankingListFragment;
import com.evvirel.vieshow.frag.RecordsFragment;
import com.evvirel.vieshow.frag.SettingFragment;
import com.evvirel.vieshow.frag.ShowingFragment;
import com.evvirel.vieshow.frag.TheatersFragment;
import com.evvirel.vieshow.frag.booking.BookingFragment;
import com.evvirel.vieshow.frag.booking.BookingSetupFragment;
import com.evvirel.vieshow.frag.deprecated.SpotFragmentExt;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment;
import com.evvirel.vieshow.frag.dialogs.InfoDialogFragment;
import com.evvirel.vieshow.frag.dialogs.ProgressDialogFragment;
import com.evvirel.vieshow.frag.info.AdFragment;
import com.evvirel.vieshow.frag.info.HelpFragment;
import com.evvirel.vieshow.frag.info.TheatersInfoTicketFragment;
import com.evvirel.vieshow.frag.menu.MenuFragment;
import com.evvirel.vieshow.frag.profile.ProfileFragment;
import com.evvirel.vieshow.geofence.GeofenceLocation;
import com.radiusnetworks.ibeacon.IBeaconConsumer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The constructor stores the newest instance in the static instance field, so code holding
 * MainActivity.instance reaches whichever activity was created last.
 */
public class MainActivity extends ExtendedActivity implements View.OnClickListener,
		Animation.AnimationListener,
		FragmentManager.OnBackStackChangedListener,
		BaseDialogFragment.OnSelectListener,
		IBeaconConsumer
{
	/**
	 * This permission is looked for in the current access token and requested through LoginManager
	 * when it is missing.
	 */
	private static final String PERMISSION = "publish_actions";
	/**
	 * Records whether a share is waiting for login or permission to finish. POST_STATUS_UPDATE
	 * means handlePendingAction should post pendingContent.
	 */
	private enum PendingAction {
	    NONE,
	    POST_STATUS_UPDATE
	}

	/**
	 * Delay in milliseconds between loading-animation steps. Used both for the first message sent
	 * in showLoading and for each re-post in MainHandler.
	 */
	public static final int LOADING_ANIMATE_INTERVAL = 750;

	/**
	 * onInitOrientationUI forwards to this listener and reports false when none is set.
	 */
	public interface OrientationListener
	{
		public boolean onOrientationChanged(Configuration newConfig, boolean fromSave);
	}

	protected ApplicationSettings app;
	/**
	 * True after create, resume and restore, false once onSaveInstanceState has run. Callers read
	 * it through canCommit() so they can skip fragment commits that would fail after the state is
	 * saved.
	 */
	private boolean canCommit;
	/**
	 * Set only from cleanStartup. showTutorialAsNeccessary clears it the first time it runs with
	 * true, so the tutorial is offered at most once per activity.
	 */
	private boolean shouldShowTutorial;
	public static MainActivity instance;
	private MainHandler handler;
	private View vLayLoading;
	private ImageView vLoadingFilter;
	private ImageView vLoadingLogo;
	private ImageView vLoading1;
	private ImageView vLoading2;
	private ImageView vLoading3;
	private ImageView vLoading4;
	private TextView vLoadingCopyright;
	private Animation fadeIn, fadeOut, slideLeft;
	/**
	 * Index of the frame shown in the first loading view. MainHandler uses it modulo 5, so it can
	 * keep growing without ever going out of range.
	 */
	private int loadingLeadingIcon;
	/**
	 * Five frames rotate through four views. They are loaded lazily in showLoading and kept until
	 * hideLoadingAnimationEnded clears them.
	 */
	private final Bitmap[] bLoading = new Bitmap[5];
	/**
	 * Set when showLoading is called before the overlay views are bound. onResume replays the
	 * request with a translucent overlay and then clears the flag.
	 */
	private boolean showLoading;
	/**
	 * The fragment treated as on screen. toFragment, setNewFragment, onPostResume and
	 * onBackStackChanged keep it current, and onBack and popFragment dereference it.
	 */
	private BaseFragment currentFrag;
	private ActionBarContainer actionBarContainer;
	private OrientationListener orientationListener;
	private View tutorial;

	/**
	 * Built lazily by loadFastFadeout. onAnimationEnd tells them apart by comparing the ended
	 * animation with each set's first child.
	 */
	private AnimationSet aniFastFadeout, aniFastFadeout2;
	public static SpotFragmentExt spotViewFragment;
	/**
	 * The first back press at the root sets this and shows a toast, and the second one finishes
	 * the activity. setNewFragment and resetBackGuard clear it.
	 */
	private boolean backGuardShown;
	/**
	 * Keeps repeated network failures from stacking dialogs. It stays true until the user answers
	 * the dialog, when onSelect resets it.
	 */
	public AtomicBoolean netErrorShown = new AtomicBoolean();
	/**
	 * Removed from the fragment manager on the next page switch in onPostResume.
	 */
	private BaseFragment profileFrag;
	/**
	 * When set, the next unhandled back press clears it and defers to the base class instead of
	 * the back guard.
	 */
	private boolean hasDialog;

	//ib
	private GeofenceLocation geofenceLocation;
	/**
	 * showGeofenceWebview marks a geofence location still waiting to be handled.
	 * hasGeofenceWebview marks its fragment as the one on top of the back stack.
	 */
	private boolean showGeofenceWebview;
	private boolean hasGeofenceWebview;

	/**
	 * Read by showInfoDialog. It is true only during showInfoDialogAdditional.
	 */
	private boolean additive;

	//facebook related begin
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Computed once in onActivityCreate. When true, postStory always goes through the share
     * dialog.
     */
    private boolean canPresentShareDialog;
    /**
     * Content waiting to be posted. handlePendingAction sets it to null after it runs.
     */
    private ShareLinkContent pendingContent;

    private PendingAction pendingAction;

    /**
     * Reports share results as bilingual info dialogs. A cancel is only logged.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("HelloFacebook", "Canceled");
        }

        @Override
        public void onError(FacebookException error) {
        	MainActivity.this.showInfoDialog("分享至FACEBOOK失敗，請稍候再試。", "SHARE TO FACEBOOK FAILED.");
        }

        @Override
        public void onSuccess(Sharer.Result result) {
        	MainActivity.this.showInfoDialog("成功分享至FACEBOOK。", "SHARED TO FACEBOOK.");
        }

    };
    //facebook related end

	public boolean isAnimating() {
		return app.isAnimating();
	}

	/**
	 * The handler is created here, so it exists before any UI callback can post to it.
	 */
	public MainActivity()
	{
		super();
		instance = this;
		handler = new MainHandler(this);
	}

	@Override
	protected void assignApplication() {
		super.assignApplication();

		app = (ApplicationSettings) getApplication();
	}

	@Override
	protected int getBaseLayout() {
		return R.layout.base;
	}

	@Override
	protected int getContentStubView() {
		return R.id.stub_content;
	}

	@Override
	protected int getContentLayout() {
		return R.layout.content;
	}

	@Override
	public void onInitUI(boolean cleanStartup) {
		super.onInitUI(cleanStartup);

		// Only a clean start makes the tutorial eligible. Recreation leaves it false.
		shouldShowTutorial = cleanStartup;

		actionBarContainer = new ActionBarContainer(this, findViewById(R.id.lay_base), app);

		((ImageView)findViewById(R.id.actionbar_shawdow)).setImageDrawable(app.getDrawable2(R.drawable.main_11_shadow_up));

		// Lets onBackStackChanged keep currentFrag in step with whatever pops or pushes.
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		vLayLoading = findViewById(R.id.loading);
		vLayLoading.setOnClickListener(this);
		vLoadingFilter = (ImageView)findViewById(R.id.loading_filter);
		vLoadingLogo = (ImageView)findViewById(R.id.loading_logo);
		vLoading1 = (ImageView)findViewById(R.id.loading_1);
		vLoading2 = (ImageView)findViewById(R.id.loading_2);
		vLoading3 = (ImageView)findViewById(R.id.loading_3);
		vLoading4 = (ImageView)findViewById(R.id.loading_4);
		vLoadingCopyright = (TextView)findViewById(R.id.loading_copyright);

		fadeIn = AnimationUtils.loadAnimation(this, R.anim.movex_0ton150_fadein);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.movex_0ton150_fadeout);
		// Only fadeOut reports its end to this activity. Its end advances loadingLeadingIcon
		// through the last branch of onAnimationEnd.
		fadeOut.setAnimationListener(this);
		slideLeft = AnimationUtils.loadAnimation(this, R.anim.movex_0ton150);

		// On recreation the fragment manager restores the fragments itself, so a fragment is added
		// only on a clean start.
		if (cleanStartup)
		{
			currentFrag = new PosterFragment(this);
			Bundle args = new Bundle();
			args.putInt(Config.ARG_DISPLAY_TYPE, Config.TYPE_SHOWING);
			currentFrag.setArguments(args);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Replaced without addToBackStack, so the poster page is the root, and pressing back
			// there reaches the back guard.
			ft.replace(R.id.lay_frag, currentFrag, currentFrag.getClass().getSimpleName()).commit();

			// Marks the showing page as current, so a later page switch compares against it.
			app.setCurrentPage(MenuFragment.MENU_SHOWING);

			getSupportFragmentManager().popBackStack();

			if (!NetUtil.isConnected(this)) {
				showNoNetworkDialog();
			}

			//see if there is geofencing data
			if (getIntent() != null) {
				geofenceLocation = (GeofenceLocation) getIntent().getSerializableExtra("geofence");
				if (geofenceLocation != null) {
					showGeofenceWebview = true;
				}
			}

		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to the running activity is handled in the onResume that follows.
		GeofenceLocation gl = (GeofenceLocation) intent.getSerializableExtra("geofence");
		if (gl != null) {
			geofenceLocation = gl;
			showGeofenceWebview = true;
		}
	}

	/**
	 * The dialog cannot be cancelled and reports to onSelect. Repeated calls before the user
	 * answers show nothing more.
	 */
	public void showNoNetworkDialog()
	{
		if (!netErrorShown.get()) {
			InfoDialogFragment dialog = showInfoDialog(R.string.error_network_zh, R.string.error_network_en);
			dialog.setCancelable(false);
			dialog.setOnSelectListener(this);
			netErrorShown.set(true);
		}
	}

	@Override
	public void onSelect(int type, boolean yes) {
		netErrorShown.set(false);//reset
	}


	@Override
	public void onFirstTimeInitUI() {

	}

	public void showTutorial()
	{
		if (tutorial != null) {
			tutorial.setVisibility(View.VISIBLE);
		}
	}

	public void hideTutorial()
	{
		if (tutorial != null) {
			tutorial.setVisibility(View.GONE);
		}
	}

	/**
	 * Only starts a fade-out. The view is hidden and released in onAnimationEnd once
	 * aniFastFadeout2's first child ends.
	 */
	public void dismissTutorial()
	{
		if (tutorial.getVisibility() == View.VISIBLE)
		{
			aniFastFadeout2 = loadFastFadeout(aniFastFadeout2);
			tutorial.startAnimation(aniFastFadeout2);
		}
	}

	/**
	 * Stays true while the inflated view exists, even after hideTutorial has only made it GONE.
	 */
	public boolean isShowingTutorial()
	{
		return tutorial != null;
	}

	@Override
	public SparseArray<Object> getCapabilities() {
		SparseArray<Object> cap = new SparseArray<Object>();

		cap.put(CAP_DEBUG, false);
		cap.put(CAP_ANALYTICS, true);

		cap.put(CAP_STRICT, false);
		cap.put(CAP_HANDLE_FIRST_TIME_SETUP, true);
		hideStatusBar();

		return cap;
	}

	protected void hideStatusBar() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// OR-ing in the flag turns full screen on and leaves the other window flags unchanged.
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);

	}

	protected void showStatusBar() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// AND-ing with the complement clears only the full-screen bit.
		attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public boolean onActivityCreate(Bundle savedInstanceState)
	{
		ApplicationSettings.track(this, R.string.analytic_screen_main_screen);

		// The SDK is initialised before the CallbackManager and ShareDialog below are created and
		// registered.
		FacebookSdk.sdkInitialize(this.getApplicationContext());

		callbackManager = CallbackManager.Factory.create();
	    canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
	    shareDialog = new ShareDialog(this);
	    shareDialog.registerCallback(callbackManager, shareCallback);
		// A successful login runs the pending share, and a cancel drops it. An error drops it only
		// for authorization failures, so after other errors pendingAction stays set.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
	        @Override
	        public void onSuccess(LoginResult loginResult) {
	            handlePendingAction();
	        }

	        @Override
	        public void onCancel() {
	            if (pendingAction != PendingAction.NONE) {
	                pendingAction = PendingAction.NONE;
	            }
	        }

	        @Override
	        public void onError(FacebookException exception) {
	            if (pendingAction != PendingAction.NONE
	                    && exception instanceof FacebookAuthorizationException) {
	                pendingAction = PendingAction.NONE;
	            }
	        }

	    });

		canCommit = true;

		// From Lollipop on, the recents entry uses the theme's primary color and the overview
		// bitmap.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			 TypedValue typedValue = new TypedValue();
			 getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
			 int color = typedValue.data;
			 Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.overview);

			 setTaskDescription(new ActivityManager.TaskDescription(null, bm, color));

			bm.recycle();
		}

		app = (ApplicationSettings) getApplication();
		// The application object is initialised only once, on whichever activity creation first
		// finds it uninitialised.
		if(!app.isInited())
		{
			app.init();
		}

		// Storage that is mounted or still being checked is accepted. Anything else shows the
		// toast and returns false.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING))
		{
			Toast.makeText(this, "請先插入SD卡後再啟動本程式", Toast.LENGTH_LONG).show();
			return false;
		}
		else
		{
			// The image cache bound is set only when storage is usable.
			GlobalImageCache.setMaxCache(GlobalImageCache.getSuggestedCacheSize(this, 12));
		}

		setDefaultOrientation();

		return true;
	}

	/**
	 * Takes a snapshot of the action and resets it before acting, so a nested call sees NONE.
	 * pendingContent is set to null afterwards in every case.
	 */
	private void handlePendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case NONE:
                break;
            case POST_STATUS_UPDATE:
                postStory(pendingContent);
                break;
        }
        pendingContent = null;
    }
	/**
	 * Picks one of three paths. It shows the share dialog when it can, posts directly through
	 * ShareApi for a logged-in profile with publish permission, and otherwise saves the content as
	 * pending.
	 */
	private void postStory(ShareLinkContent content) {
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(this.getApplicationContext());
		}

        Profile profile = Profile.getCurrentProfile();
        if (canPresentShareDialog) {
            shareDialog.show(content);
        } else if (profile != null && hasPublishPermission()) {
            // The user is logged in and has the permissions we need.
            ShareApi.share(content, null);
        } else {
            // We need to get new permissions, then complete the action when we get called back.
            pendingAction = PendingAction.POST_STATUS_UPDATE;
            pendingContent = content;
        }
    }
    /**
     * False when there is no token. Otherwise the result depends on whether the token's permission
     * set contains publish_actions.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains(PERMISSION);
    }

    /**
     * Stores the content first so handlePendingAction can find it. With a token that has the
     * permission it posts at once. With a token but no permission it asks LoginManager for it, and
     * the login callback posts later. With no token it posts only if the share dialog can show;
     * otherwise the content stays pending.
     */
    public void performPublish(ShareLinkContent content)
	{
        pendingContent = content;

		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(this.getApplicationContext());
		}

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            pendingAction = PendingAction.POST_STATUS_UPDATE;
            if (hasPublishPermission()) {
                // We can do the action right away.
                handlePendingAction();
            } else {
                // We need to get new permissions, then complete the action when we get called back.
                LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList(PERMISSION));
            }

        } else {
            boolean allowNoToken = ShareDialog.canShow(ShareLinkContent.class);
            if (allowNoToken) {
                pendingAction = PendingAction.POST_STATUS_UPDATE;
                handlePendingAction();
            }
        }
    }
	/**
	 * A null or blank message returns early. showGeofenceWebview then stays set, so the location
	 * is tried again on the next onResume or hideLoading.
	 */
	private void handleGeofence(GeofenceLocation gl) {
		if ( gl.msg == null || gl.msg.trim().equals("")) {
			return;
		}

		// A null url means booking. For example, url null sends a BookingSetupFragment for the
		// theater, while a non-null url opens a HelpFragment on that url.
		boolean booking = gl.url == null;
		int type = booking? R.string.analytic_action_activate_booking : R.string.analytic_action_activate_url;

		ApplicationSettings.track(this, R.string.analytic_action_activate, gl.msg, gl.getTheaterData().getNameZh(), booking? R.string.analytic_screen_booking : R.string.analytic_screen_main_screen);
		ApplicationSettings.track(this, type, gl.msg, gl.getTheaterData().getNameZh(), type);

		// Clearing the pending flag stops later resumes from repeating this. hasGeofenceWebview
		// lets onBack pop this fragment when it is the only back-stack entry.
		showGeofenceWebview = false;
		hasGeofenceWebview = true;

		// Empties the back stack first, so the pushed fragment is the single entry that onBack's
		// count check expects.
		popToLastFragment();

		//handle it immediately
		Bundle args = new Bundle();
		BaseFragment frag;

		if (booking) {
			frag = new BookingSetupFragment(this);

			args.putInt(Config.ARG_DISPLAY_TYPE, Config.TYPE_DIRECT_BOOKING);
			args.putString("com.evvirel.ARG_DATA_ID", gl.getTheaterData().getId());
			if (gl.keyword != null ) {
				args.putString("fuzzy_search", gl.keyword);
			}
			args.putBoolean("geofencing_event", true);
			args.putString("geofencing_ticketdate", gl.ticketDate);
		} else {
			frag = new HelpFragment(this);

			args.putString("com.evvirel.vieshow.HELP_URL", gl.url);
			args.putBoolean("com.evvirel.vieshow.HELP_CLOSE", true);
			args.putBoolean("com.evvirel.vieshow.HELP_ACTIONBAR_CLOSE", true);

			args.putString("com.evvirel.vieshow.HELP_TITLE", gl.title);

			// Passed as a Serializable argument, so the exit behaviour survives fragment
			// recreation.
			args.putSerializable("OnExitListener", new HelpFragment.DefaultOnExitListener());
		}

		frag.setArguments(args);
		toFragment(frag);
	}

	/**
	 * Called when the geofence help page closes. Any tutorial deferred by onResume gets its chance
	 * here.
	 */
	public void onNotificationHelpFragmentExit() {
		hasGeofenceWebview = false;
		showTutorialAsNeccessary(shouldShowTutorial);
	}

	/**
	 * Unlike the page switch in onPostResume, this pushes onto the back stack, so back returns to
	 * the previous fragment.
	 */
	private void toFragment(BaseFragment frag) {
		currentFrag = frag;
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack(null);
		ft.replace(R.id.lay_frag, frag, frag.getClass().getSimpleName()).commit();

	}

	@Override
	public void onActivityRecreate()
	{

	}

	public void setDefaultOrientation()
	{
		// Sensor portrait allows both portrait directions. onBack restores it after the
		// full-screen image page.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	@Override
	public boolean onInitOrientationUI(Configuration newConfig, boolean fromSave)
	{
		return orientationListener != null && orientationListener.onOrientationChanged(newConfig, fromSave);
	}

	public void setOrientationListener(OrientationListener orientationListener)
	{
		this.orientationListener = orientationListener;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		canCommit = true;
		actionBarContainer.resetState();
		boolean shouldShowTutorialTemp = shouldShowTutorial;
		if (showLoading)
		{
			showLoading(false);
			showLoading = false;
		}
		else if (showGeofenceWebview){
			handleGeofence(geofenceLocation);

			shouldShowTutorialTemp = false;
		}

		showTutorialAsNeccessary(shouldShowTutorialTemp);
	}


	public void showTutorialAsNeccessary() {
		showTutorialAsNeccessary(shouldShowTutorial);
	}

	/**
	 * The preference counts down from Config.TUTORIAL_COUNT. For example, a stored 1 becomes 0,
	 * which is still ≥ 0, so the tutorial shows and 0 is saved. Next time 0 becomes -1 and nothing
	 * shows. The flag is cleared whether or not the tutorial showed.
	 */
	private void showTutorialAsNeccessary(boolean shouldShowTutorialTemp) {

		if (shouldShowTutorialTemp)
		{
			int count = pref.getInt("tutorial", Config.TUTORIAL_COUNT);
			if (--count >= 0)
			{
				ViewStub vs = (ViewStub)findViewById(R.id.stub_tutorial);
				// Inflating replaces the stub with the tutorial layout, and onClick compares
				// clicks against this view.
				tutorial = vs.inflate();
				((ImageView)tutorial.findViewById(R.id.tutotiral_main)).setImageDrawable(app.getDrawable2(R.drawable.a_2_01));
				((ImageView)tutorial.findViewById(R.id.tutotiral_list)).setImageDrawable(app.getDrawable2(R.drawable.a_2_02));
				((ImageView)tutorial.findViewById(R.id.tutotiral_booking)).setImageDrawable(app.getDrawable2(R.drawable.a_2_03));
				((ImageView)tutorial.findViewById(R.id.tutotiral_info)).setImageDrawable(app.getDrawable2(R.drawable.a_2_04));
				((ImageView)tutorial.findViewById(R.id.tutotiral_prev)).setImageDrawable(app.getDrawable2(R.drawable.a_2_05));
				((ImageView)tutorial.findViewById(R.id.tutotiral_finger)).setImageDrawable(app.getDrawable2(R.drawable.a_2_06));
				((ImageView)tutorial.findViewById(R.id.tutotiral_next)).setImageDrawable(app.getDrawable2(R.drawable.a_2_07));
				tutorial.setOnClickListener(this);

				pref.edit().putInt("tutorial", count).apply();
			}
			shouldShowTutorial = false;
		}

	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The pending-geofence flag is written before the base class saves the rest of the state.
		outState.putBoolean("showGeofenceWebview", showGeofenceWebview);
		super.onSaveInstanceState(outState);
		// From here on, commits could lose state, so canCommit() reports false until resume or
		// restore.
		canCommit = false;

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		canCommit = true;
	}

	public boolean canCommit()
	{
		return canCommit;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwards results to the Facebook CallbackManager, which drives the login and share
	    // callbacks registered in onActivityCreate.
	    callbackManager.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onPostResume()
	{
		if (app.isPageSwitched())
		{
			//1. remove all FragmentBooking in backstack
			app.setFragniDisabled(true);
			// Passing null with POP_BACK_STACK_INCLUSIVE pops every entry synchronously. Fragment
			// animations are disabled only around this call.
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			app.setFragniDisabled(false);

			if (profileFrag != null)
			{
				getSupportFragmentManager().beginTransaction().remove(profileFrag).commit();
				profileFrag = null;
			}

			BaseFragment frag = null;
			//2. load new fragment here
			switch (app.getCurrentPage())
			{
				case MenuFragment.MENU_BOOKING:
					// Booking opens only if the current fragment allows it. Otherwise the page is
					// restored and frag stays null, so the displayed fragment is kept.
					if (currentFrag != null && currentFrag.checkAllowBooking())
					{
						frag = new BookingSetupFragment(this);
						Bundle args = new Bundle();
						args.putInt(Config.ARG_DISPLAY_TYPE, Config.TYPE_DIRECT_BOOKING);
						frag.setArguments(args);
					}
					else
					{
						app.restorePage();//放棄切頁
					}
					break;
				case MenuFragment.MENU_SHOWING://電影
					frag = new PosterFragment(this);
					Bundle args = new Bundle();
					args.putInt(Config.ARG_DISPLAY_TYPE, Config.TYPE_SHOWING);
					frag.setArguments(args);
					break;
				case MenuFragment.MENU_UPCOMING://院線影片
					frag = new PosterFragment(this);
					args = new Bundle();
					args.putInt(Config.ARG_DISPLAY_TYPE, Config.TYPE_UPCOMING);
					frag.setArguments(args);
					break;
				case MenuFragment.MENU_THEATERS://即將上映
					frag = new PosterFragment(this);
					args = new Bundle();
					args.putInt(Config.ARG_DISPLAY_TYPE, Config.TYPE_THEATER);
					frag.setArguments(args);
					break;
				case MenuFragment.MENU_RATING_SHOWING://人氣即時排行
					frag = new RankingListFragment();
					args = new Bundle();
					args.putInt(Config.RATING_TYPE, Config.RATING_SHOWING);
					frag.setArguments(args);
					break;
				case MenuFragment.MENU_RATING_UPCOMING://排行榜
					frag = new RankingListFragment();
					args = new Bundle();
					args.putInt(Config.RATING_TYPE, Config.RATING_UPCOMING);
					frag.setArguments(args);
					break;
				case MenuFragment.SUB_FAVORITE://我的最愛
					frag = new FavoriteFragment(this);
					break;
				case MenuFragment.SUB_RECORDS://詢問紀錄
					frag = new RecordsFragment(this);
					break;
				case MenuFragment.SUB_MOVIE_EVENTS://活動
					frag = new EventsFragment(this);
					args = new Bundle();
					args.putInt(EventsFragment.EVENT_TYPE, EventData.TYPE_MOVIE);
					frag.setArguments(args);
					break;
				case MenuFragment.SUB_THEATER_EVENTS://優惠
					frag = new EventsFragment(this);
					args = new Bundle();
					args.putInt(EventsFragment.EVENT_TYPE, EventData.TYPE_THEATER);
					frag.setArguments(args);
					break;
				case MenuFragment.SUB_SETTING:
					frag = new SettingFragment(this);
					break;
				case MenuFragment.SUB_HELP:
					frag = new HelpFragment(this);
					args = new Bundle();
					args.putInt("com.evvirel.vieshow.HELP_URL_ID", R.string.url_info_k2);
					args.putBoolean("com.evvirel.vieshow.HELP_CLOSE", true);
					args.putBoolean("com.evvirel.vieshow.HELP_ACTIONBAR_CLOSE", false);
					// The title comes from index 1 of setting_items, and the developer page below
					// uses index 3.
					args.putString("com.evvirel.vieshow.HELP_TITLE", getResources().getStringArray(R.array.setting_items)[1]);
					frag.setArguments(args);
					break;
				case MenuFragment.SUB_DEV_TEAM:
					frag = new HelpFragment(this);
					args = new Bundle();
					args.putInt("com.evvirel.vieshow.HELP_URL_ID", R.string.url_info_k4);
					args.putBoolean("com.evvirel.vieshow.HELP_CLOSE", true);
					args.putBoolean("com.evvirel.vieshow.HELP_ACTIONBAR_CLOSE", false);
					args.putString("com.evvirel.vieshow.HELP_TITLE", getResources().getStringArray(R.array.setting_items)[3]);
					frag.setArguments(args);
					break;
				default:
					throw new IllegalStateException();
			}

			//switch page
			if (frag != null)
			{
				// The outgoing fragment is invalidated before it is replaced.
				if (currentFrag != null)
					currentFrag.invalidate();

				currentFrag = frag;
				FragmentManager fm = getSupportFragmentManager();
				// Not added to the back stack, so the new page becomes the root.
				// commitAllowingStateLoss does not throw if the state has already been saved.
				fm.beginTransaction().replace(R.id.lay_frag, frag, frag.getClass().getSimpleName()).commitAllowingStateLoss();
			}
		}

		super.onPostResume();
	}

	public InfoDialogFragment showInfoDialog(int textIdZh, int textIdEn)
	{
		return showInfoDialog(getString(textIdZh), getString(textIdEn));
	}

	public InfoDialogFragment showInfoDialog(int textIdZh, int textIdEn, int delay)
	{
		return showInfoDialog(getString(textIdZh), getString(textIdEn), delay);
	}

	public InfoDialogFragment showInfoDialogAdditional(String textZh, String textEn)
	{
		// additive is set only for this one call, so that the existing "dialog" fragment is kept
		// rather than replaced. Both dialogs share that tag.
		additive = true;
		InfoDialogFragment idf = showInfoDialog(textZh, textEn, 0);
		additive = false;
		return idf;
	}

	public InfoDialogFragment showInfoDialog(String textZh, String textEn)
	{
		return showInfoDialog(textZh, textEn, 0);
	}

	/**
	 * The delay is passed to the dialog under the key "type". An existing fragment tagged "dialog"
	 * is removed first unless additive is set, so normally only one info dialog is shown.
	 */
	public InfoDialogFragment showInfoDialog(String textZh, String textEn, int delay)
	{
		app.playDialog();

		InfoDialogFragment idf = new InfoDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("text_zh", textZh);
		bundle.putString("text_en", textEn);
		bundle.putInt("type", delay);
		idf.setArguments(bundle);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null && !additive) {
	        ft.remove(prev);//remove
	    }
	    idf.show(ft, "dialog");

	    return idf;
	}

	public ProgressDialogFragment showProgressDialog(int textIdZh, int textIdEn)
	{
		return showProgressDialog(getString(textIdZh), getString(textIdEn));
	}

	public ProgressDialogFragment showProgressDialog(int textIdZh, int textIdEn, int delay)
	{
		return showProgressDialog(getString(textIdZh), getString(textIdEn), delay);
	}

	public ProgressDialogFragment showProgressDialog(String textZh, String textEn)
	{
		return showProgressDialog(textZh, textEn, 0);
	}

	/**
	 * Uses its own tag, "dialog_progress", so a progress dialog and an info dialog can be shown
	 * together. An older progress dialog is always replaced.
	 */
	public ProgressDialogFragment showProgressDialog(String textZh, String textEn, int delay)
	{
		app.playDialog();

		ProgressDialogFragment pdf = new ProgressDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("text_zh", textZh);
		bundle.putString("text_en", textEn);
		bundle.putInt("type", delay);
		pdf.setArguments(bundle);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog_progress");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    pdf.show(ft, "dialog_progress");

	    return pdf;
	}


	public void showLoading(boolean opaque)
	{
		if (vLayLoading == null)
		{
			showLoading = true;
		}
		else if (vLayLoading.getVisibility() != View.VISIBLE)
		{
			vLayLoading.setVisibility(View.VISIBLE);
			if (bLoading[0] == null) bLoading[0] = app.getBitmap(R.drawable.loading_1);
			if (bLoading[1] == null) bLoading[1] = app.getBitmap(R.drawable.loading_2);
			if (bLoading[2] == null) bLoading[2] = app.getBitmap(R.drawable.loading_3);
			if (bLoading[3] == null) bLoading[3] = app.getBitmap(R.drawable.loading_4);
			if (bLoading[4] == null) bLoading[4] = app.getBitmap(R.drawable.loading_5);
			// Each showing restarts the rotation at frame 0.
			loadingLeadingIcon = 0;
			vLoadingFilter.setImageBitmap(app.getBitmap(R.drawable.a_1_04a));
			vLoadingLogo.setImageBitmap(app.getBitmap(R.drawable.a_1_02));
			vLoading1.setImageBitmap(bLoading[0]);
			vLoading2.setImageBitmap(bLoading[1]);
			vLoading3.setImageBitmap(bLoading[2]);

			if (opaque)
			{
				vLayLoading.setBackgroundResource(R.drawable.a_1_03);
			}
			else
			{
				vLoadingLogo.setVisibility(View.INVISIBLE);
				vLoadingCopyright.setVisibility(View.INVISIBLE);
				vLayLoading.setBackgroundColor(0xA7000000);
			}

			// Starts the frame cycle. MainHandler re-posts itself for as long as the overlay stays
			// visible.
			handler.sendEmptyMessageDelayed(MainHandler.MSG_LOADING_ANIMATE, LOADING_ANIMATE_INTERVAL);

			if (currentFrag != null) {
				// The current fragment is told, here and in hideLoading, whenever the overlay
				// changes state.
				currentFrag.checkAnimation(app);
			}
		}
	}

	/**
	 * Stops the view animations and the pending tick, then releases the overlay at once. A pending
	 * geofence is handled even when the overlay was not visible.
	 */
	public void hideLoading()
	{
		if (vLayLoading.getVisibility() == View.VISIBLE)
		{
			vLoading1.clearAnimation();;
			vLoading2.clearAnimation();;
			vLoading3.clearAnimation();;
			vLoading4.clearAnimation();;
			handler.removeMessages(MainHandler.MSG_LOADING_ANIMATE);
			hideLoadingAnimationEnded();

			if (currentFrag != null) {
				currentFrag.checkAnimation(app);
			}
		}

		if (showGeofenceWebview) {
			handleGeofence(geofenceLocation);
		}

	}

	/**
	 * A new set is loaded only on the first call. The listener goes on the first child, and
	 * onAnimationEnd matches that child against the ended animation.
	 */
	private AnimationSet loadFastFadeout(AnimationSet ani)
	{
		if (ani == null)
		{
			ani = (AnimationSet)AnimationUtils.loadAnimation(this, R.anim.fade_out_fast);
			ani.getAnimations().get(0).setAnimationListener(this);
		}
		return ani;
	}

	public boolean isLoading()
	{
		// && binds tighter than ||, so this is true when a request is deferred or when the overlay
		// is visible.
		return showLoading || vLayLoading != null && vLayLoading.getVisibility() == View.VISIBLE;
	}

	/**
	 * A new screen restarts the two-press exit count.
	 */
	public void setNewFragment(BaseFragment frag)
	{
		currentFrag = frag;
		backGuardShown = false;
	}

	public void setDialog(boolean hasDialog)
	{
		this.hasDialog = hasDialog;
	}

	@Override
	public boolean onBack()
	{
		if (hasGeofenceWebview && getSupportFragmentManager().getBackStackEntryCount() == 1) {
			hasGeofenceWebview = false;
			popFragment();
			showTutorialAsNeccessary(shouldShowTutorial);
		}
		else
		{
			getResources().getDisplayMetrics();
			if (!currentFrag.onBack())
			{
				if (hasDialog)
				{
					hasDialog = false;
					return super.onBack();
				}

				// Each of these screens gives back to the base class. A HelpFragment does so only
				// when it is not the sole back-stack entry.
				if (currentFrag instanceof ShowingFragment || currentFrag instanceof ImageListFragment || currentFrag instanceof FullScreenImageFragment || currentFrag instanceof BookingSetupFragment
					|| currentFrag instanceof BookingFragment
					|| currentFrag instanceof TheatersFragment || currentFrag instanceof TheatersInfoTicketFragment || currentFrag instanceof ProfileFragment
					|| currentFrag instanceof HelpFragment
					|| currentFrag instanceof AdFragment
					|| currentFrag instanceof EventsFragment2
					|| currentFrag instanceof EventDetailFragment)
				{
					// The full-screen image page may have allowed other orientations, so portrait
					// is restored. That page also plays no back sound.
					if (currentFrag instanceof FullScreenImageFragment) setDefaultOrientation();
					if (!(currentFrag instanceof FullScreenImageFragment)) {
						currentFrag.playSound();
					}

					// A HelpFragment with one or no entries falls through to the exit guard.
					if (!(currentFrag instanceof HelpFragment) || getSupportFragmentManager().getBackStackEntryCount() > 1)
					{
						return super.onBack();//由fragment自行處理, 不用下面的前後按兩次才退出程式
					}
				}
				else if (currentFrag.hasDialog())
				{
					currentFrag.popDialog();
					return super.onBack();
				}
				else if (tutorial != null)
				{
					dismissTutorial();
					return true;
				}

				// The first press only warns, and the second one finishes the activity.
				if (backGuardShown) {
					finish();
				} else {
					backGuardShown = true;
					Toast.makeText(this, R.string.back_again_to_exit, Toast.LENGTH_SHORT).show();
				}
			}
		}

		return true;
	}

	public void resetBackGuard()
	{
		backGuardShown = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		app.cleanupTheme();
		cleanup();
	}

	/**
	 * Runs when the data directory's total exceeds MAX_FILE_CACHE_SIZE. A background thread then
	 * deletes plain files in the cache directory, oldest first, until the cache total is at or
	 * below CLEAN_TO_CACHE_SIZE. RuntimeExceptions on that thread are only printed.
	 */
	private void cleanup()
	{
		if (Util.getTotalSize(app.getDataDir()) > Config.MAX_FILE_CACHE_SIZE)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						long size = Util.getTotalSize(app.getCacheDir());
						ArrayList<File> flist = new ArrayList<File>();
						// Only plain files directly in the cache directory can be deleted.
						for (File file: app.getCacheDir().listFiles())
						{
							if (file.isFile()) flist.add(file);
						}
						// newest first, so the oldest files are removed from the end
						Collections.sort(flist, new Comparator<File>()
						{
							public int compare(File lhs, File rhs)
							{
								long l = lhs.lastModified();
								long r = rhs.lastModified();
								// Sorts in descending order of modification time. For example, lhs
								// modified at 100 and rhs at 200 returns 1, so the newer rhs comes
								// first and the oldest file ends up last.
								return r > l ? 1 : (r < l ? -1 : 0);
							}
						});
						// For example, size 50 and target 30: removing the oldest file of 15
						// leaves 35, and removing the next of 10 leaves 25, which stops the loop.
						while (size > Config.CLEAN_TO_CACHE_SIZE)
						{
							File f = flist.get(flist.size() - 1);
							size -= f.length();
							f.delete();
							flist.remove(flist.size() - 1);
						}
					}
					catch (RuntimeException re)
					{
						re.printStackTrace();
					}
				}
			}.start();
		}
	}

	public ActionBarContainer getActionBarContainer()
	{
		return actionBarContainer;
	}

	public void popToLastFragment()
	{
		// Keeps popping until popFragment reports at most one entry, or returns false because the
		// activity is paused. popBackStack only queues its pop, so each one is run before the
		// count is read again; the last one, queued with one entry left, empties the stack.
		while (popFragment(true, 1))
		{
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	public boolean popFragment()
	{
		return popFragment(true, 0);
	}

	public boolean popFragment(boolean playSound)
	{
		return popFragment(playSound, 0);
	}

	/**
	 * Does nothing and returns false while paused. The count is read right after popBackStack
	 * queues its pop, so it still includes the entry being popped. For example, 3 entries with max
	 * 0 returns true.
	 */
	public boolean popFragment(boolean playSound, int max)
	{
		if (!paused)
		{
			if (playSound)
			{
				currentFrag.playSound();
			}
			getSupportFragmentManager().popBackStack();
			return getSupportFragmentManager().getBackStackEntryCount() > max;
		}
		else
		{
			return false;
		}
	}

	public void setProfileFrag(BaseFragment frag)
	{
		profileFrag = frag;
	}

	public void setContentFullScreen(boolean fullScreen)
	{
		// GONE gives up the layout space for full screen. INVISIBLE hides the top but keeps its
		// space.
		findViewById(R.id.content_top).setVisibility(fullScreen? View.GONE: View.INVISIBLE);
	}

	@Override
	public void onClick(View v)
	{
		// The overlay has a listener only so that it takes taps, which then do nothing, rather
		// than letting them reach the views below.
		if (v == tutorial)
		{
			dismissTutorial();
		}
		else if (v == vLayLoading)
		{
		}
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		if (aniFastFadeout != null && aniFastFadeout.getAnimations().get(0) == animation)
		{
			hideLoadingAnimationEnded();
		}
		else if (aniFastFadeout2 != null && aniFastFadeout2.getAnimations().get(0) == animation)
		{
			if (tutorial != null)
			{
				tutorial.setVisibility(View.GONE);
				// The view is removed from its parent by a later handler message, not inside this
				// callback.
				handler.sendEmptyMessage(MainHandler.MSG_REMOVE_TUTORIAL);
				tutorial.clearAnimation();
				tutorial = null;
			}
		}
		else
		{
			// Shifts the frames one step. At index 0 the views show frames 0,1,2,3, and at index 1
			// they show 1,2,3,4. At index 4 the last view gets (4+3)%5 = 2.
			++loadingLeadingIcon;
		}

	}

	/**
	 * Clears the overlay background, hides the overlay, and drops the logo and filter bitmaps from
	 * their views.
	 */
	private void hideLoadingAnimationEnded()
	{
		vLayLoading.setBackgroundDrawable(null);
		vLayLoading.setVisibility(View.GONE);
		BitmapDrawable bm = (BitmapDrawable) vLoadingLogo.getDrawable();
		if (bm != null && bm.getBitmap() != null) vLoadingLogo.setImageBitmap(null);
		bm = (BitmapDrawable) vLoadingFilter.getDrawable();
		if (bm != null && bm.getBitmap() != null) vLoadingFilter.setImageBitmap(null);
		if (bLoading[0] == null)
		{
			vLoading1.setImageBitmap(null);
			vLoading2.setImageBitmap(null);
			vLoading3.setImageBitmap(null);
			vLoading4.setImageBitmap(null);
			for (int i = 0; i < bLoading.length; ++i)
			{
				if (bLoading[i] != null)
				{
					bLoading[i] = null;
				}
			}
		}
	}

	@Override
	public void onBackStackChanged()
	{
		// currentFrag is updated only when the container holds a BaseFragment. Otherwise it keeps
		// its old value.
		if (getSupportFragmentManager().findFragmentById(R.id.lay_frag) instanceof BaseFragment)
		{
			currentFrag = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.lay_frag);
		}
	}

	/**
	 * Holds the activity only weakly, so delayed loading ticks do not keep a destroyed activity
	 * alive. A message that arrives after the activity has been collected is dropped.
	 */
	@SuppressLint("HandlerLeak")
	private static class MainHandler extends Handler
	{
		static final int MSG_LOADING_ANIMATE = 0;
		static final int MSG_REMOVE_TUTORIAL = 1;

		final WeakReference<MainActivity> actRef;

		public MainHandler(MainActivity act)
		{
			actRef = new WeakReference<MainActivity>(act);
		}

		@Override
		public void handleMessage(Message msg)
		{
			MainActivity act = actRef.get();
			if (act != null)
			{
				switch (msg.what)
				{
				case MSG_LOADING_ANIMATE:
					// Each view shows the frame one step ahead of the previous view, wrapping
					// modulo the 5 frames.
					act.vLoading1.setImageBitmap(act.bLoading[act.loadingLeadingIcon % 5]);
					act.vLoading2.setImageBitmap(act.bLoading[(act.loadingLeadingIcon + 1) % 5]);
					act.vLoading3.setImageBitmap(act.bLoading[(act.loadingLeadingIcon + 2) % 5]);
					act.vLoading4.setImageBitmap(act.bLoading[(act.loadingLeadingIcon + 3) % 5]);
					act.vLoading1.startAnimation(act.fadeOut);
					act.vLoading2.startAnimation(act.slideLeft);
					act.vLoading3.startAnimation(act.slideLeft);
					act.vLoading4.startAnimation(act.fadeIn);

					// Clearing and re-posting keeps exactly one tick pending, and the cycle stops
					// once the overlay is no longer visible.
					removeMessages(MSG_LOADING_ANIMATE);
					if(act.vLayLoading.getVisibility() == View.VISIBLE)
						sendEmptyMessageDelayed(MSG_LOADING_ANIMATE, LOADING_ANIMATE_INTERVAL);
					break;
				case MSG_REMOVE_TUTORIAL:
					((ViewGroup) act.findViewById(R.id.lay_base)).removeView(act.tutorial);
					break;
				}
			}
		}
	}

	@Override
	public void onIBeaconServiceConnect() {

	}

}
