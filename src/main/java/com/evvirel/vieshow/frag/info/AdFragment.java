/*
 * Shows a full-screen image loaded from the URL in the arguments, with a spinner until it appears
 * and a close button on top. Once the image is displayed the spinner is hidden. If loading fails,
 * it shows a generic error dialog when the network is connected, or the activity's no-network
 * dialog when it is not, and then finishes. Closing, choosing in the dialog, a failed load and
 * finish() all run handleExit, which clears the stored ad URL and may reshow the tutorial; a back
 * press that super does not consume runs it too.
 */
package com.evvirel.vieshow.frag.info;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evvirel.util.NetUtil;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.frag.BaseFragment;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment;

public class AdFragment extends BaseFragment implements View.OnClickListener,
		BaseDialogFragment.OnSelectListener {
	/**
	 * Argument key for the image URL that createView reads and passes to loadImage.
	 */
	public static final String AD_URL = "com.evvirel.vieshow.AD_URL";

	private ImageView mAdView;
	private ImageButton mClose;
	private ProgressBar loading;

	public AdFragment() {
		// The no-arg constructor binds the fragment to the static MainActivity.instance.
		this(MainActivity.instance);
	}

	@SuppressLint("ValidFragment")
	public AdFragment(MainActivity inst) {
		super(inst, false, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean isFullScreen() {
		return true;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_ad, container, false);
		mAdView = (ImageView) fragView.findViewById(R.id.adView);
		loading = (ProgressBar) fragView.findViewById(R.id.ad_loading);
		mClose = (ImageButton) fragView.findViewById(R.id.close);
		mClose.setImageDrawable(getBackButtonDrawable());
		mClose.setOnClickListener(this);

		// The args must carry AD_URL. Passing this fragment lets the image callbacks below react
		// to the result.
		loadImage(mAdView, args.getString(AD_URL), this);
		return fragView;
	}

	@Override
	protected void setupActionbar() {
	}

	@Override
	protected boolean isDefaultBg() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == mClose) {
			finish();
		}
	}

	@Override
	public void onImageDisplayed(ImageView imageView) {
		// Posted to the UI thread because the callback changes a view.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loading.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onImageCanceled(ImageView imageView) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A connected device gets the generic error dialog with this fragment as its
				// listener; otherwise the activity shows its no-network dialog.
				if (NetUtil.isConnected(main))
					showInfoDialog(R.string.error_generic_zh,
							R.string.error_generic_en).setOnSelectListener(
							AdFragment.this);
				else
					main.showNoNetworkDialog();

				// Finishes right after showing either dialog; a later dialog choice reaches
				// onSelect, which calls finish again.
				finish();
			}
		});
	}

	@Override
	protected boolean allowActionbarInvisible() {
		return true;
	}

	@Override
	public void onSelect(int type, boolean yes) {
		// Any choice closes the fragment; type and yes are ignored.
		finish();
	}

	@Override
	public boolean onBack() {
		// Only when super does not consume the back press does the exit cleanup run here.
		boolean ret = super.onBack();
		if (!ret)
			handleExit();

		return ret;
	}

	@Override
	public void finish() {
		handleExit();
		super.finish();
	}

	private void handleExit() {
		// app is fetched lazily if it has not been set.
		if (app == null)
			app = ApplicationSettings.getInstance();

		app.setAdUrl("");
		// main is null-checked, because this can run while the fragment is being torn down.
		if (main != null && main.isShowingTutorial())
			main.showTutorial();
	}
}
