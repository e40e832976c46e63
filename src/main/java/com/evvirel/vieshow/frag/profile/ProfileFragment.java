/*
 * Member login screen with name, password and phone fields. createView builds the view through
 * setupView, prefilled from stored user data, and shows a phone notice. The login button validates
 * the input, stores it in the application object, queues a login task and closes the screen at
 * once. The task's result comes back through the base listener methods: success informs the
 * logged-in listener and hides the loading overlay, and failure shows a dialog chosen from the
 * error detail. The base class's failure path always ends in the static handleOnFailed here.
 */
package com.evvirel.vieshow.frag.profile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.LogInOutTask;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.frag.BaseFragment;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment;
import com.evvirel.vieshow.frag.dialogs.InfoDialogFragment;

public class ProfileFragment extends BaseProfileFragment {
	
	private EditText name;
	private EditText pass;
	private EditText phone;
	
	private ImageButton loginLogout;
	private ImageButton forgot;
	
	/**
	 * Android re-creates fragments through the no-argument constructor; this one falls back to the
	 * static activity instance.
	 */
	public ProfileFragment() {
		this(MainActivity.instance);
	}
	
	public ProfileFragment(final MainActivity main) {
		super(main);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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

	@Override
	public View createView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_profile, container, false);
		setupView(v);
		// Shown on every view creation, including after re-creation.
		showInfoDialog(R.string.notice_phone_zh, R.string.notice_phone_en);
		return v;
	}
	
	/**
	 * Hides the keyboard using the name field's window token. name is assigned in setupView, so
	 * finish must not run before the view exists.
	 */
	@Override
	public void finish() {
		super.finish();
		InputMethodManager imm = (InputMethodManager) main.getSystemService(
				  Context.INPUT_METHOD_SERVICE);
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
		// The name field takes the initial focus, which is why finish hides the keyboard from its
		// token.
		name.requestFocus();
		
		pass = (EditText) view.findViewById(R.id.profile_password);
		pass.setBackgroundDrawable(getDrawable(R.drawable.k1_2_03));
		if(app.getUserPass() != null) {
			pass.setText(app.getUserPass());
		}
		
		phone = (EditText) view.findViewById(R.id.profile_phone);
		phone.setBackgroundDrawable(getDrawable(R.drawable.k1_2_03));
		if(app.getUserPass() != null) {
			phone.setText(app.getUserPhone());
		}
		
		loginLogout = (ImageButton) view.findViewById(R.id.login_logout);
		loginLogout.setBackgroundDrawable(getButtonBg());
		loginLogout.setOnClickListener(this);
		setupLogInOutButton(view);
		
		forgot = (ImageButton) view.findViewById(R.id.login_forget);
		forgot.setBackgroundDrawable(getButtonBg());
		forgot.setImageDrawable(getDrawable(R.drawable.k1_2_07));
		forgot.setOnClickListener(this);
	}

	private void setupLogInOutButton(final View view) {
		loginLogout.setImageDrawable(getDrawable(R.drawable.k1_2_05_01));
	}
	
	@Override
	public void onClick(final View v) {
		// super runs first so the shared sign-up and exit buttons are handled; the branches here
		// match only this screen's own buttons.
		super.onClick(v);
		if(v == loginLogout) {
			performLogInOut();
		} else if(v == forgot) {
			// Type 2 is handled by this class's onSelect; the base onSelect ignores it.
			showConfirmDialog(2, "是否要離開APP，使用瀏覽器造訪桌機版申請網頁？", "OPEN DESKTOP OFFICAL WEBSITE WITH BROWER?", this);
		}
	}

	private void performLogInOut() {
		String strName = name.getText().toString().trim();
		String strPass = pass.getText().toString().trim();
		String strPhone = phone.getText().toString().trim();
		
		// An empty name or password returns silently, with no dialog.
		if(strName.equals("") || strPass.equals("")) {
			return;
		}
		
		boolean phoneFail = false;
		// The phone must be 9 to 11 ASCII digits starting with 0. For example, 0123456789 passes
		// with 10 digits and a leading 0, 123456789 fails on its first digit, and 01-2345678 fails
		// on the dash.
		if(strPhone.length() < 9 || strPhone.length() > 11) {
			phoneFail = true;
		}
		for(int i = 0; i < strPhone.length(); i++) {
			if(strPhone.charAt(i) < '0' || strPhone.charAt(i) > '9') {
				phoneFail = true;
				break;
			}
		}
		// The length check here only guards charAt(0); shorter input has already failed the length
		// test above.
		if(strPhone.length() > 1) {
			if(strPhone.charAt(0) != '0') {
				phoneFail = true;
			}
		}
		if(phoneFail) {
			showInfoDialog("請填手機或市話，市話請加區域碼。", "Enter your TEL number(with area code) or Mobile number.");
			return;
		}
		app.setUser(strName, strPass, strPhone);
		main.showLoading(false);
		// The loading overlay shown above is hidden by whichever handler receives the task's
		// result.
		LogInOutTask task = new LogInOutTask(true);
		task.setOnCompletedListener(this);
		app.getNetworkManager().addTask(task);
		// The screen closes right after queuing. The result then arrives on a fragment no longer
		// shown, and both handlers post their work to the UI thread.
		finish();
	}

	/**
	 * Works on frag rather than this. The listener gets the application's current logged-in state,
	 * so a completed task can still report false.
	 */
	@Override
	public void handleOnSucceed(final BaseProfileFragment frag, final OnLoggedInListener listener, 
			final DataRetrievalManager.DataType id, final Void result) {
		frag.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(listener != null) {
					listener.onLoggedIn(frag.app.isLoggedIn());
				}
				frag.main.hideLoading();
			}
		});
	}
	
	/**
	 * An int array detail is read as two codes. A first code of 0 means bad credentials. A nonzero
	 * first code with a second of 0 or -1 picks the not-enabled or locked message, and anything
	 * else, or a non-array detail, gets the generic text. For example, {1, -1} shows the locked
	 * message and {1, 5} the generic one. An array needs two elements whenever its first is
	 * nonzero.
	 */
	public static void handleOnFailed(final BaseFragment frag, final DataRetrievalManager.DataType id,
			final Object errorDetail, final BaseDialogFragment.OnSelectListener listener) {
		frag.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InfoDialogFragment d = null;
				if(errorDetail instanceof int[]) {
					int[] result = (int[]) errorDetail;
					if(result[0] != 0 && result[1] == 0) {
						d = frag.showInfoDialog(
								"抱歉！您尚未啟用網路帳號。", 
								"SORRY, THE ACCOUNT IS NOT ENABLED.");
					} else if(result[0] != 0 && result[1] == -1) {
						d = frag.showInfoDialog(
								"抱歉！您的帳號目前處於停用狀態。", 
								"SORRY, ACCOUNT HAS BEEN LOCKED.");
					} else if(result[0] == 0) {
						d = frag.showInfoDialog(
								"登入失敗，請確認帳號及密碼", 
								"LOG IN FAILED, PLEASE CHECK NAME AND PASS.");
					} else {
						d = frag.showInfoDialog(
								"登入失敗，請確認帳號及密碼", 
								"LOG IN FAILED, PLEASE CHECK NAME AND PASS.");
					}
				} else {
					d = frag.showInfoDialog("登入失敗，請確認帳號及密碼", 
							"LOG IN FAILED, PLEASE CHECK NAME AND PASS.");
				}
				// Lets the caller react to the user's choice in the failure dialog.
				if(listener != null) {
					d.setOnSelectListener(listener);
				}
				frag.main.hideLoading();
			}
		});
	}
	
	@Override
	public void onSelect(final int type, final boolean yes) {
		// super runs first so types 0 and 1 still open the sign-up pages.
		super.onSelect(type, yes);
		if(yes) {
			if(type == 2) {
				Uri uri = Uri.parse(getResources().getString(R.string.url_forget_pass));
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(intent);
			}
		}
	}
}
