/*
 * Shows one movie's detail page on top of ShowingBookingBaseFragment, which supplies movie, data
 * and the buttons vBtn0 to vBtn2 and vFb. The page has a trailer thumbnail and a rating panel. The
 * panel's kind, showing or upcoming, comes from the ARG_DISPLAY_TYPE argument. createView queues a
 * MovieRatingTask, and its result lands in the rating field through onSucceed, after which
 * updateRating repaints. Tapping the user rating leads, after login and eligibility checks for the
 * showing kind, to a rating dialog. Its answer reaches onSelect, which sends a RateMovieTask and
 * rolls the value back if the request fails. Sharing goes through publishStory and the Facebook
 * share model.
 */
package com.evvirel.vieshow.frag;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.evvirel.config.Config;
import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalTask;
import com.evvirel.net.MovieRatingTask;
import com.evvirel.net.RateMovieTask;
import com.evvirel.net.RecordRetrievalTask;
import com.evvirel.util.Util;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.Rating;
import com.evvirel.vieshow.frag.booking.ShowingBookingBaseFragment;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment;
import com.evvirel.vieshow.frag.profile.BaseProfileFragment;

import java.util.ArrayList;

public class ShowingFragment extends ShowingBookingBaseFragment implements
        BaseDialogFragment.OnSelectListener, DataRetrievalTask.OnCompletedListener<Rating>,
        BaseProfileFragment.OnLoggedInListener
{

  protected ScrollView scrollView;
  private View ratingUserContainer;
  private View trialerBg;
  private ImageView trialer;
  private int ratingType;
  private TextView ratingOverall, ratingCount, ratingUser;
  private Rating rating;

  public ShowingFragment() {
    this(MainActivity.instance);
  }

  public ShowingFragment(MainActivity main) {
    super(main, true, true);
    rightBarPage = 2;
  }

  public ShowingFragment(MainActivity main, boolean addRightBar) {
    super(main, true, addRightBar);
    rightBarPage = 2;
  }

  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
    fragView = inflater.inflate(R.layout.frag_showing, container, false);
    scrollView = (ScrollView) fragView.findViewById(R.id.showing_scroll);
    super.createView(inflater, container, savedInstanceState);

    this.vBtn0.setImageDrawable(getDrawable(R.drawable.e1_2_03_01));
    this.vBtn1.setImageDrawable(getDrawable(R.drawable.e1_2_03_02));
    this.vBtn2.setImageDrawable(getDrawable(R.drawable.e1_2_03_03));

    fragView.findViewById(R.id.showing_video_title).setBackgroundDrawable(getDrawable(R.drawable.e1_2_04_1));
    setRatingUi();

    fillData();
    aditionalSetup();
    // The event button is disabled for movies without events, since onClick sends vBtn2 to the
    // event page.
    if (!movie.hasEvents()) {
      setDisable(vBtn2);
    }

    // check trailer
    trialerBg = fragView.findViewById(R.id.showing_video_bg);
    // The trailer area is hidden only on phones with no trailer. On tablets it always shows, with
    // the placeholder background, and a thumbnail is loaded only when a trailer URL exists.
    if (movie.getTrialer().equals("") && !app.isTabletVersion()) {
      trialerBg.setVisibility(View.GONE);
    } else {
      trialerBg.setBackgroundDrawable(getButtonBgX());
      trialerBg.setOnClickListener(this);
      trialer = (ImageView) fragView.findViewById(R.id.showing_video);
      trialer.setBackgroundDrawable(getDrawable(R.drawable.errorimg_youtube));
      trialer.setVisibility(View.VISIBLE);
      if (!movie.getTrialer().equals("")) {
        // Passing this as the listener routes the thumbnail's completion to onImageDisplayed.
        loadImage(trialer, Util.getYoutubeThumbnail(movie.getTrialer()), this);
      }
    }

    // A rating kept from an earlier view is reused, so the network work runs only while rating is
    // still null. The member's records come from the app's temporary copy when it has one, and
    // otherwise from a RecordRetrievalTask.
    if (rating == null) {
      MovieRatingTask movieRatingTask = new MovieRatingTask(movie.getId(), ratingType);
      movieRatingTask.setOnCompletedListener(this);
      app.getNetworkManager().addTask(movieRatingTask);

      if (app.hasTempRecords()) {
        app.loadTempRecords();
      } else {
        app.getNetworkManager().addTask(new RecordRetrievalTask());
      }
    }

    return fragView;
  }

  private void setRatingUi() {
    fragView.findViewById(R.id.showing_rating_container).setBackgroundDrawable(
            getDrawable(R.drawable.e1_2_01));

    // ratingType must be RATING_UPCOMING or RATING_SHOWING. Any other value throws here and again
    // in updateRating.
    ratingType = getArguments().getInt("com.evvirel.ARG_DISPLAY_TYPE");
    getResources().getStringArray(R.array.menu_items);
    switch (ratingType) {
      case Config.RATING_UPCOMING:
        ((ImageView) fragView.findViewById(R.id.rating_type))
                .setImageDrawable(getDrawable(R.drawable.e1_2_04_5));
        ((ImageView) fragView.findViewById(R.id.rating_overall_img))
                .setImageDrawable(getDrawable(R.drawable.e1_2_09_02_2));
        break;
      case Config.RATING_SHOWING:
        ((ImageView) fragView.findViewById(R.id.rating_type))
                .setImageDrawable(getDrawable(R.drawable.e1_2_04_4));
        ((ImageView) fragView.findViewById(R.id.rating_overall_img))
                .setImageDrawable(getDrawable(R.drawable.e1_2_09_01_2));
        break;
      default:
        throw new IllegalArgumentException();
    }

    ratingUserContainer = fragView.findViewById(R.id.rating_user_container);
    ratingUserContainer.setOnClickListener(this);
    ratingOverall = (TextView) fragView.findViewById(R.id.rating_overall);
    ratingCount = (TextView) fragView.findViewById(R.id.rating_count);
    ratingUser = (TextView) fragView.findViewById(R.id.rating_user);

    // This does nothing until the rating has loaded. onSucceed calls it again later.
    updateRating();
  }

  private void updateRating() {
    if (rating != null) {
      // A user rating of 0.0 means the user has not rated. For example, 0.0 shows a grey "?", and
      // 4.0 shows a blue "4" (the fraction is dropped by the int cast).
      boolean rated = rating.getUserRating() != 0.0f;
      if (rated) {
        ratingUser.setText(String.valueOf((int) rating.getUserRating()));
        ratingUser.setTextColor(0xff1b91ff);
      } else {
        ratingUser.setText("?");
        ratingUser.setTextColor(0xff6c6c6c);
      }

      ImageView ivUserRating = (ImageView) fragView.findViewById(R.id.rating_user_img);
      switch (ratingType) {
        case Config.RATING_UPCOMING:
          ivUserRating.setImageDrawable(getDrawable(rated ? R.drawable.e1_2_09_02_2
                  : R.drawable.e1_2_09_02_1));
          break;
        case Config.RATING_SHOWING:
          ivUserRating.setImageDrawable(getDrawable(rated ? R.drawable.e1_2_09_01_2
                  : R.drawable.e1_2_09_01_1));
          break;
        default:
          throw new IllegalArgumentException();
      }

      float frating = rating.getOverallRating();
      // Whole numbers show without decimals and others with one: 4.0 shows "4", and 3.26 shows
      // "3.3".
      if (frating == (int) frating) {
        ratingOverall.setText(String.format("%d", (int) frating));
      } else {
        ratingOverall.setText(String.format("%.1f", frating));
      }
      ratingCount.setText(String.valueOf(rating.getRatingCount()));
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    main.getActionBarContainer().setVisibility(View.VISIBLE);

    // A pending right-menu transit id makes this page pop itself as soon as it resumes.
    if (app.getRightMenuTransitId() != null) {
      main.popFragment();
    }

  }

  @Override
  public void onClick(View v) {
    // vFb shares a recommendation (type 1). Every other view is passed to the base class first and
    // is then also matched below.
    if (v == vFb) {
      publishStory(1);
    } else {
      super.onClick(v);
    }

    if (v == vBtn0) {
      toBookingSetup();
    } else if (v == vBtn1) {
      addFav(Config.FAV_MOVIE, data.getId(), "", -1);
    } else if (v == vBtn2) {
      toEventFragment2(data.getId(), 1, data.getId());
    } else if (v == trialerBg) {
      // The check matters because on tablets the area is clickable even without a trailer. Then
      // the tap does nothing.
      if (!movie.getTrialer().equals(""))
        startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("vnd.youtube:" + Util.getYoutubeVideoId(movie.getTrialer()))));
    } else if (v == ratingUserContainer) {
      if (rating == null) {
        Toast.makeText(main, "讀取評分中...", Toast.LENGTH_SHORT).show();
      } else {
        // Upcoming ratings skip the login and purchase checks. Showing ratings need both before
        // the dialog opens.
        if (ratingType == Config.RATING_SHOWING) {
          if (!app.isLoggedIn()) {
            showLoginDialog().setOnLoggedInListener(this);
            return;
          }
          if (!app.shouldAllowRating(movie)) {
            showInfoDialog("您需要於APP購票並看完電影後才能評分，以提升滿意榜的參考價值。",
                    "TO ENHANCE SATISFACTION STANDINGS REFERENCE, YOU NEED");
            return;
          }
        }
        // The dialog starts from the current user rating, cut to an int, and from the share choice
        // remembered by the app.
        showRatingDialog(ratingType, (int) rating.getUserRating(), app.isRatingshare())
                .setOnSelectListener(this);
      }
    }
  }

  @Override
  public void onLoggedIn(boolean loggedIn) {
    // In this class the listener is set only on the type-2 path, which is reached only after the
    // rating has loaded, so rating is non-null here. The loggedIn flag is ignored. The records that
    // allow rating are the member's who has just logged in, so they are fetched before the check.
    RecordRetrievalTask recordTask = new RecordRetrievalTask();
    // Success and failure both run the check, so a failed fetch still ends in either the info
    // dialog or the rating dialog, based on whatever records the app already holds.
    recordTask.setOnCompletedListener(new DataRetrievalTask.OnCompletedListener<ArrayList<RecordRetrievalTask.Record>>() {
      @Override
      public void onSucceed(DataRetrievalManager.DataType id, ArrayList<RecordRetrievalTask.Record> result) {
        checkRatingAllowed();
      }

      @Override
      public void onFailed(DataRetrievalManager.DataType id, Object reason) {
        checkRatingAllowed();
      }

      @Override
      public void runOnUiThread(Runnable runnable) {
        // Forwards to the fragment's own runOnUiThread, as the rating task's listener in onSelect
        // also does.
        ShowingFragment.this.runOnUiThread(runnable);
      }
    });
    app.getNetworkManager().addTask(recordTask);
  }

  /**
   * Repeats onClick's eligibility step for after a login, without the login check.
   */
  private void checkRatingAllowed() {
    if (!app.shouldAllowRating(movie)) {
      showInfoDialog("您需要於APP購票並看完電影後才能評分，以提升滿意榜的參考價值。",
              "TO ENHANCE SATISFACTION STANDINGS REFERENCE, YOU NEED");
    } else {
      showRatingDialog(ratingType, (int) rating.getUserRating(), app.isRatingshare())
              .setOnSelectListener(this);
    }
  }

  @Override
  protected void setupActionbar() {
  }

  @Override
  public void onSelect(int ratingVal, boolean share) {
    rdf = null;
    app.setRatingshare(share);
    // The rating is changed before the request is sent, so a shared story already carries the new
    // value: choosing 5 over 3 makes the text read 5.0. The old value is kept for rollback.
    final float oldRating = rating.getUserRating();
    rating.setUserRating(ratingVal);
    if (share) {
      publishStory(0);
    }
    // The loading view stays up until one of the two callbacks hides it.
    main.showLoading(false);
    RateMovieTask rateMovieTask = new RateMovieTask(rating, ratingType);
    rateMovieTask.setOnCompletedListener(new DataRetrievalTask.OnCompletedListener<Rating>() {
      @Override
      public void onSucceed(DataRetrievalManager.DataType id, Rating result) {
        main.hideLoading();
        // The local rating object is repainted and the server's result is not read. The app's
        // cached rating manager of the matching kind is then cleared.
        updateRating();
        if (ratingType == Config.RATING_SHOWING) {
          app.clearShowingRatingManager();
        } else if (ratingType == Config.RATING_UPCOMING) {
          app.clearUpcomingRatingManager();
        }
      }

      @Override
      public void onFailed(DataRetrievalManager.DataType id, Object reason) {
        main.hideLoading();
        // Only the field needs restoring, because the views are repainted only on success and
        // still show the old value.
        rating.setUserRating(oldRating);
        showInfoDialog(R.string.error_generic_zh, R.string.error_generic_en);
      }

      @Override
      public void runOnUiThread(Runnable runnable) {
        ShowingFragment.this.runOnUiThread(runnable);
      }
    });
    app.getNetworkManager().addTask(rateMovieTask);
  }

  // type 0 shares the user's own rating, any other type recommends the movie
  private void publishStory(int type) {
    ShareLinkContent.Builder linkContentBuilder = new ShareLinkContent.Builder()
            .setContentTitle("星光影城")
            .setImageUrl(Uri.parse(movie.getImageUrl()))
            .setContentUrl(Uri.parse("http://www.cinema.example/share/"));

    // A type other than 0 writes a recommendation. Type 0 writes the user's score, labelled for
    // showing or upcoming by ratingType.
    if (type != 0) {
      linkContentBuilder.setContentDescription(movie.getDesc() + "\n我覺得【" + movie.getNameZh()
              + "】真讚，快來瞧瞧吧！");
    } else {
      linkContentBuilder
              .setContentDescription(movie.getDesc() + "\n我給了【" + movie.getNameZh()
                      + "】" + rating.getUserRating()
                      + "分的" + (ratingType == Config.RATING_SHOWING ? "滿意" : "期待")
                      + "評價");
    }

    ((MainActivity) getActivity()).performPublish(linkContentBuilder.build());
  }

  @Override
  public void onImageDisplayed(ImageView targetView) {
    // A finished trailer thumbnail needs no further handling. Other images are left to the base
    // class.
    if (targetView == trialer) {
    } else {
      super.onImageDisplayed(targetView);
    }
  }

  @Override
  public void onSucceed(DataRetrievalManager.DataType id, Rating result) {
    // Receives the MovieRatingTask queued in createView, stores the rating and repaints the panel.
    this.rating = result;
    updateRating();
  }

  @Override
  public void onFailed(DataRetrievalManager.DataType id, Object reason) {
    // rating stays null after a failure, so taps on the user rating keep showing the loading toast
    // until a later createView fetches again.
    Log.e("ShowingFragment", "onFailed: " + reason);
    showInfoDialog("讀取評分失敗。", "CANNOT LOAD RATING.");
  }

}
