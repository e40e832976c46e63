/*
 * Shows a settings screen with three on/off switches: login, location and notifications. Each
 * switch is a row plus an On/Off ImageView pair, and the pair is repainted from the app's flags by
 * the update methods, both when the view is built and on every resume. Tapping a row that is on
 * asks for confirmation, and the answer comes back through onSelect with type 0, 1 or 2. Tapping a
 * row that is off turns it on at once, except login, which opens the login dialog and repaints
 * through onLoggedIn. The location flag is always changed together with the geofencing monitor's
 * registration.
 */
package com.evvirel.vieshow.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment;
import com.evvirel.vieshow.frag.profile.BaseProfileFragment;
import com.evvirel.vieshow.geofence.GeofencingMonitor;

public class SettingFragment extends BaseFragment implements View.OnClickListener, BaseDialogFragment.OnSelectListener,
        BaseProfileFragment.OnLoggedInListener {

  private View profile, location, notification;
  private ImageView profileOn, profileOff, locationOn, locationOff, notificationOn, notificationOff;

  /**
   * The framework re-creates fragments through a public no-argument constructor, so this one takes
   * the activity from the static MainActivity.instance.
   */
  public SettingFragment() {
    this(MainActivity.instance);
  }

  public SettingFragment(MainActivity main) {
    super(main, true, false);
  }

  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    fragView = inflater.inflate(R.layout.frag_setting, container, false);
    fragView.findViewById(R.id.setting_profile_root).setBackgroundDrawable(getDrawable(R.drawable.e1_2_02_1_dark));
    // Only some layouts contain the tablet profile root, so it is painted only when present.
    if (fragView.findViewById(R.id.setting_profile_root_tablet) != null) {
      fragView.findViewById(R.id.setting_profile_root_tablet).setBackgroundDrawable(getDrawable(R.drawable.h1_1_02_1_));
    }
    fragView.findViewById(R.id.setting_location_root).setBackgroundDrawable(getDrawable(R.drawable.e1_2_02_1_dark));
    fragView.findViewById(R.id.setting_notif_root).setBackgroundDrawable(getDrawable(R.drawable.e1_2_02_1_dark));

    profile = fragView.findViewById(R.id.setting_profile);
    profile.setBackgroundDrawable(getDrawable(R.drawable.e1_5_02a));
    profile.setOnClickListener(this);
    location = fragView.findViewById(R.id.setting_location);
    location.setBackgroundDrawable(getDrawable(R.drawable.e1_5_02a));
    location.setOnClickListener(this);
    notification = fragView.findViewById(R.id.setting_notif);
    notification.setBackgroundDrawable(getDrawable(R.drawable.e1_5_02a));
    notification.setOnClickListener(this);

    profileOn = (ImageView) fragView.findViewById(R.id.setting_profile_on);
    profileOff = (ImageView) fragView.findViewById(R.id.setting_profile_off);
    locationOn = (ImageView) fragView.findViewById(R.id.setting_location_on);
    locationOff = (ImageView) fragView.findViewById(R.id.setting_location_off);
    notificationOn = (ImageView) fragView.findViewById(R.id.setting_notif_on);
    notificationOff = (ImageView) fragView.findViewById(R.id.setting_notif_off);
    // The On/Off views must all be looked up before these calls, because the update methods write
    // to them without null checks.
    updateLoginView();
    updateLocationView();
    updateNotificationView();
    return fragView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Repainting on resume picks up flags that were changed while this screen was not in front.
    updateLoginView();
    updateLocationView();
    updateNotificationView();
  }

  /**
   * The two views act as one switch: the active side gets an image and no background, and the
   * other side gets a background and no image. Each branch clears what the other branch set, so
   * calling it repeatedly leaves no stale drawable.
   */
  private void updateLoginView() {
    if (app.isLoggedIn()) {
      profileOn.setImageDrawable(getDrawable(R.drawable.k1_1_04_01_1));
      profileOn.setBackgroundDrawable(null);
      profileOff.setImageDrawable(null);
      profileOff.setBackgroundDrawable(getDrawable(R.drawable.k1_1_02_2));
    } else {
      profileOn.setImageDrawable(null);
      profileOn.setBackgroundDrawable(getDrawable(R.drawable.k1_1_02_1));
      profileOff.setImageDrawable(getDrawable(R.drawable.k1_1_04_01_2));
      profileOff.setBackgroundDrawable(null);
    }
  }

  private void updateLocationView() {
    if (app.isAllowLocation()) {
      locationOn.setImageDrawable(getDrawable(R.drawable.k1_1_04_02_1));
      locationOn.setBackgroundDrawable(null);
      locationOff.setImageDrawable(null);
      locationOff.setBackgroundDrawable(getDrawable(R.drawable.k1_1_02_2));
    } else {
      locationOn.setImageDrawable(null);
      locationOn.setBackgroundDrawable(getDrawable(R.drawable.k1_1_02_1));
      locationOff.setImageDrawable(getDrawable(R.drawable.k1_1_04_02_2));
      locationOff.setBackgroundDrawable(null);
    }
  }

  private void updateNotificationView() {
    if (app.isAllowNotification()) {
      notificationOn.setImageDrawable(getDrawable(R.drawable.k1_1_04_02_1));
      notificationOn.setBackgroundDrawable(null);
      notificationOff.setImageDrawable(null);
      notificationOff.setBackgroundDrawable(getDrawable(R.drawable.k1_1_02_2));
    } else {
      notificationOn.setImageDrawable(null);
      notificationOn.setBackgroundDrawable(getDrawable(R.drawable.k1_1_02_1));
      notificationOff.setImageDrawable(getDrawable(R.drawable.k1_1_04_02_2));
      notificationOff.setBackgroundDrawable(null);
    }
  }

  @Override
  protected String getActionbarTitle() {
    return getResources().getStringArray(R.array.setting_items)[0];
  }

  @Override
  protected void setupActionbar() {
    addInfoButton(R.string.url_info_setting);
  }

  @Override
  public void onClick(View v) {
    main.resetBackGuard();
    if (v == profile) {
      if (app.isLoggedIn()) {
        // The first argument, 0, is the type that onSelect later receives to choose the logout
        // case.
        showConfirmDialog(0, "是否確定登出？", "LOGOUT NOW?", this);
      } else {
        showLoginDialog().setOnLoggedInListener(this);
      }
    } else if (v == location) {
      if (app.isAllowLocation()) {
        showConfirmDialog(1, "是否確定關閉定位功能?", "TURN OFF GPS?", this);
      } else {
        // Turning location on needs no confirmation. The flag is set and the geofences are
        // registered before the switch is repainted.
        app.setAllowLocation(true);
        GeofencingMonitor.getInstance().register(getActivity());
        updateLocationView();
      }
    } else if (v == notification) {
      if (app.isAllowNotification()) {
        showConfirmDialog(2, "是否確定關閉推播功能?", "TURN OFF NOTIFICATIONS?", this);
      } else {
        app.setAllowNotification(true);
        updateNotificationView();
      }
    } else {
      // Only profile, location and notification get this listener in createView, so any other view
      // throws.
      throw new IllegalStateException();
    }
  }

  @Override
  public void onSelect(int type, boolean yes) {
    cdf = null;
    // A "no" answer leaves every flag and view unchanged. cdf is cleared above for both answers.
    if (yes) {
      switch (type) {
        case 0:
          app.setLoggedIn(false);
          updateLoginView();
          break;
        case 1:
          app.setAllowLocation(false);
          // Unregisters the geofences that onClick registered when location was switched on.
          GeofencingMonitor.getInstance().unregister(getActivity());
          updateLocationView();
          break;
        case 2:
          app.setAllowNotification(false);
          updateNotificationView();
          break;

        default:
          break;
      }
    }
  }

  @Override
  public void onLoggedIn(boolean loggedIn) {
    // The repaint is posted to the activity's UI thread because views may only be changed there,
    // whatever thread delivers this callback. The loggedIn argument is not read, since
    // updateLoginView asks the app for the current state.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {

        updateLoginView();

      }
    });
  }

}
