/*
 * Shows either the description text or the ticket-price text of one theater, with a matching
 * title; ARG_TEXT_TYPE chooses which. The theater is looked up by the id in the args through the
 * app's theater manager. Any type other than TYPE_INFO or TYPE_TICKET throws
 * IllegalArgumentException, both when the view is built and when the title is asked for. A missing
 * key reads as 0 and throws too. The close button pops the fragment, and a pending right-menu
 * transit id on resume pops two fragments.
 */
package com.evvirel.vieshow.frag.info;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.TheaterData;
import com.evvirel.vieshow.frag.BaseFragment;

public class TheatersInfoTicketFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Int argument that chooses which text and title are shown.
	 */
	public static String ARG_TEXT_TYPE = "com.evvirel.ARG_TEXT_TYPE";

	/**
	 * The only accepted ARG_TEXT_TYPE values.
	 */
	public static int TYPE_INFO = 1, TYPE_TICKET = 2;

	protected ImageButton vClose;

	protected TextView vInfo;

	public TheatersInfoTicketFragment() {
		this(MainActivity.instance);
	}

	public TheatersInfoTicketFragment(MainActivity inst) {
		super(inst, true, true);
		rightBarPage = 4;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_theater_info, container,
				false);

		vClose = (ImageButton) fragView.findViewById(R.id.close);
		vClose.setImageDrawable(getBackButtonDrawable());
		vClose.setOnClickListener(this);

		vInfo = (TextView) fragView.findViewById(R.id.theater_info);
		vInfo.setBackgroundDrawable(getDrawable(R.drawable.e1_2_01));
		// The text view also gets this listener, but onClick reacts only to vClose, so tapping the
		// text does nothing.
		vInfo.setOnClickListener(this);

		// The theater id is read under the literal key "com.evvirel.ARG_DATA_ID".
		TheaterData data = app.getTheaterManager().getById(
				args.getString("com.evvirel.ARG_DATA_ID"));

		if (args.getInt(ARG_TEXT_TYPE) == TYPE_INFO)
			vInfo.setText(data.getInfo());
		else if (args.getInt(ARG_TEXT_TYPE) == TYPE_TICKET)
			vInfo.setText(data.getTicket());
		else
			throw new IllegalArgumentException("Incorrect ARG_TEXT_TYPE: "
					+ args.getInt(ARG_TEXT_TYPE));

		return fragView;
	}

	@Override
	protected String getActionbarTitle() {
		String title;
		if (args.getInt(ARG_TEXT_TYPE) == TYPE_INFO)
			title = "影城簡介";
		else if (args.getInt(ARG_TEXT_TYPE) == TYPE_TICKET)
			title = "票價資訊";
		else
			throw new IllegalArgumentException("Incorrect ARG_TEXT_TYPE: "
					+ args.getInt(ARG_TEXT_TYPE));

		return title;
	}

	@Override
	protected void setupActionbar() {
	}

	@Override
	public void onClick(View v) {
		if (v == vClose) {
			main.popFragment();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// When a right-menu transit id is pending, this calls popFragment twice in a row.
		if (app.getRightMenuTransitId() != null) {
			main.popFragment();
			main.popFragment();
		}
	}

	@Override
	protected Drawable getDefaultBgDrawable() {
		// The cast requires e1_2_00 to be a bitmap; it is tiled in both directions to fill the
		// background.
		BitmapDrawable bgTile = (BitmapDrawable) getDrawable(R.drawable.e1_2_00);
		bgTile.setTileModeX(Shader.TileMode.REPEAT);
		bgTile.setTileModeY(Shader.TileMode.REPEAT);
		return bgTile;
	}
}
