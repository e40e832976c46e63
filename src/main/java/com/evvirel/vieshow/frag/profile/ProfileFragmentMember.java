/*
 * Member login through a web page. A WebView posts the return address to the login page on every
 * resume and watches navigation. Phone and mail links go to the dialer and to Util.sendEmail. A
 * redirect to the return address carries credentials as query parameters, which are stored and
 * used to queue a login task. Without an Email parameter, the user is marked logged out instead,
 * and in both cases the fragment is popped. Back steps through the web history before leaving.
 */
package com.evvirel.vieshow.frag.profile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.LogInOutTask;
import com.evvirel.util.Util;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.markupartist.android.widget.ActionBar;

import org.apache.http.util.EncodingUtils;

// Member ver.
@SuppressLint("SetJavaScriptEnabled")
public class ProfileFragmentMember extends BaseProfileFragment {

	private WebView webView;
	
	public ProfileFragmentMember() {
		this(MainActivity.instance);
	}
	
	public ProfileFragmentMember(final MainActivity main) {
		// Enables the action bar without the right bar.
		super(main, true, false);
	}
	
	@Override
	protected View createView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_help, container, false);
		
		webView = (WebView) fragView.findViewById(R.id.help_webview);
		// Client and settings are configured on every creation. After re-creation the saved
		// history is restored as well.
		if(savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setHorizontalScrollbarOverlay(true);

		webView.setInitialScale(250);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				boolean handled = false;
				if (url.startsWith("tel:")) {
			        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			        startActivity(intent);
					handled = true;
				} else if (url.startsWith("mailto:")) {
					// The text after the mailto: prefix is passed on to Util.sendEmail.
					Util.sendEmail(main,
							url.substring(("mailto:").length()),
							"", "",
							"選擇軟體");
					handled = true;
				} else if(url.startsWith(app.getUrlLoginReturn())) {
					Uri uri = Uri.parse(url);
					String email = uri.getQueryParameter("Email");
					String password = uri.getQueryParameter("Password");
					String card = uri.getQueryParameter("CardNumber");
					// With no Email parameter the user is marked logged out and the listener is
					// told at once, with no network request.
					if(email == null) {
						app.setLoggedIn(false);
						loggedInlistener.onLoggedIn(false);
					} else {
						app.setUserNew(email, password, card);
						main.showLoading(false);
						LogInOutTask task = new LogInOutTask(true);
						task.setOnCompletedListener(ProfileFragmentMember.this);
						app.getNetworkManager().addTask(task);
					}
					((MainActivity) getActivity()).popFragment();
					handled = true;
				}
				// Returning false lets the WebView load any other URL itself.
				return handled;
			}
			
			@Override
			public void onPageFinished(final WebView view, final String url) {
				// Hides the loading indicator either here or earlier, once the chrome client
				// reports 75 percent progress.
				fragView.findViewById(R.id.help_loading).setVisibility(View.GONE);
			}
		});

		WebSettings ws = webView.getSettings();
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(false);
		ws.setLoadsImagesAutomatically(true);
		
		return fragView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so coming back to this fragment posts to the login page again and
		// reloads it.
		String url = app.getUrlLoginNew();
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(final WebView view, final int progress) {
				if(progress >= 75) {
					fragView.findViewById(R.id.help_loading).setVisibility(View.GONE);
				}
			}
		});
		// The body is a single ReturnURL form field holding the address that
		// shouldOverrideUrlLoading watches for.
		webView.postUrl(url, EncodingUtils.getBytes("ReturnURL=" + app.getUrlLoginReturn(), "base64"));
	}
	
	@Override
	public boolean onBack() {
		// Always consumes back: it goes back one page while history exists, otherwise it pops the
		// fragment.
		if(webView.canGoBack()) {
			webView.goBack();
		} else {
			main.popFragment();
		}
		return true;
	}

	@Override
	protected String getActionbarTitle() {
		return getString(R.string.login);
	}

	@Override
	protected void setupActionbar() {
		// The action bar button pops this fragment, like the click path below.
		ab.addAction(new ActionBar.AbstractAction(
				getDrawable(R.drawable.k1_2a_1), getDrawable(R.drawable.k1_2a_1)) {
			
			@Override
			public void performAction(final View view) {
				main.popFragment();
			}
		});
	}

	@Override
	public void handleOnSucceed(final BaseProfileFragment frag, final OnLoggedInListener listener, 
			final DataRetrievalManager.DataType id, final Void result) {
		// Ignores its arguments and always reports true; it needs loggedInlistener set. The loading
		// overlay shown for the login is hidden.
		loggedInlistener.onLoggedIn(true);
		main.hideLoading();
	}
	
	/**
	 * Does not call super, so the base sign-up and exit handling never runs here. Any click that
	 * reaches this method resets the back guard and pops the fragment.
	 */
	@Override
	public void onClick(final android.view.View v) {
		main.resetBackGuard();
		main.popFragment();
	}

}
