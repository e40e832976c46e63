/*
 * Builds one receipt-option screen: createView inflates the layout a subclass names, sets the info
 * text from the subclass's string id, and routes close and confirm clicks to onClick. Confirm
 * stores the subclass's getReceipt result through app.setReceiptChoice and pops the screen. Close
 * resets the choice, then pops.
 */
package com.evvirel.vieshow.frag.deprecated;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.frag.BaseFragment;

public abstract class ReceiptBaseFragment extends BaseFragment implements View.OnClickListener {

	public ReceiptBaseFragment() {
		// The no-argument form, used when Android recreates the fragment, passes whatever
		// MainActivity.instance holds at that moment.
		this(MainActivity.instance);
	}

	public ReceiptBaseFragment(MainActivity main) {
		super(main, true, false);
	}

	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The three view fields are assigned only here, and onClick identifies buttons by
		// comparing against them.
		fragView = inflater.inflate(getFragementLayoutId(), container, false);

		vClose = (ImageButton) fragView.findViewById(R.id.close);
		vClose.setImageDrawable(getBackButtonDrawable());
		vClose.setOnClickListener(this);

		vInfo = (TextView) fragView.findViewById(R.id.receipt_info);
		vInfo.setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));
		vInfo.setText(getReceiptInfoId());

		vConfirmContainer = (Button) fragView
				.findViewById(R.id.receipt_confirm_container);
		if (isHandset())
			vConfirmContainer.setBackgroundDrawable(getButtonBg());
		else
			setViewBackgroundWithoutResettingPadding(vConfirmContainer,
					getButtonBg());
		vConfirmContainer.setOnClickListener(this);
		vConfirmContainer.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.popask_02_1, 0, 0, 0);
		return fragView;

	};

	protected String getActionbarTitle() {
		return "電子發票";
	}

	@Override
	protected void setupActionbar() {

	}

	abstract int getFragementLayoutId();

	abstract int getReceiptInfoId();

	abstract ApplicationSettings.Receipt getReceipt();

	protected ImageButton vClose;
	protected TextView vInfo;
	protected Button vConfirmContainer;

	@Override
	public void onClick(View v) {
		if (v == vClose) {
			app.resetReceiptChoice();
			main.popFragment();
		} else {
			if (v == vConfirmContainer) {
				main.showLoading(false);
				app.setReceiptChoice(getReceipt());
				main.popFragment();
			}
		}
	}

	@Override
	public boolean onBack() {
		// Back pops without calling resetReceiptChoice, so unlike close it leaves any earlier
		// choice in place.
		main.popFragment();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A non-null transit id makes resume call popFragment twice, unwinding more than this one
		// pop.
		if (app.getRightMenuTransitId() != null) {
			main.popFragment();
			main.popFragment();
		}
	}
}
