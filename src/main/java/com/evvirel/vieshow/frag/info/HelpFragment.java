/*
 * Shows a web page in a WebView that is configured from argument keys for zoom, initial scale,
 * title and closing behaviour. On each resume the URL comes from a string resource id
 * (HELP_URL_ID) if present, or else from HELP_URL, and is loaded again. Links with tel: or mailto:
 * go to the dialer or an email helper; other links load inside the view. Back first walks the web
 * history. After that, HELP_CLOSE decides whether the fragment pops itself and notifies the
 * OnExitListener taken from the args, or leaves the back press unhandled.
 */
package com.evvirel.vieshow.frag.info;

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

import com.evvirel.util.Util;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.frag.BaseFragment;
import com.markupartist.android.widget.ActionBar;

import java.io.Serializable;

@SuppressLint("SetJavaScriptEnabled")
public class HelpFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Boolean, default false: shows the WebView's built-in zoom controls.
	 */
	public static final String HELP_ZOOM_BUTTONS = "com.evvirel.vieshow.HELP_ZOOM_BUTTONS";

	/**
	 * Int passed to setInitialScale, default 250.
	 */
	public static final String HELP_SCALE = "com.evvirel.vieshow.HELP_SCALE";

	/**
	 * Boolean, default true; when false, back with no web history pops this fragment and notifies
	 * the exit listener.
	 */
	public static final String HELP_CLOSE = "com.evvirel.vieshow.HELP_CLOSE";

	/**
	 * Boolean, default true: adds a close action to the action bar.
	 */
	public static final String HELP_ACTIONBAR_CLOSE = "com.evvirel.vieshow.HELP_ACTIONBAR_CLOSE";

	public static final String HELP_TITLE = "com.evvirel.vieshow.HELP_TITLE";

	/**
	 * Literal URL, used only when HELP_URL_ID is absent.
	 */
	public static final String HELP_URL = "com.evvirel.vieshow.HELP_URL";
	
	/**
	 * String resource id of the URL; it takes precedence over HELP_URL.
	 */
	public static final String HELP_URL_ID = "com.evvirel.vieshow.HELP_URL_ID";

	private WebView webView;

	private OnExitListener onExitListener;

	public HelpFragment() {
		this(MainActivity.instance);
	}

	public HelpFragment(MainActivity inst) {
		super(inst, true, false);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_help, container, false);

		if (!args.getBoolean(HelpFragment.HELP_CLOSE, true)) {
		}

		// Read under the literal key "OnExitListener"; it stays null if the caller supplied none.
		onExitListener = (OnExitListener) args.getSerializable("OnExitListener");

		webView = (WebView) fragView.findViewById(R.id.help_webview);

		// Every new WebView gets full setup; a recreated one also restores its state from
		// savedInstanceState.
		if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setHorizontalScrollbarOverlay(true);
		webView.setInitialScale(args.getInt(HELP_SCALE, 250));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL itself; only the two
				// handled schemes return true.
				boolean ret = true;

				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					startActivity(intent);
				} else if (url.startsWith("mailto:")) {
					// Passes everything after the seven-character mailto: prefix as the recipient.
					Util.sendEmail(main, url.substring("mailto:".length()),
							"", "", "選擇軟體");
				} else {
					ret = false;
				}

				return ret;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides the spinner once the page finishes, in case the progress callback has not
				// already done so.
				fragView.findViewById(R.id.help_loading).setVisibility(
						View.GONE);
			}
		});

		WebSettings ws = webView.getSettings();
		// Caching is off, so every load fetches the page fresh.
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(args.getBoolean(
				HelpFragment.HELP_ZOOM_BUTTONS, false));
		ws.setLoadsImagesAutomatically(true);

		return fragView;
	}

	@Override
	public void onResume() {
		super.onResume();

		String url;
		if (args.containsKey(HELP_URL_ID))
			url = getResources().getString(args.getInt(HELP_URL_ID));
		else
			url = args.getString(HelpFragment.HELP_URL);
		
		// Set on every resume; the spinner hides once progress reaches 75, before the page fully
		// finishes.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress >= 75)
					fragView.findViewById(R.id.help_loading).setVisibility(
							View.GONE);
			}
		});

		// Runs on every resume, so returning to the fragment reloads the page.
		webView.loadUrl(url);
	}

	@Override
	public boolean onBack() {
		// True tells the caller that the back press was consumed.
		boolean retvalue = true;
		if (webView.canGoBack())
			webView.goBack();
		else if (!args.getBoolean(HelpFragment.HELP_CLOSE, true)) {
			if (onExitListener != null)
				onExitListener.onExit(this);
			main.popFragment();
		} else
			retvalue = false;

		return retvalue;
	}

	@Override
	protected String getActionbarTitle() {
		// Returns null when no title was supplied.
		return args.getString(HELP_TITLE) != null ? args
				.getString(HELP_TITLE) : null;
	}

	@Override
	protected void setupActionbar() {
		if (args.getBoolean(HelpFragment.HELP_ACTIONBAR_CLOSE, true))
			ab.addAction(new ActionBar.AbstractAction(
					getDrawable(R.drawable.k1_2a_1), getDrawable(R.drawable.k1_2a_1)) {
				@Override
				public void performAction(View view) {
					main.popFragment();
					if (onExitListener != null)
						onExitListener.onExit(HelpFragment.this);
				}
			});
	}

	@Override
	public void onClick(View v) {
		main.resetBackGuard();
		main.popFragment();
		if (onExitListener != null)
			onExitListener.onExit(this);
	}

	/**
	 * Forwards the exit to the hosting MainActivity; it casts getActivity(), so the host must be a
	 * MainActivity.
	 */
	public static class DefaultOnExitListener implements OnExitListener {
		@Override
		public void onExit(HelpFragment frag) {
			((MainActivity) frag.getActivity())
					.onNotificationHelpFragmentExit();
		}
	}

	/**
	 * Serializable so an instance can be stored in the argument bundle.
	 */
	public interface OnExitListener extends Serializable {
		public void onExit(HelpFragment frag);
	}
}
