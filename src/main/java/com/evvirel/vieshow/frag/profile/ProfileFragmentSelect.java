/*
 * Presents a choice between member and non-member login as two image buttons. createView inflates
 * the layout and calls setupView, which styles both buttons alike and routes their clicks to
 * onClick. onClick tells the buttons apart by reference and calls showLoginDialog, which finishes
 * this fragment and opens the matching login fragment. handleOnSucceed does nothing here.
 */
package com.evvirel.vieshow.frag.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evvirel.net.DataRetrievalManager;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;

public class ProfileFragmentSelect extends BaseProfileFragment {
	private ImageButton member, nonMember;

	/**
	 * Takes the activity from the static MainActivity.instance, so that field must be set before
	 * this constructor runs.
	 */
	public ProfileFragmentSelect() {
		this(MainActivity.instance);
	}

	public ProfileFragmentSelect(MainActivity main) {
		super(main);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_profile_select, container,
				false);
		setupView(v);
		return v;
	}

	@Override
	protected void setupView(View view) {
		super.setupView(view);
		member = (ImageButton) view.findViewById(R.id.login_member);
		member.setBackgroundDrawable(getButtonBg());
		member.setImageDrawable(getDrawable(R.drawable.g1_2_04_3));
		member.setOnClickListener(this);
		nonMember = (ImageButton) view.findViewById(R.id.login_nonmember);
		nonMember.setBackgroundDrawable(getButtonBg());
		nonMember.setImageDrawable(getDrawable(R.drawable.g1_2_04_3));
		nonMember.setOnClickListener(this);
	}

	/**
	 * Finishes this fragment first, then stores the new fragment in the inherited profileFrag
	 * field and returns it; only the non-member fragment gets the logged-in listener and is handed
	 * to main.
	 */
	private BaseProfileFragment showLoginDialog(boolean member) {
		finish();
		if (member) {
			profileFrag = new ProfileFragmentMember();
			toFragment(profileFrag, null, FRAG_ANIM_RISE_UP);
		} else {
			profileFrag = new ProfileFragmentNonMember();
			profileFrag.setOnLoggedInListener(loggedInlistener);
			// Slides and fades the fragment in on entry and reverses that on back-stack pop;
			// addToBackStack lets Back return from it.
			getFragmentManager()
					.beginTransaction()
					.setCustomAnimations(
							R.anim.act_move_100to0_fadein,
							0,
							0,
							R.anim.act_move_0to100_fadeout)
					.replace(R.id.lay_base, profileFrag, "login")
					.addToBackStack(null).commit();

			main.setProfileFrag(profileFrag);
		}
		return profileFrag;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == member) {
			showLoginDialog(true);
		} else if (v == nonMember) {
			showLoginDialog(false);
		}
	}

	@Override
	public void handleOnSucceed(BaseProfileFragment frag,
			OnLoggedInListener listener,
			DataRetrievalManager.DataType id, Void result) {
	}
}
