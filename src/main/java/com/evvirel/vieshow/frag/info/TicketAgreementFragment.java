/*
 * Shows the ticket agreement text with a confirm button and a close button. Confirming records the
 * agreement in the app settings, shows the loading indicator and pops the fragment. Closing resets
 * the recorded agreement and pops. Back always pops and reports itself consumed. On resume, a
 * pending right-menu transit id causes two pops.
 */
package com.evvirel.vieshow.frag.info;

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

public class TicketAgreementFragment extends BaseFragment implements
		View.OnClickListener {

	protected ImageButton vClose;

	protected TextView vInfo;

	protected Button vConfirmContainer;

	public TicketAgreementFragment() {
		this(MainActivity.instance);
	}

	public TicketAgreementFragment(MainActivity inst) {
		super(inst, true, false);
	}

	@Override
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
		// Handsets set the button background directly; on other devices the helper keeps the
		// button's existing padding.
		if (isHandset())
			vConfirmContainer.setBackgroundDrawable(getButtonBg());
		else
			setViewBackgroundWithoutResettingPadding(vConfirmContainer,
					getButtonBg());
		vConfirmContainer.setOnClickListener(this);
		vConfirmContainer.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.popask_02_1, 0, 0, 0);
		return fragView;
	}

	@Override
	protected String getActionbarTitle() {
		return "快速訂票";
	}

	@Override
	protected void setupActionbar() {
	}

	@Override
	public void onClick(View v) {
		if (v == vClose) {
			// Closing clears any earlier confirmation before the fragment leaves.
			app.resetConfirmedAgreement();
			main.popFragment();
		} else if (v == vConfirmContainer) {
			main.showLoading(false);

			// Marks the agreement as confirmed before the fragment is popped.
			app.setConfirmedAgreement();

			main.popFragment();
		}
	}

	@Override
	public boolean onBack() {
		main.popFragment();
		// Always consumes the back press. Unlike the close button, this pop leaves the recorded
		// agreement unchanged.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Same double pop as in the theater text screen when a right-menu transit id is pending.
		if (app.getRightMenuTransitId() != null) {
			main.popFragment();
			main.popFragment();
		}
	}
}
