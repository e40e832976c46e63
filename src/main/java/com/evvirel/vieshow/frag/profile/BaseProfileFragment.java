/*
 * Shared base for the login screens. It wires the two sign-up buttons and the exit button, turns
 * sign-up clicks into confirm dialogs, and opens the chosen sign-up page in a browser when the
 * user confirms. It is also the completion listener for network tasks: success goes to the
 * subclass's handleOnSucceed, and failure goes to the static handleOnFailed, which hands off to
 * ProfileFragment's version. Subclasses call setupView from their createView and override onClick
 * and onSelect, calling super so the shared buttons and dialog types 0 and 1 keep working.
 */
package com.evvirel.vieshow.frag.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalTask;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.frag.BaseFragment;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment;
import com.evvirel.vieshow.frag.dialogs.ConfirmDialogFragment;

public abstract class BaseProfileFragment extends BaseFragment implements View.OnClickListener, 
		BaseDialogFragment.OnSelectListener, DataRetrievalTask.OnCompletedListener<Void> {
	
	/**
	 * Callback told whether the user ended up logged in after a login attempt.
	 */
	public interface OnLoggedInListener {
		
		public void onLoggedIn(boolean logged);
	}
	
	public static void handleOnFailed(final BaseFragment frag, final DataRetrievalManager.DataType id,
			final Object errorDetail) {
		handleOnFailed(frag, id, errorDetail, null);
	}
	
	/**
	 * Always routes to ProfileFragment.handleOnFailed, whatever the concrete fragment, so the
	 * failure dialogs are chosen there for every caller of this method.
	 */
	public static void handleOnFailed(final BaseFragment frag, final DataRetrievalManager.DataType id,
			final Object errorDetail, final BaseDialogFragment.OnSelectListener listener) {
		ProfileFragment.handleOnFailed(frag, id, errorDetail, listener);
	}
	
	/**
	 * These are kept as fields so onClick can tell the clicked view by reference. They stay null
	 * until setupView runs, and until then no click matches them.
	 */
	private ImageButton signupIshow;
	
	private ImageButton signupVieshow;
	private View exit;
	/**
	 * Set once state has been saved and cleared when the fragment resumes. In between the exit
	 * button does nothing.
	 */
	protected boolean stateSaved;
	
	/**
	 * Set through setOnLoggedInListener and may stay null; ProfileFragment and
	 * ProfileFragmentNonMember check it before use.
	 */
	protected OnLoggedInListener loggedInlistener;
	public BaseProfileFragment(final MainActivity main) {
		super(main);
	}

	public BaseProfileFragment(final MainActivity main, final boolean actionbar, final boolean addRightBar) {
		super(main, actionbar, addRightBar, false);
	}

	@Override
	protected boolean isDefaultBg() {
		return false;
	}

	@Override
	protected String getActionbarTitle() {
		return null;
	}

	@Override
	protected void setupActionbar() {	
		
	}
	
	/**
	 * Must run before clicks are handled. It caches the application object in app, which
	 * subclasses read right after calling super, and it assigns the button fields. The root view
	 * also gets this as its click listener, so background taps reach onClick but match no branch.
	 */
	protected void setupView(final View view) {
		this.app = (ApplicationSettings) this.getActivity().getApplication();
		
		view.setBackgroundColor(getResources().getColor(R.color.tutorial_bg));
		view.setOnClickListener(this);
		
		view.findViewById(R.id.lay_login).setBackgroundDrawable(getDrawable(R.drawable.k1_2_01));
		
		((ImageView) view.findViewById(R.id.exit)).setImageDrawable(getBackButtonDrawable());
		
		view.findViewById(R.id.login_data).setBackgroundDrawable(getDrawable(R.drawable.k1_2_02));
		
		signupIshow = (ImageButton) view.findViewById(R.id.signup_ishow);
		signupIshow.setBackgroundDrawable(getButtonBg());
		signupIshow.setImageDrawable(getDrawable(R.drawable.k1_2_06_02));
		signupIshow.setOnClickListener(this);
		
		signupVieshow = (ImageButton) view.findViewById(R.id.signup_vieshow);
		signupVieshow.setBackgroundDrawable(getButtonBg());
		signupVieshow.setImageDrawable(getDrawable(R.drawable.k1_2_06_01));
		signupVieshow.setOnClickListener(this);
		
		exit = view.findViewById(R.id.exit);
		exit.setOnClickListener(this);
	}

	public void setOnLoggedInListener(final OnLoggedInListener loggedInlistener) {
		this.loggedInlistener = loggedInlistener;
	}

	@Override
    public void onSucceed(final DataRetrievalManager.DataType id, final Void result) {
		// The subclass decides how to report a finished task; it receives the current listener,
		// which may be null.
		handleOnSucceed(this, loggedInlistener, id, result);
    }

	public abstract void handleOnSucceed(final BaseProfileFragment frag, final OnLoggedInListener listener, 
			final DataRetrievalManager.DataType id, final Void result);
	
	@Override
    public void onFailed(final DataRetrievalManager.DataType id, final Object errorDetail) {
		handleOnFailed(this, id, errorDetail);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		stateSaved = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		stateSaved = false;
	}

	@Override
	public void onClick(final View v) {
		if(v == signupIshow) {
			// Types 0 and 1 are the keys onSelect uses to pick the sign-up URL. Subclasses need
			// other numbers for their own dialogs, as ProfileFragment does with 2.
			showConfirmDialog(0, "是否要離開APP，使用瀏覽器造訪桌機版申請網頁？", "OPEN DESKTOP OFFICAL WEBSITE WITH BROWER?", this);
		} else if(v == signupVieshow) {
			showConfirmDialog(1, "是否要離開APP，使用瀏覽器造訪桌機版申請網頁？", "OPEN DESKTOP OFFICAL WEBSITE WITH BROWER?", this);
		} else if(v == exit) {
			// Skipped between onSaveInstanceState and onResume, so the fragment is not finished
			// while its state is saved.
			if(!stateSaved) {
				finish();
			}
		}
	}
	
	/**
	 * Returns null when detached, so callers that use the result must check it. The dialog carries
	 * its type and both texts in its arguments and replaces whatever cdf held. The listener is set
	 * after show and later gets onSelect with that same type.
	 */
	@Override
	public BaseDialogFragment showConfirmDialog(final int type, 
			final String zh, final String en, final BaseDialogFragment.OnSelectListener listener) {
		if (!isAttached()) {
			return null;
		}
		
    	cdf = new ConfirmDialogFragment();
        Bundle b = new Bundle();
        b.putInt("type", type);
        b.putString("text_zh", zh);
        b.putString("text_en", en);
        cdf.setArguments(b);
        
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        cdf.show(ft, "dialog");
        cdf.setOnSelectListener(listener);
        return cdf;
    }
	
	@Override
	public void onSelect(final int type, final boolean yes) {
		// Only a confirmed choice acts. Unknown types fall through so subclasses can handle their
		// own after calling super. Each branch opens a URL from a string resource with a VIEW
		// intent, which leaves the app for a browser.
		if(yes) {
			if(type == 0) {
				Uri uri = Uri.parse(getResources().getString(R.string.url_ishow_member));
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(intent);
			} else if(type == 1) {
				Uri uri = Uri.parse(getResources().getString(R.string.url_standard_member));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
	}

}
