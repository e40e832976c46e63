/*
 * Second receipt option: the base createView builds the view from the layout and info string ids
 * returned below. The base confirm handler stores the Receipt this class supplies.
 */
package com.evvirel.vieshow.frag.deprecated;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;

public class Receipt_2_Fragment extends ReceiptBaseFragment implements
		View.OnClickListener {

	public Receipt_2_Fragment() {
		this(MainActivity.instance);
	}

	public Receipt_2_Fragment(MainActivity main) {
		super(main);
	}

	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragView = super.createView(inflater, container, savedInstanceState);
		return fragView;

	};

	@Override
	public void onClick(View v) {

	}

	@Override
	int getFragementLayoutId() {
		return R.layout.frag_receipt_2;
	}

	@Override
	int getReceiptInfoId() {
		return R.string.receipt_info_2;
	}

	@Override
	ApplicationSettings.Receipt getReceipt() {
		// A new default-constructed Receipt is created per call and handed by the base confirm
		// handler to app.setReceiptChoice.
		return new ApplicationSettings.Receipt();
	}

}
