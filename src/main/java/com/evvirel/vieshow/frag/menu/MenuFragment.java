/*
 * Builds the slide-out menu as a seven-row list whose middle rows carry one or two main buttons,
 * some of which own an animated sub-menu of further buttons. The adapter binds each row by
 * position and reads the current page from ApplicationSettings on every bind, so it can mark the
 * active button and open the sub-menu that holds it. Clicks go either to MenuExpandHandler, which
 * animates a sub-menu and first re-animates any sub-menu that is open, or to MenuClickHandler,
 * which passes a menu id to handleClick. handleClick either sends a problem-report email or asks
 * ApplicationSettings to switch page, then closes the slide-out through MenuActivity. The fragment
 * shares the paused and isExiting flags with the adapter and its handlers, and handlerHash links
 * the live expand handlers so that one can reach the others.
 */
package com.evvirel.vieshow.frag.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.MenuActivity;
import com.evvirel.vieshow.R;
import com.evvirel.widgets.ExpandAnimation;

import java.util.WeakHashMap;

@SuppressLint("NewApi")
public class MenuFragment extends ListFragment {

	/**
	 * Page ids for the main buttons. They are compared against
	 * ApplicationSettings.getCurrentPage() and passed to switchPage, so each value must stay
	 * distinct from every sub id below.
	 */
	public static final int MENU_BOOKING = 0;
	public static final int MENU_MYVIESHOW = 1;
	public static final int MENU_SHOWING = 2;
	public static final int MENU_UPCOMING = 3;
	public static final int MENU_THEATERS = 4;
	public static final int MENU_EVENTS = 5;
	public static final int MENU_RATING_SHOWING = 6;
	public static final int MENU_RATING_UPCOMING = 7;
	public static final int MENU_SETTING = 8;

	/**
	 * Page ids for the sub-menu buttons under MENU_MYVIESHOW.
	 */
	public static final int SUB_FAVORITE = 9;
	public static final int SUB_RECORDS = 10;

	/**
	 * Page ids for the sub-menu buttons under MENU_EVENTS.
	 */
	public static final int SUB_MOVIE_EVENTS = 11;
	public static final int SUB_THEATER_EVENTS = 12;

	/**
	 * Settings sub ids. setupSubmenuRow builds the second settings row by adding 2 to SUB_SETTING
	 * and SUB_HELP, so SUB_APP and SUB_DEV_TEAM must stay exactly 2 above them.
	 */
	public static final int SUB_SETTING = 19;
	public static final int SUB_HELP = 20;
	public static final int SUB_APP = 21;
	public static final int SUB_DEV_TEAM = 22;

	private MenuListAdapter adapter;
	private ApplicationSettings app;

	/**
	 * Set in onPause and cleared in onResume; the delayed scroll thread in processExpand reads it
	 * and skips scrolling while the fragment is paused.
	 */
	private boolean paused;
	/**
	 * Once true, getCount reports 0, so the list shows no rows.
	 */
	private boolean isExiting;

	/**
	 * Expand handlers keyed by the button id that owns the sub-menu. A newer handler for the same
	 * button replaces the older entry. processExpand walks these values to reach the other open
	 * sub-menus.
	 */
	private final WeakHashMap<Integer, MenuListAdapter.MenuExpandHandler> handlerHash = new WeakHashMap<Integer, MenuListAdapter.MenuExpandHandler>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is created before app is assigned, but its rows are only bound at layout
		// time, by which point app is set.
		adapter = new MenuListAdapter();
		setListAdapter(adapter);

		// app must be set and initialised before the first getDrawable call, because both
		// getDrawable overloads go through it.
		app = (ApplicationSettings) getActivity().getApplication();
		if (!app.isInited()) {
			app.init();
		}

		final BitmapDrawable bgTile = (BitmapDrawable) getDrawable(R.drawable.main_01_background);
		bgTile.setTileModeX(Shader.TileMode.REPEAT);
		bgTile.setTileModeY(Shader.TileMode.REPEAT);
		getListView().setBackgroundDrawable(bgTile);

		// A transparent cache hint keeps the tiled background visible while the list scrolls,
		// instead of a solid fill.
		getListView().setCacheColorHint(Color.TRANSPARENT);

		getListView().setDividerHeight(0);
		getListView().setSelector(android.R.color.transparent);

		getListView().setVerticalScrollBarEnabled(false);
		getListView().setVerticalFadingEdgeEnabled(false);

		//
		// scroll to proper position
		//

		int scrollToIndex;
		// Maps the current page to the row that holds its button. Sub pages map to the row of
		// their parent button, e.g. SUB_RECORDS (10) → row 1. Any page not listed uses its own id
		// as the index, e.g. MENU_MYVIESHOW (1) → row 1.
		final int page = ((ApplicationSettings) getActivity().getApplication()).getCurrentPage();
		switch (page) {
		case MenuFragment.MENU_BOOKING:
		case MenuFragment.SUB_FAVORITE:
		case MenuFragment.SUB_RECORDS:
			scrollToIndex = 1;
			break;

		case MenuFragment.MENU_SHOWING:
		case MenuFragment.MENU_UPCOMING:
			scrollToIndex = 2;
			break;

		case MenuFragment.SUB_THEATER_EVENTS:
		case MenuFragment.SUB_MOVIE_EVENTS:
		case MenuFragment.MENU_THEATERS:
			scrollToIndex = 3;
			break;

		case MenuFragment.MENU_RATING_UPCOMING:
		case MenuFragment.MENU_RATING_SHOWING:
			scrollToIndex = 4;
			break;

		case MenuFragment.SUB_HELP:
		case MenuFragment.SUB_SETTING:
		case MenuFragment.SUB_DEV_TEAM:
		case MenuFragment.SUB_APP:
			scrollToIndex = 5;
			break;

		case MenuFragment.MENU_MYVIESHOW:
		default:
			scrollToIndex = page;
			break;
		}
		// When no child view exists at that index, top falls back to 0 and the list stays at its
		// start. scrollTo shifts the view by pixels; it does not select a list position.
		View v = getListView().getChildAt(scrollToIndex);
		final int top = v == null ? 0 : v.getTop();

		getListView().scrollTo(0, top);
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		((MenuActivity) getActivity()).getSlideoutHelper().close();
	}

	/**
	 * Resolves through app.getDrawable2; the two-argument overload uses app.getDrawable and passes
	 * the cache flag through.
	 */
	private Drawable getDrawable(int id) {
		return app.getDrawable2(id);
	}

	private Drawable getDrawable(int id, boolean cache) {
		return app.getDrawable(id, cache);
	}

	@Override
	public void onPause() {
		if (getActivity().isFinishing() && ((MenuActivity) getActivity()).getSlideoutHelper().isLowMemoryDevice()) {
			isExiting = true;
			adapter.notifyDataSetChanged();
		}
		paused = true;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Serves exactly seven rows by position: top (0), five button rows (1–5) and bottom (6). There
	 * is no backing data; getItem returns null and the id equals the position.
	 */
	class MenuListAdapter extends BaseAdapter {

		/**
		 * Field initialisers call getActivity() and getResources(), so the adapter must be
		 * constructed while the fragment is attached, as onActivityCreated does.
		 */
		final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/**
		 * Length of each sub-menu animation, taken from a resource integer.
		 */
		final int duration = getResources().getInteger(R.integer.menu_subitem_ani_time);

		public MenuListAdapter() {

		}

		@Override
		public int getCount() {
			return isExiting ? 0 : 7;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			switch (position) {
			case 0:
				return 0;

			case 1:
			case 3:
				return 1;

			case 2:
				return 2;

			case 4:
				return 3;

			case 5:
				return 4;

			case 6:
				return 5;

			default:
				throw new IllegalArgumentException();
			}
		}

		@Override
		public int getViewTypeCount() {
			// Six distinct types, 0 to 5, match the six values getItemViewType returns.
			return 6;
		}

		/**
		 * SUB_APP sends a problem-report email. Every other id switches the page only when it
		 * differs from the current one, and then closes the slide-out.
		 */
		private void handleClick(int menuId) {
			boolean switchPage = false;

			switch (menuId) {
			case SUB_APP:
				// The report body holds labelled lines: manufacturer and model, SDK level, then
				// versionName:versionCode. If the package lookup fails, the version line is left
				// out and the stack trace is printed.
				final StringBuilder sb = new StringBuilder();
				sb.append("手機型號：");
				sb.append(Build.MANUFACTURER);
				sb.append(" ");
				sb.append(Build.MODEL);
				sb.append("\n系統版本：");
				sb.append(Build.VERSION.SDK_INT);

				try {
					PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					sb.append("\nApp版本：");
					sb.append(pi.versionName);
					sb.append(":");
					sb.append(pi.versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				// The account line is added only for a non-null, non-empty user name.
				if (app.getUserName() != null && !app.getUserName().equals("")) {
					sb.append("\n登入帳號：");
					sb.append(app.getUserName());
				}

				sb.append("\n訂票問題：請註明影城、電影、日期、場次");
				sb.append("\n\n\n其它問題：");

				app.sendEmail(getActivity(), "service@support.example", "樂映電影APP 問題回報", sb.toString());

				close();
				break;

			case MENU_BOOKING:
			case MENU_MYVIESHOW:

			case MENU_RATING_SHOWING:
			case MENU_RATING_UPCOMING:

			case MENU_SETTING:
			case SUB_RECORDS:
			case SUB_FAVORITE:

			case SUB_HELP:
			case SUB_DEV_TEAM:
			case SUB_SETTING:

			default:
				// This local shadows the field but is obtained from the same Application object.
				final ApplicationSettings app = (ApplicationSettings) getActivity().getApplication();
				if (app.getCurrentPage() != menuId) {
					switchPage = true;
				}

				if (switchPage) {
					app.switchPage(menuId);
				}

				// The fade-out flag is true only when a page switch happened; re-selecting the
				// current page closes without it.
				close(switchPage);
				break;
			}
		}

		private void close(boolean fadeOut) {
			((MenuActivity) getActivity()).getSlideoutHelper().close(fadeOut);
		}

		private void close() {
			((MenuActivity) getActivity()).getSlideoutHelper().close();
		}

		/**
		 * Shows main_05_1 at rest and main_05_2 while pressed. The two states exclude each other,
		 * so the order of addState does not matter.
		 */
		private StateListDrawable getMainMenuButtonDrawable() {
			final StateListDrawable mainButtonState = new StateListDrawable();
			mainButtonState.addState(new int[] { -android.R.attr.state_pressed }, getDrawable(R.drawable.main_05_1, true));
			mainButtonState.addState(new int[] { android.R.attr.state_pressed }, getDrawable(R.drawable.main_05_2, true));
			return mainButtonState;
		}

		/**
		 * Same images as getMainMenuButtonDrawable but swapped, so the pressed image shows at
		 * rest.
		 */
		private StateListDrawable getMainMenuPressedButtonDrawable() {
			final StateListDrawable mainButtonState = new StateListDrawable();
			mainButtonState.addState(new int[] { android.R.attr.state_pressed }, getDrawable(R.drawable.main_05_1, true));
			mainButtonState.addState(new int[] { -android.R.attr.state_pressed }, getDrawable(R.drawable.main_05_2, true));
			return mainButtonState;
		}

		@SuppressWarnings("deprecation")
		private StateListDrawable getSubMenuButtonDrawable() {
			final StateListDrawable mainButtonState = new StateListDrawable();
			mainButtonState.addState(new int[] { -android.R.attr.state_pressed }, getDrawable(R.drawable.main_07_1, true));
			mainButtonState.addState(new int[] { android.R.attr.state_pressed }, getDrawable(R.drawable.main_07_2, true));
			return mainButtonState;
		}

		@SuppressWarnings("deprecation")
		private StateListDrawable getSubMenuPressedButtonDrawable() {
			final StateListDrawable mainButtonState = new StateListDrawable();
			mainButtonState.addState(new int[] { android.R.attr.state_pressed }, getDrawable(R.drawable.main_07_1, true));
			mainButtonState.addState(new int[] { -android.R.attr.state_pressed }, getDrawable(R.drawable.main_07_2, true));
			return mainButtonState;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Read on every bind, so rows rebound after a page switch mark the new page.
			final int page = ((ApplicationSettings) getActivity().getApplication()).getCurrentPage();

			// A layout is inflated only for a fresh view; recycled views keep theirs, which relies
			// on getItemViewType grouping positions by the same layout.
			if (convertView == null) {
				int id;
				switch (position) {
				case 0:
					id = R.layout.menu_item_top;
					break;
				case 6:
					id = R.layout.menu_item_bottom;
					break;
				case 1:
				case 3:
					id = R.layout.menu_item_2;
					break;
				case 4:
					id = R.layout.menu_item_4;
					break;
				case 2:
					id = R.layout.menu_item_nosub;
					break;
				case 5:
					id = R.layout.menu_item_single;
					break;
				default:
					throw new IllegalArgumentException();
				}

				convertView = inflater.inflate(id, parent, false);
			}

			View menuBtn1 = null;
			View menuBtn2 = null;

			// Rows 0 and 6 have no buttons. In the other rows both main buttons get new
			// backgrounds on each bind, so state left from an earlier bind of a recycled view is
			// reset.
			if (position != 0 && position != 6) {
				menuBtn1 = convertView.findViewById(R.id.menu_btn_1);
				menuBtn2 = convertView.findViewById(R.id.menu_btn_2);
				menuBtn1.setBackgroundDrawable(getMainMenuButtonDrawable());
				menuBtn2.setBackgroundDrawable(getMainMenuButtonDrawable());
			}

			switch (position) {

			case 0:
				((ImageView) convertView.findViewById(R.id.main_menu_icon)).setImageDrawable(getDrawable(R.drawable.main_03));
				break;

			case 6:
				// do nothing
				break;

			case 1: {
				setupMenuButton(1, true, MENU_BOOKING, convertView, false);
				// Marks booking as the current page with the indicator and the selected icon.
				if (page == MENU_BOOKING) {
					setMenuButtonEnabled(menuBtn1, R.drawable.main_06_01_2);
				}

				// The second button owns a sub-menu, so a handler is returned. If the current page
				// is one of its sub pages, the owner is marked, the sub-menu is opened if it is
				// not already visible, and the matching sub button is highlighted.
				final MenuExpandHandler handler1 = setupMenuButton(1, false, MENU_MYVIESHOW, convertView, true);
				if (page == SUB_FAVORITE || page == SUB_RECORDS) {
					setMenuButtonEnabled(menuBtn2, R.drawable.main_06_02_1);

					if (!handler1.isExpanded()) {
						handler1.onClick(convertView);
					}

					if (page == SUB_FAVORITE) {
						setSelected(convertView, R.id.sub_menu, R.id.menu_btn_1, R.drawable.main_08_01_2);
					} else {
						setSelected(convertView, R.id.sub_menu, R.id.menu_btn_2, R.drawable.main_08_02_2);
					}
				} else if (convertView.findViewById(R.id.sub_menu).getVisibility() == View.VISIBLE) {
					setMenuButtonEnabled(menuBtn2, R.drawable.main_06_02_1);
				}

				setShadows(convertView);
				setSubLine(convertView);
			}
				break;

			case 2: {
				setupMenuButton(2, true, MENU_SHOWING, convertView, false);
				if (page == MENU_SHOWING) {
					setMenuButtonEnabled(menuBtn1, R.drawable.main_06_03_2);
				}

				setupMenuButton(2, false, MENU_UPCOMING, convertView, false);
				if (page == MENU_UPCOMING) {
					setMenuButtonEnabled(menuBtn2, R.drawable.main_06_04_2);
				}
			}
				break;

			case 3: {
				// Same pattern as row 1: theaters is a plain button, while events owns the
				// sub-menu for movie events and theater events.
				setupMenuButton(3, true, MENU_THEATERS, convertView, false);
				if (page == MENU_THEATERS) {
					setMenuButtonEnabled(menuBtn1, R.drawable.main_06_05_2);
				}

				final MenuExpandHandler handler1 = setupMenuButton(3, false, MENU_EVENTS, convertView, true);
				if (page == SUB_MOVIE_EVENTS || page == SUB_THEATER_EVENTS) {
					setMenuButtonEnabled(menuBtn2, R.drawable.main_06_06_1);

					if (!handler1.isExpanded()) {
						handler1.onClick(convertView);
					}

					if (page == SUB_MOVIE_EVENTS) {
						setSelected(convertView, R.id.sub_menu, R.id.menu_btn_1, R.drawable.main_08_03_2);
					} else {
						setSelected(convertView, R.id.sub_menu, R.id.menu_btn_2, R.drawable.main_08_04_2);
					}
				} else if (convertView.findViewById(R.id.sub_menu).getVisibility() == View.VISIBLE) {
					setMenuButtonEnabled(menuBtn2, R.drawable.main_06_06_1);
				}

				setShadows(convertView);
				setSubLine(convertView);
			}
				break;

			case 4: {
				// Both rating buttons are plain buttons here, so setupMenuButton returns null for
				// each and no sub-menu handler is made.
				setupMenuButton(4, true, MENU_RATING_SHOWING, convertView, false);
				if (page == MENU_RATING_SHOWING) {
					setMenuButtonEnabled(menuBtn1, R.drawable.main_06_07_2);
				}

				setupMenuButton(4, false, MENU_RATING_UPCOMING, convertView, false);
				if (page == MENU_RATING_UPCOMING) {
					setMenuButtonEnabled(menuBtn2, R.drawable.main_06_08_2);
				}

				// The row itself is passed here, so setInterSub hides menu_inter_sub whenever this
				// row view is visible.
				setInterSub(convertView);
				setShadows(convertView.findViewById(R.id.sub_menu));
				setShadows(convertView.findViewById(R.id.sub_menu_2));
				setSubLine(convertView);
			}
				break;

			case 5: {
				// Settings is the first button of this row and owns a two-row sub-menu. Its four
				// sub pages map to row 1 or 2 and button 1 or 2, in the order SUB_SETTING,
				// SUB_HELP, SUB_APP, SUB_DEV_TEAM.
				final MenuExpandHandler handler = setupMenuButton(5, true, MENU_SETTING, convertView, true);
				if (page == MenuFragment.SUB_HELP || page == MenuFragment.SUB_APP || page == MenuFragment.SUB_DEV_TEAM
						|| page == MenuFragment.SUB_SETTING) {
					setMenuButtonEnabled(menuBtn1, R.drawable.main_10_01_1);

					if (!handler.isExpanded()) {
						handler.onClick(convertView);
					}

					if (page == MenuFragment.SUB_SETTING) {
						setSelected(convertView, R.id.sub_menu_row1, R.id.menu_btn_1, R.drawable.main_08_11_2);
					} else if (page == MenuFragment.SUB_HELP) {
						setSelected(convertView, R.id.sub_menu_row1, R.id.menu_btn_2, R.drawable.main_08_12_2);
					} else if (page == MenuFragment.SUB_APP) {
						setSelected(convertView, R.id.sub_menu_row2, R.id.menu_btn_1, R.drawable.main_08_13_2);
					} else {
						setSelected(convertView, R.id.sub_menu_row2, R.id.menu_btn_2, R.drawable.main_08_14_2);
					}
				} else if (convertView.findViewById(R.id.sub_menu).getVisibility() == View.VISIBLE) {
					setMenuButtonEnabled(menuBtn1, R.drawable.main_10_01_1);
				}

				setShadows(convertView);
			}
				break;
			}

			return convertView;
		}

		@SuppressWarnings("deprecation")
		private void setInterSub(View submenu) {
			// Looks up menu_inter_sub in the fragment's whole view, not in the row. It is shown
			// when the given view is not visible and hidden when it is; nothing happens when no
			// such view exists.
			View v = MenuFragment.this.getView().findViewById(R.id.menu_inter_sub);
			if (v != null) {
				v.setVisibility(submenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		}

		private void setSubLine(View convertView) {
			((ImageView) convertView.findViewById(R.id.sub_line)).setImageDrawable(getDrawable(R.drawable.main_02_line, true));
		}

		private void setShadows(View convertView) {
		}

		private void setSelected(View convertView, int subMenu, int menuBtn, int pressedImgId) {
			// Finds the button inside the given sub-menu container, then gives it the sub-menu
			// background and its highlighted icon.
			View v = convertView.findViewById(subMenu).findViewById(menuBtn);
			v.setBackgroundDrawable(getSubMenuButtonDrawable());
			((ImageView) v.findViewById(R.id.menu_icon)).setImageDrawable(getDrawable(pressedImgId));
		}

		private void setMenuButtonEnabled(View ownerButton, int menuIcon) {
			((ImageView) ownerButton.findViewById(R.id.menu_selected)).setImageDrawable(getDrawable(R.drawable.main_04_2, true));
			((ImageView) ownerButton.findViewById(R.id.menu_icon)).setImageDrawable(getDrawable(menuIcon));
		}

		/**
		 * id is the row position and is used later as the scroll target (id + 1). buttonId picks
		 * the icons and the number of sub-menu rows. Returns the new MenuExpandHandler when
		 * invokeSubmenu is true, otherwise null. Unknown button ids throw.
		 */
		private MenuExpandHandler setupMenuButton(int id, boolean firstItem, int buttonId, View convertView,
				boolean invokeSubmenu) {
			final View v = convertView.findViewById(firstItem ? R.id.menu_btn_1 : R.id.menu_btn_2);

			int iconId, iconSelectedId, subrowCount = 0;
			MenuExpandHandler handler = null;
			switch (buttonId) {
			case MENU_BOOKING:
				iconId = R.drawable.main_06_01_1;
				iconSelectedId = R.drawable.main_06_01_2;
				break;

			case MENU_MYVIESHOW:
				iconId = R.drawable.main_06_02_1;
				iconSelectedId = R.drawable.main_06_02_1;
				subrowCount = 1;
				break;

			case MENU_SHOWING:
				iconId = R.drawable.main_06_03_1;
				iconSelectedId = R.drawable.main_06_03_2;
				break;

			case MENU_UPCOMING:
				iconId = R.drawable.main_06_04_1;
				iconSelectedId = R.drawable.main_06_04_2;
				break;

			case MENU_THEATERS:
				iconId = R.drawable.main_06_05_1;
				iconSelectedId = R.drawable.main_06_05_2;
				break;

			case MENU_EVENTS:
				iconId = R.drawable.main_06_06_1;
				iconSelectedId = R.drawable.main_06_06_1;
				subrowCount = 1;
				break;

			case MENU_RATING_SHOWING:
				iconId = R.drawable.main_06_07_1;
				iconSelectedId = R.drawable.main_06_07_2;
				break;

			case MENU_RATING_UPCOMING:
				iconId = R.drawable.main_06_08_1;
				iconSelectedId = R.drawable.main_06_08_2;
				break;

			case MENU_SETTING:
				iconId = R.drawable.main_10_01_1;
				iconSelectedId = R.drawable.main_10_01_1;
				subrowCount = 2;
				break;

			default:
				throw new IllegalArgumentException();
			}

			((ImageView) v.findViewById(R.id.menu_icon)).setImageDrawable(getDrawable(iconId));

			// Buttons that own a sub-menu show the closed indicator main_04_1 and get an expand
			// handler instead of a direct click handler.
			if (invokeSubmenu) {
				ImageView iv = (ImageView) v.findViewById(R.id.menu_selected);
				iv.setVisibility(View.VISIBLE);
				iv.setImageDrawable(getDrawable(R.drawable.main_04_1, true));

				// MENU_RATING_UPCOMING would use sub_menu_2; every other owner uses sub_menu.
				final View subView = convertView.findViewById(buttonId == MENU_RATING_UPCOMING ? R.id.sub_menu_2 : R.id.sub_menu);
				handler = new MenuExpandHandler(id, buttonId, v, iconId, iconSelectedId, subView, buttonId == MENU_RATING_SHOWING);
				v.setOnClickListener(handler);

				// Builds the sub-menu buttons: one row for MENU_MYVIESHOW and MENU_EVENTS, two
				// rows for MENU_SETTING.
				for (int i = 0; i < subrowCount; i++) {
					setupSubmenuRow(i, buttonId, subView);
				}

			} else {
				// Plain buttons switch pages directly through handleClick.
				v.setOnClickListener(new MenuClickHandler(buttonId));
			}

			return handler;
		}

		private void setupSubmenuRow(int row, int buttonId, View subView) {
			// Row 0 uses sub_menu_row1; any other row uses sub_menu_row2.
			final View rowView = subView.findViewById(row == 0 ? R.id.sub_menu_row1 : R.id.sub_menu_row2);

			int btn1 = 0, btn2 = 0;
			int icon1 = 0, icon2 = 0;

			switch (buttonId) {
			case MENU_MYVIESHOW:
				btn1 = SUB_FAVORITE;
				btn2 = SUB_RECORDS;
				icon1 = R.drawable.main_08_01_1;
				icon2 = R.drawable.main_08_02_1;
				break;

			case MENU_EVENTS:
				btn1 = SUB_MOVIE_EVENTS;
				btn2 = SUB_THEATER_EVENTS;
				icon1 = R.drawable.main_08_03_1;
				icon2 = R.drawable.main_08_04_1;
				break;

			case MENU_SETTING:
				btn1 = SUB_SETTING;
				btn2 = SUB_HELP;
				if (row == 0) {
					icon1 = R.drawable.main_08_11_1;
					icon2 = R.drawable.main_08_12_1;
				} else {
					icon1 = R.drawable.main_08_13_1;
					icon2 = R.drawable.main_08_14_1;
				}
				break;

			default:
				throw new IllegalArgumentException();
			}

			// the second row continues with the next two menu ids
			if (row == 1) {
				btn1 += 2;
				btn2 += 2;
			}

			View btn = rowView.findViewById(R.id.menu_btn_1);
			btn.setBackgroundDrawable(getSubMenuButtonDrawable());
			((ImageView) btn.findViewById(R.id.menu_icon)).setImageDrawable(getDrawable(icon1));
			btn.setOnClickListener(new MenuClickHandler(btn1));

			btn = rowView.findViewById(R.id.menu_btn_2);
			btn.setBackgroundDrawable(getSubMenuButtonDrawable());
			((ImageView) btn.findViewById(R.id.menu_icon)).setImageDrawable(getDrawable(icon2));
			btn.setOnClickListener(new MenuClickHandler(btn2));
		}

		/**
		 * Animates one sub-menu when its owner button is clicked, and swaps the owner's indicator
		 * and icon when the animation ends, based on whether the sub-menu is then visible. The
		 * constructor registers the handler in handlerHash under its button id.
		 */
		private final class MenuExpandHandler implements View.OnClickListener, Animation.AnimationListener {

			private final int id;
			private final View ownerButton;
			private final View submenu;

			private final int menuNormalIcon;
			private final int menuSelectedIcon;

			private final boolean hasSecondSub;

			private MenuExpandHandler(int id, int buttonId, View ownerButton, int normalIcon, int selectedIcon, View submenu,
					boolean hasSecondSub) {
				this.id = id;
				this.ownerButton = ownerButton;
				this.submenu = submenu;
				this.menuNormalIcon = normalIcon;
				this.menuSelectedIcon = selectedIcon;
				this.hasSecondSub = hasSecondSub;
				handlerHash.put(buttonId, this);
			}

			@Override
			public void onClick(View v) {
				processExpand(true);
			}

			/**
			 * With updateAll true (a click), every registered handler whose sub-menu is visible
			 * first runs processExpand(false), which can include this one. Any runtime exception
			 * from that pass is printed and this expansion carries on.
			 */
			public void processExpand(boolean updateAll) {

				boolean scrolling = false;
				if (hasSecondSub) {
					setInterSub(submenu);
				}

				if (updateAll) {
					try {
						for (MenuExpandHandler handler : handlerHash.values()) {
							if (handler.isExpanded()) {
								handler.processExpand(false);
							}
						}
					} catch (RuntimeException re) {
						re.printStackTrace();
					}
				}

				app.playFragAnime();

				// A scroll is wanted only when the sub-menu was hidden before this animation
				// starts.
				if (!isExpanded()) {
					scrolling = true;
				}

				// The animation starts whatever the current state is; onAnimationEnd then reads
				// the resulting visibility to choose the icons.
				ExpandAnimation expandAni = new ExpandAnimation(submenu, duration);
				expandAni.setAnimationListener(this);
				submenu.startAnimation(expandAni);

				// scrolling is reassigned above, so a final copy is needed for the anonymous
				// thread to read it.
				final boolean shouldScroll = scrolling;
				// scroll to the expanded item once the animation has finished
				new Thread() {

					@Override
					public void run() {
						try {
							// Waits for the animation, then scrolls on the UI thread only if the
							// fragment is still resumed and visible. The target is the row after
							// this one; for example, id 3 scrolls to position 4. Any error here is
							// swallowed.
							Thread.sleep(expandAni.getDuration());
							if (shouldScroll && !paused && isVisible()) {
								final ListView list = getListView();
								list.post(new Runnable() {

									@Override
									public void run() {
										list.smoothScrollToPosition(MenuExpandHandler.this.id + 1);
									}
								});
							}
						} catch (Throwable t) {
						}
					}

				}.start();
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Visible means open: the owner gets the active indicator and the selected icon.
				// Otherwise the closed indicator main_04_1 and the normal icon are restored.
				if (submenu.getVisibility() == View.VISIBLE) {
					setMenuButtonEnabled(ownerButton, menuSelectedIcon);
				} else {
					((ImageView) ownerButton.findViewById(R.id.menu_selected)).setImageDrawable(getDrawable(R.drawable.main_04_1,
							true));
					((ImageView) ownerButton.findViewById(R.id.menu_icon)).setImageDrawable(getDrawable(menuNormalIcon));
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@SuppressWarnings("deprecation")
			public boolean isExpanded() {
				// Open is judged purely by the sub-menu's visibility, which is also what getView
				// and onAnimationEnd check.
				return submenu.getVisibility() == View.VISIBLE;
			}
		}

		/**
		 * Forwards a fixed page id to handleClick; used for plain main buttons and for every
		 * sub-menu button.
		 */
		private final class MenuClickHandler implements View.OnClickListener {

			private final int menuId;

			private MenuClickHandler(int menuId) {
				this.menuId = menuId;
			}

			@Override
			public void onClick(View v) {
				handleClick(menuId);
			}
		}
	}
}
