/*
 * Shows the ticket agreement text with the same close and confirm layout as the receipt screens,
 * but its layout, text and button ids are fixed here rather than supplied by subclasses. Confirm
 * calls app.setConfirmedAgreement and then pops. Close calls app.resetConfirmedAgreement and then
 * pops. Back only pops, leaving the agreement state unchanged.
 */
package com.evvirel.vieshow.frag.deprecated;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.frag.BaseFragment;

public class ReceiptSelectorFragment extends BaseFragment implements
		View.OnClickListener {

	public ReceiptSelectorFragment() {
		this(MainActivity.instance);
	}

	public ReceiptSelectorFragment(MainActivity main) {
		super(main, true, false);
	}

	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_ticket_agreement, container,
				false);

		vClose = (ImageButton) fragView.findViewById(R.id.close);
		vClose.setImageDrawable(getBackButtonDrawable());
		vClose.setOnClickListener(this);

		vInfo = (TextView) fragView.findViewById(R.id.agreement_info);
		vInfo.setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));
		vInfo.setText(R.string.ticket_agreement);

		vConfirmContainer = (Button) fragView
				.findViewById(R.id.agreement_confirm_container);
		// Handsets set the background directly; other devices use the helper that keeps the
		// button's current padding.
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
		return "快速訂票";
	}

	@Override
	protected void setupActionbar() {

	}

	protected ImageButton vClose;
	protected TextView vInfo;
	protected Button vConfirmContainer;

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields set in createView; a click from any
		// other view does nothing.
		if (v == vClose) {
			app.resetConfirmedAgreement();
			main.popFragment();
		} else {
			if (v == vConfirmContainer) {
				main.showLoading(false);
				app.setConfirmedAgreement();
				main.popFragment();
			}
		}
	}

	@Override
	public boolean onBack() {
		main.popFragment();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// On resume, a non-null right-menu transit id calls popFragment twice instead of waiting
		// for a click.
		if (app.getRightMenuTransitId() != null) {
			main.popFragment();
			main.popFragment();
		}
	}
}
