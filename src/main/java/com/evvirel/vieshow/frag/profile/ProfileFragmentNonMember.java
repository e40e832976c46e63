/*
 * Guest login screen. Only a name and phone are entered, and a valid pair is stored locally and
 * marked as a logged-in non-member, with no network request. The listener is told true right away,
 * and the screen closes. It shares setup, the sign-up buttons and exit with the base class, and
 * applies the same phone rule as ProfileFragment. Because this screen queues no task, its result
 * handlers have nothing to do.
 */
package com.evvirel.vieshow.frag.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.evvirel.config.Config;
import com.evvirel.net.DataRetrievalManager;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.frag.BaseFragment;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment;

public class ProfileFragmentNonMember extends BaseProfileFragment {
	
	private EditText name;
	private EditText phone;
	
	private ImageButton loginLogout;
	
	public ProfileFragmentNonMember() {
		this(MainActivity.instance);
	}
	
	public ProfileFragmentNonMember(final MainActivity main) {
		super(main);
	}

	@Override
	public View createView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_profile_nonmember, container, false);
		setupView(v);
		// Shown on every view creation, as on the member screen.
		showInfoDialog(R.string.notice_phone_zh, R.string.notice_phone_en);
		return v;
	}
	
	@Override
	public void finish() {
		super.finish();
		InputMethodManager imm = (InputMethodManager) main.getSystemService(
				  Context.INPUT_METHOD_SERVICE);
		// name is assigned in setupView, so finish must not run before the view exists.
		imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
	}

	@Override
	protected void setupView(final View view) {
		super.setupView(view);
		
		name = (EditText) view.findViewById(R.id.profile_name);
		name.setBackgroundDrawable(getDrawable(R.drawable.k1_2_03));
		if(app.getUserName() != null) {
			name.setText(app.getUserName());
		}
		name.requestFocus();
		
		phone = (EditText) view.findViewById(R.id.profile_phone);
		phone.setBackgroundDrawable(getDrawable(R.drawable.k1_2_03));
		if(app.getUserPass() != null) {
			phone.setText(app.getUserPhone());
		}
		loginLogout = (ImageButton) view.findViewById(R.id.login_logout);
		loginLogout.setBackgroundDrawable(getButtonBg());
		loginLogout.setOnClickListener(this);
		setupLogInOutButton(view);
	}

	private void setupLogInOutButton(final View view) {
		loginLogout.setImageDrawable(getDrawable(R.drawable.k1_2_05_01));
	}
	
	@Override
	public void onClick(final View v) {
		super.onClick(v);
		if(v == loginLogout) {
			performLogInOut();
		}
	}

	private void performLogInOut() {
		String strName = name.getText().toString().trim();
		String strPhone = phone.getText().toString().trim();
		
		// Only the name is required; an empty name returns with no dialog.
		if(strName.equals("")) {
			return;
		}
		
		boolean phoneFail = false;
		// The phone must be 9 to 11 digits with a leading 0. For example, 012345678 passes with 9
		// digits, and 0123456789012 fails with 13.
		if(strPhone.length() < 9 || strPhone.length() > 11) {
			phoneFail = true;
		}
		for(int i = 0; i < strPhone.length(); i++) {
			if(strPhone.charAt(i) < '0' || strPhone.charAt(i) > '9') {
				phoneFail = true;
				break;
			}
		}
		if(strPhone.length() > 1) {
			if(strPhone.charAt(0) != '0') {
				phoneFail = true;
			}
		}
		if(phoneFail) {
			showInfoDialog("請填手機或市話，市話請加區域碼。", "Enter your TEL number(with area code) or Mobile number.");
			return;
		}
		// Uses the two-argument setUser, so no password is stored for a guest.
		app.setUser(strName, strPhone);
		// Login state and user type are set directly, because no server check takes place.
		app.setLoggedIn(true);
		app.setUserType(Config.USER_NONMEMBER);
		
		if(loggedInlistener != null) {
			loggedInlistener.onLoggedIn(true);
		}
		
		// Closing also hides the keyboard through this class's finish.
		finish();
	}

	@Override
	public void handleOnSucceed(final BaseProfileFragment frag, final OnLoggedInListener listener, 
			final DataRetrievalManager.DataType id, final Void result) {
		
	}
	
	/**
	 * Being static, this method is chosen only by calls that name ProfileFragmentNonMember. The
	 * inherited onFailed calls BaseProfileFragment.handleOnFailed instead.
	 */
	public static void handleOnFailed(final BaseFragment frag, final DataRetrievalManager.DataType id,
			final Object errorDetail, final BaseDialogFragment.OnSelectListener listener) {
		
	}

}
