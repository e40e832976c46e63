/*
 * Runs the seat-selection step of a booking. onCreate adds up the ticket counts from the app's
 * booking list, restoring that list and the theater arrangement from saved state when the app has
 * lost them, and can start a network task that reloads the arrangement. createView gives the full
 * and magnified SeatSurfaceViews one SharedStates object, so both work on the same arrangement,
 * ticket count and owner. Network results that arrive while paused are held in fields and applied
 * in onResume. The OK button stores the sorted seats and a text summary in the app, then finishes.
 */
package com.evvirel.vieshow.frag.booking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;

import com.evvirel.config.Config;
import com.evvirel.net.BookingSeatingDataTask;
import com.evvirel.net.BookingStep1Task.TheaterArrangement;
import com.evvirel.net.DataRetrievalManager.DataType;
import com.evvirel.net.DataRetrievalTask.OnCompletedListener;
import com.evvirel.util.NetUtil;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.data.BookingMovie.BookingMovieDetail;
import com.evvirel.vieshow.frag.BaseFragment;
import com.evvirel.vieshow.frag.dialogs.BaseDialogFragment.OnSelectListener;
import com.evvirel.widgets.SeatSurfaceView;
import com.evvirel.widgets.SeatSurfaceView.Seat;
import com.evvirel.widgets.SeatSurfaceView.SharedStates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("ValidFragment")
public class BookingSeatingFragment extends BaseFragment

implements OnClickListener,

OnCompletedListener<TheaterArrangement>,

OnSelectListener {

    /**
     * Dialog type codes passed to showInfoDialog and showConfirmDialog, which come back as the
     * type argument of onSelect to choose the follow-up action.
     */
    private static final int TYPE_ERROR = 1;

    private static final int TYPE_INFO = 0;

    private static final int TYPE_EXIT = -1;

    /**
     * Full seating view; its selection is what the OK button checks and saves.
     */
    private SeatSurfaceView seatView;

    private SeatSurfaceView seatSubView;

    private Button ok;

    private BookingSeatingDataTask bookingSeatingDataTask;

    /**
     * Total tickets across every booking entry, summed in onCreate; the selection must match it
     * exactly before OK accepts it.
     */
    private int ticketCount;

    /**
     * Set between onPause and onResume; while true, network callbacks store their results in the
     * fields below instead of touching the UI.
     */
    private boolean paused;

    private boolean hideLoading;

    private boolean error;

    private String errorZh;

    private String errorEn;

    /**
     * Arrangement received while paused, applied to seatView in onResume and then cleared.
     */
    private TheaterArrangement arrangement;

    private View tutorial;

    /**
     * Latest summary from updateSelectedSeats; it keeps its old value when the selection becomes
     * empty.
     */
    private String seatingDesc;

    public BookingSeatingFragment() {
        // Uses the activity's static instance so the framework can recreate the fragment without
        // arguments.
        this(MainActivity.instance);
    }

    public BookingSeatingFragment(MainActivity main) {
        super(main, true, false, false);
    }

    @Override
    protected String getActionbarTitle() {
        return "快速訂票";
    }

    @Override
    protected void setupActionbar() {
        addInfoButton(R.string.url_info_ticket, false, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<BookingMovieDetail> bookingList = app.getBookingMovieDetail();
        // Restores from the bundle only when the app has lost its list and a saved state exists,
        // and puts both values back into the app so later steps read them from there.
        if (bookingList == null && savedInstanceState != null) {
            bookingList = (ArrayList<BookingMovieDetail>) savedInstanceState
                    .getSerializable("BookingSeatingFragment.bookingList");
            app.setBookingMovieDetail(bookingList);
            app.setTheaterArrangement((TheaterArrangement) savedInstanceState
                    .getSerializable("BookingSeatingFragment.TheaterArrangement"));
        }
        // The field starts at zero for each new instance, so this sum is the whole ticket total.
        for (int i = 0; i < bookingList.size(); i++) {
            ticketCount += bookingList.get(i).ticketCounts;
        }

        // The loading indicator shown here is hidden by onSucceed or onFailed, or by onResume if
        // the result arrived while paused.
        if (args.getBoolean("reloadSeating")) {
            bookingSeatingDataTask = new BookingSeatingDataTask(args.getString("com.evvirel.ARG_THEATER_ID"),
                    app.getSession().id, app.getTransId());
            bookingSeatingDataTask.setOnCompletedListener(this);
            app.getNetworkManager().addTask(bookingSeatingDataTask);
            main.showLoading(false);
        }

        // Clears any exit flag left from before; only an error dialog sets it again in onSelect.
        app.setExitBooking(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same keys that onCreate reads, so a recreated fragment can rebuild its booking list
        // and arrangement.
        if (app.getBookingMovieDetail() != null) {
            outState.putSerializable("BookingSeatingFragment.bookingList", app.getBookingMovieDetail());
        }
        outState.putSerializable("BookingSeatingFragment.TheaterArrangement", app.getTheaterArrangement());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // A display exactly 320 pixels wide gets the hvga layout; every other width gets the
        // default one.
        if (displaymetrics.widthPixels == 320) {
            // for 320 resolution screen
            fragView = inflater.inflate(R.layout.frag_booking_seats_hvga, container, false);
        } else {
            fragView = inflater.inflate(R.layout.frag_booking_seats, container, false);
        }
        if (getResources().getInteger(R.integer.screen_type) == 720) {
            ((ImageView) fragView.findViewById(R.id.booking_step_3)).setImageBitmap(getBitmap(R.drawable.c1_3_01));
        }
        fragView.findViewById(R.id.lay_booking_step_3_data).setBackgroundDrawable(getDrawable(R.drawable.c1_3_02));
        fragView.findViewById(R.id.booking_step_3_view_magnified_container).setBackgroundDrawable(
                getDrawable(R.drawable.c1_3_03));

        if (getResources().getInteger(R.integer.screen_type) == 720) {
            ((ImageView) fragView.findViewById(R.id.booking_seats_stub)).setImageBitmap(getBitmap(R.drawable.c1_2_01a));
        }

        seatView = (SeatSurfaceView) fragView.findViewById(R.id.booking_step_3_view);
        seatSubView = (SeatSurfaceView) fragView.findViewById(R.id.booking_step_3_view_magnified);
        // Both views get the same object, so a seat picked in one is seen by the other, and both
        // check the same ticket count.
        SharedStates shared = new SharedStates();
        shared.result = app.getTheaterArrangement();
        shared.owner = this;
        shared.ticketCount = ticketCount;
        shared.fullView = seatView;
        shared.subView = seatSubView;
        seatView.setSharedStates(shared);
        seatSubView.setSharedStates(shared);

        ok = (Button) fragView.findViewById(R.id.booking_ok);
        if (isHandset()) {
            ok.setBackgroundDrawable(getMainMenuButtonDrawable());
        } else {
            setViewBackgroundWithoutResettingPadding(ok, getMainMenuButtonDrawable());
        }
        ok.setOnClickListener(this);
        ok.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popask_02_1, 0, 0, 0);

        if (savedInstanceState == null) {
            SharedPreferences pref = main.getPreferences(Activity.MODE_PRIVATE);
            // the tutorial is shown automatically for a limited number of visits
            int count = pref.getInt("tutorial_booking_seats", Config.TUTORIAL_COUNT_SEATS);
            // Shows the tutorial while the stored count is still positive and saves the lowered
            // value. For example, a stored 1 becomes 0 and the tutorial shows; next time it
            // becomes -1, so nothing shows and nothing is saved. It runs only when
            // savedInstanceState is null, so recreating the view does not use up a visit.
            if (--count >= 0) {
                ViewStub vs = (ViewStub) fragView.findViewById(R.id.stub_tutorial);
                tutorial = vs.inflate();
                main.findViewById(R.id.actionbar_tutorial).setVisibility(View.VISIBLE);
                ((ImageView) fragView.findViewById(R.id.tutotiral_booking_rules)).setImageDrawable(app
                        .getDrawable2(R.drawable.c1_3c_01));
                ((ImageView) fragView.findViewById(R.id.tutotiral_booking_zoom)).setImageDrawable(app
                        .getDrawable2(R.drawable.c1_3c_02));
                ((ImageView) fragView.findViewById(R.id.tutotiral_booking_whole)).setImageDrawable(app
                        .getDrawable2(R.drawable.c1_3c_03));
                tutorial.setOnClickListener(this);

                pref.edit().putInt("tutorial_booking_seats", count).commit();
            }
        }

        return fragView;
    }

    private StateListDrawable getMainMenuButtonDrawable() {
        StateListDrawable mainButtonState = new StateListDrawable();
        // The negative attribute matches the not-pressed state, so the button shows main_05_1
        // normally and main_05_2 while pressed.
        mainButtonState.addState(new int[] { -android.R.attr.state_pressed }, getDrawable(R.drawable.main_05_1, true));
        mainButtonState.addState(new int[] { android.R.attr.state_pressed }, getDrawable(R.drawable.main_05_2, true));
        return mainButtonState;
    }

    @Override
    public boolean onBack() {
        // Always returns true, so Back never leaves directly: it closes the tutorial first,
        // otherwise it asks whether to exit.
        if (isShowingTutorial()) {
            dismissTutorial();
        } else {
            showConfirmExit();
        }
        return true;
    }

    public void showTutorial() {
        if (tutorial != null) {
            tutorial.setVisibility(View.VISIBLE);
            main.findViewById(R.id.actionbar_tutorial).setVisibility(View.VISIBLE);
        }
    }

    public void hideTutorial() {
        if (tutorial != null) {
            tutorial.setVisibility(View.GONE);
            main.findViewById(R.id.actionbar_tutorial).setVisibility(View.GONE);
        }
    }

    /**
     * Unlike hideTutorial, this removes the view and nulls the field, so later calls to
     * showTutorial or hideTutorial do nothing.
     */
    public void dismissTutorial() {
        if (tutorial != null) {
            tutorial.setVisibility(View.GONE);
            main.findViewById(R.id.actionbar_tutorial).setVisibility(View.GONE);
            ((ViewGroup) main.findViewById(R.id.lay_base)).removeView(tutorial);
            tutorial = null;
        }
    }

    public boolean isShowingTutorial() {
        return tutorial != null && tutorial.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replays what onSucceed or onFailed held back while paused: the error dialog, hiding the
        // loading indicator, and the arrangement.
        if (error) {
            showInfoDialog(errorZh, errorEn, TYPE_ERROR).setOnSelectListener(this);
            error = false;
        }
        if (hideLoading) {
            main.hideLoading();
            hideLoading = false;
        }
        if (arrangement != null) {
            seatView.setSeats(arrangement, 0);
            arrangement = null;
        }

        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {
        if (v == tutorial) {
            dismissTutorial();
        } else if (v == ok) {
            // Any count other than the ticket total turns OK into an exit prompt instead of a
            // save.
            if (seatView.getSelectedSeats() == ticketCount) {
                if (seatView.checkValidity()) {
                    // Sorts the view's own seat list in place before handing it to the app, so the
                    // saved seats are in comparator order.
                    Collections.sort(seatView.getSeats(), seatComparator);
                    app.setExitBooking(false);
                    app.setSeats(seatView.getSeats());
                    app.setSeatingSelected(true);
                    app.setSeatingDesc(seatingDesc);
                    finish();
                } else {
                    // Shown when checkValidity rejects the selection because it leaves a single
                    // empty seat between seats.
                    showInfoDialog("請勿在座位中間留下單數空位，謝謝！", "CONTINUOUS SEATING ONLY, THANKS.", TYPE_INFO);
                }
            } else {
                showConfirmExit();
            }
        }
    }

    private void showConfirmExit() {
        showConfirmDialog(TYPE_EXIT, "是否確定離開訂票程序？", "FINISH BOOKING NOW?", this);
    }

    @Override
    public void onSucceed(DataType id, TheaterArrangement arrangement) {
        if (paused) {
            hideLoading = true;
            this.arrangement = arrangement;
        } else {
            seatView.setSeats(arrangement, 0);
            main.hideLoading();
        }
        bookingSeatingDataTask = null;
    }

    @Override
    public void onFailed(DataType id, Object errorDetail) {
        // With no connection the network message is used; if the no-network dialog is already up,
        // it returns early without another dialog, without hiding loading and without clearing the
        // task.
        if (!NetUtil.isConnected(main)) {
            errorZh = app.getString(R.string.error_network_zh);
            errorEn = app.getString(R.string.error_network_en);
            if (isNoNetworkDialogShown()) {
                return;
            }
        } else {
            errorZh = app.getString(R.string.error_generic_zh);
            errorEn = app.getString(R.string.error_generic_en);
        }

        if (paused) {
            error = true;
            hideLoading = true;
        } else {
            showInfoDialog(errorZh, errorEn, TYPE_ERROR).setOnSelectListener(this);
            main.hideLoading();
        }
        bookingSeatingDataTask = null;
    }

    @Override
    public void onSelect(int type, boolean yes) {
        switch (type) {
        // An error dialog always ends booking, whatever the answer, and sets the exit flag that a
        // confirmed exit leaves false.
        case TYPE_ERROR:
            app.setExitBooking(true);
            finish();
            break;

        case TYPE_EXIT:
            if (yes) {
                finish();
            }
            break;

        default:
            break;
        }
    }

    /**
     * An empty list leaves the previous summary in place, so getSeatingDesc never runs on an empty
     * list.
     */
    public void updateSelectedSeats(List<Seat> bookedlist) {
        if (bookedlist.size() != 0) {
            seatingDesc = getSeatingDesc(bookedlist);
        }
    }

    /**
     * Builds one "<row label>排<n>個位子" group per run of equal area and seatRow, joined by ", ". For
     * example, two seats in row index 3 and one in row 4 give rowIdStrs[3]排2個位子, rowIdStrs[4]排1個位子.
     */
    private <T> String getSeatingDesc(List<Seat> bookedlist) {
        StringBuilder sb = new StringBuilder();
        int row = -1;
        ArrayList<Seat> bookedlistCopy = new ArrayList<Seat>(bookedlist);
        Collections.sort(bookedlistCopy, seatComparator);
        boolean hasPrev = false;
        int count = 0;
        for (int i = 0; i < bookedlistCopy.size(); i++) {
            Seat seat = bookedlistCopy.get(i);
            // row starts at -1, so the first seat always takes the else branch and get(i - 1) is
            // never reached with i at 0.
            if (row == seat.seatRow && seat.area == bookedlistCopy.get(i - 1).area) {
                count++;
            } else {
                // Closes the previous group's count before starting a new label; the last group is
                // closed after the loop.
                if (row != -1) {
                    sb.append(count).append("個位子");
                }
                if (hasPrev) {
                    sb.append(", ");
                }
                sb.append(seat.area.rowIdStrs[seat.seatRow]).append("排");
                hasPrev = true;
                count = 1;
                row = seat.seatRow;
            }
        }
        sb.append(count).append("個位子");
        return sb.toString();
    }

    /**
     * Orders by area, then row, then column in descending order, because the column is subtracted.
     * For example, area 1, row 2, column 5 gives 1019995 and column 3 gives 1019997, so column 5
     * sorts first. This order holds only while rows stay below 100 and columns below 10000.
     */
    public static final Comparator<Seat> seatComparator = new Comparator<Seat>() {
        @Override
        public int compare(Seat lhs, Seat rhs) {
            return lhs.areaId * 1000000 + lhs.seatRow * 10000 - lhs.seatColumn - (rhs.areaId * 1000000 + rhs.seatRow
                    * 10000 - rhs.seatColumn);
        }
    };
}
