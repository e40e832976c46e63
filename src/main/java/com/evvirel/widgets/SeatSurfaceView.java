/*
 * Draws a cinema seat map on a SurfaceView in one of two modes that share one SharedStates. The
 * overview mode fits the whole map to the view and marks the selection with a circle. The zoomed
 * mode draws a scrolling window of enlarged, labelled seats, and taps there pick or release seats.
 * setSeats lays the arrangement's row ids and grid seat numbers out on one grid, and draw renders
 * from that layout. A touch in the overview recentres the zoomed view through subView, and a drag
 * in the zoomed view moves the overview circle through fullView. The zoomed view draws only its
 * background until the overview's first draw has given it a scale through setFullviewSize.
 */
package com.evvirel.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.evvirel.net.BookingStep1Task;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.frag.booking.BookingSeatingFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SeatSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
		View.OnTouchListener {
	/**
	 * Drawn in the bar across the top of the map; its measured bounds also supply the text height
	 * used in the overview layout.
	 */
	private static final String STR_SCREEN = "銀幕 Screen";

	private static final boolean SHOW_SEAT_ID = false;

	private static final int NONE = 0;
	private static final int DRAG = 1;

	/**
	 * Becomes DRAG once a zoomed-view move strays more than margin from the touch-down point; an
	 * up event with mode still NONE counts as a tap on a seat.
	 */
	private int mode = NONE;

	/**
	 * Reused for every seat rectangle; drawSeatId reads it as the seat just drawn, so it must be
	 * set before that call.
	 */
	private final Rect rect = new Rect();
	private final Rect textRect = new Rect();
	private final Rect seatRect = new Rect();
	private final Rect textBgRect = new Rect();

	/**
	 * Set once the overview has put the circle on the first picked seat it draws, so later draws
	 * leave the circle where the user moved it.
	 */
	private boolean touched;

	/**
	 * Stops the one-second retry loop in draw while there is no surface.
	 */
	private boolean surfaceGone;

	private int startX;
	private int startY;
	/**
	 * Live drag offset, subtracted from selCenterX/Y while drawing until the up event folds it
	 * into them.
	 */
	private int tempOffsetX;
	private int tempOffsetY;

	/**
	 * In the overview this is the circle centre in view pixels; in the zoomed view it is the
	 * top-left offset of the window into the enlarged map.
	 */
	private int selCenterX;
	private int selCenterY;
	private int margin;
	/**
	 * Side of one seat: used for tap hit tests in the zoomed view and passed from the overview to
	 * setFullviewSize.
	 */
	private int nominalSeatSize;
	private float textSize;

	private int textPadding;

	private int bgColor;
	/**
	 * The overview paints every seat and the top bar into this bitmap once; setSeats clears it so
	 * the next draw rebuilds it.
	 */
	private Bitmap bgCache;

	private boolean zoomed;

	/**
	 * Radius of the overview circle; a quarter of it is the margin the circle centre keeps from
	 * the view edges.
	 */
	private int selBox;

	private Paint p;

	private SharedStates shared;

	private int seatSizeW;

	private int seatSizeH;

	public SeatSurfaceView(Context context) {
		super(context);
		setup(context, false);
	}

	public SeatSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = getContext().obtainStyledAttributes(attrs,
				R.styleable.SeatViewType);
		setup(context, ta.getBoolean(R.styleable.SeatViewType_zoomed, false));
		ta.recycle();
	}

	public SeatSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = getContext().obtainStyledAttributes(attrs,
				R.styleable.SeatViewType);
		setup(context, ta.getBoolean(R.styleable.SeatViewType_zoomed, false));
		ta.recycle();
	}

	private void setup(Context context, boolean zoomed) {
		getHolder().addCallback(this);
		setOnTouchListener(this);

		this.zoomed = zoomed;

		if (zoomed) {
			bgColor = Color.WHITE;
		} else {
			bgColor = context.getResources().getColor(R.color.booking_seats_bg);
		}

		seatSizeW = 0;
		margin = (int) getResources().getDimension(
				R.dimen.booking_seats_margin);
		textSize = getResources().getDimension(R.dimen.booking_seats_text_size);
		textPadding = (int) getResources().getDimension(
				R.dimen.booking_seats_text_padding);
		selBox = (int) getResources().getDimension(R.dimen.booking_seats_sel_box);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		draw(holder);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Cleared before drawing so that a failed canvas lock schedules a retry again.
		surfaceGone = false;
		draw(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceGone = true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int x = (int) event.getX();
		int y = (int) event.getY();

		boolean changed = false;

		if (zoomed) {

			// Converts the touch into enlarged-map coordinates, the same space as Seat.x/y.
			// Example: window offset 300 with no drag and a touch at x 50 gives tx 350.
			int tx = x + selCenterX + tempOffsetX;
			int ty = y + selCenterY + tempOffsetY;

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:

				// Only a tap picks a seat. The first seat whose square contains the point is
				// handled, and then the loop stops.
				if (mode != DRAG) {
					int max = shared.list.size();
					for (int i = 0; i < max; i++) {
						Seat seat = shared.list.get(i);
						if (tx >= seat.x && tx <= seat.x + nominalSeatSize
								&& ty >= seat.y && ty <= seat.y + nominalSeatSize) {
							int seatStatus = seat.area.seatStatus[seat.seatRow][seat.seatColumn];
							// Status 0 is free and 5 is picked here; any other value is treated as
							// taken and only shows a dialog.
							if (seatStatus == 0) {
								//booked empty seat
								while (shared.bookedList.size() >= shared.ticketCount) {
									Seat bookedSeat = shared.bookedList.removeFirst();
									bookedSeat.area.seatStatus[bookedSeat.seatRow][bookedSeat.seatColumn] = 0;
								}
								seat.area.seatStatus[seat.seatRow][seat.seatColumn] = 5;
								shared.bookedList.add(seat);
								//redraw
								draw(getHolder());
								//info
								shared.owner.updateSelectedSeats(shared.bookedList);
							} else if (seatStatus == 5) {
								//unbook this seat
								seat.area.seatStatus[seat.seatRow][seat.seatColumn] = 0;
								// Matches on area, area id, row and column rather than identity,
								// because bookedList can hold Seat objects built by the overview's
								// first draw instead of those in shared.list.
								for (int j = 0; j < shared.bookedList.size(); j++) {
									Seat bookedSeat = shared.bookedList.get(j);
									if (bookedSeat.seatColumn == seat.seatColumn
											&& bookedSeat.seatRow == seat.seatRow
											&& bookedSeat.area == seat.area
											&& bookedSeat.areaId == seat.areaId) {
										shared.bookedList.remove(bookedSeat);
										break;
									}
								}
								//redraw
								draw(getHolder());
								//info
								shared.owner.updateSelectedSeats(shared.bookedList);
							} else {
								//message
								shared.owner.showInfoDialog("此座位已被預訂!", "THIS SEAT HAS BEEN BOOKED!");
							}
							break;
						}
					}
				}

				break;
			}

			// Runs after the tap check, which must still see this gesture's mode before the up
			// case resets it to NONE.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				startX = (int) event.getX();
				startY = (int) event.getY();
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				tempOffsetX = (int) (event.getX() - startX);
				tempOffsetY = (int) (event.getY() - startY);
				mode = NONE;
				// Folds the finished drag into the window offset. Example: dragging 40 px right
				// lowers the offset by 40, so the map follows the finger.
				selCenterX -= tempOffsetX;
				selCenterY -= tempOffsetY;
				tempOffsetX = tempOffsetY = 0;
				break;

			case MotionEvent.ACTION_MOVE:
				tempOffsetX = (int) (event.getX() - startX);
				tempOffsetY = (int) (event.getY() - startY);

				if (Math.abs(tempOffsetX) > margin
						|| Math.abs(tempOffsetY) > margin) {
					mode = DRAG;
				}
				break;
			}

			draw(getHolder());

			// Reports the centre of this window, scaled down to overview pixels, so the overview
			// circle follows. Example: offset 300, width 400 and scale 4 give (300 + 200) / 4 =
			// 125.
			shared.fullView.updateZoomCenter2(
					shared.toSmall(selCenterX - tempOffsetX + getWidth() / 2),
					shared.toSmall(selCenterY - tempOffsetY + getHeight() / 2));

		} else {
			int tempSelX = x;
			int tempSelY = y;

			if (selCenterX != tempSelX || selCenterY != tempSelY) {

				// Clamps the circle centre to stay selBox/4 inside each edge. Example: width 480
				// and selBox 40 allow x from 10 to 470.
				if (tempSelX - selBox / 4 < 0)
					tempSelX = selBox / 4;

				if (tempSelX + selBox / 4 > getWidth())
					tempSelX = getWidth() - selBox / 4;

				if (tempSelY - selBox / 4 < 0)
					tempSelY = selBox / 4;

				if (tempSelY + selBox / 4 > getHeight())
					tempSelY = getHeight() - selBox / 4;

				if (selCenterX != tempSelX || selCenterY != tempSelY) {

					changed = true;
					selCenterX = tempSelX;
					selCenterY = tempSelY;
				}
			}

			// Redraws and recentres the zoomed view only when the clamped centre really moved.
			if (changed) {
				draw(getHolder());

				shared.subView.updateZoomCenter(shared.toBig(selCenterX),
						shared.toBig(selCenterY));
			}

		}

		return true;
	}

	/**
	 * While shared.drawn is still false, setSeats only draws and marks the states drawn, so the
	 * grid is laid out by a later setSeats call.
	 */
	public void setSharedStates(SharedStates shared) {
		this.shared = shared;

		setSeats(shared.result, 0);

	}

	public void setSeats(BookingStep1Task.TheaterArrangement result,
			int totalColumns) {
		
		// drawn lives in the shared states, so only the first setSeats call over both views takes
		// this branch.
		if (!shared.drawn) {
			//first draw only
			draw(getHolder());
			shared.drawn = true;
			return;
		}

		// The given map is shown from now on: the overview's cache, the selection and the zoom
		// view's scale and centre are rebuilt from it on the next draws.
		shared.result = result;
		shared.firstDraw = true;
		bgCache = null;
		shared.list.clear();
		shared.bookedList.clear();

		shared.totalColumns = totalColumns;

		// Zero asks for the width to be computed from the data; a nonzero value is a retry with a
		// widened grid.
		if (totalColumns == 0) {
			shared.totalRows = 0;
			// Seats of every area are placed on one grid, so the starts are the minimums and the
			// spans reach the maximums over all areas.
			int maxColumn = 0;
			shared.columnStart = Integer.MAX_VALUE;
			int maxRow = 0;
			shared.rowStart = Integer.MAX_VALUE;

			for (int i = 0; i < result.numAreas; i++) {
				BookingStep1Task.TheaterArea area = result.areas[i];
				for (int j = 0; j < area.seatingRows; j++) {
					// Only the first and last grid numbers of each row are read, so each row's
					// numbers are taken to run from smallest to largest.
					int column = area.gridSeatNum[j][area.gridSeatNum[j].length - 1];
					if (shared.columnStart > area.gridSeatNum[j][0]) {
						shared.columnStart = area.gridSeatNum[j][0];
					}
					if (maxColumn < column) {
						maxColumn = column;
					}
				}
				// totalColumns is the span, so the grid has totalColumns + 1 columns. Example:
				// grid numbers 1 to 20 give 19.
				shared.totalColumns = maxColumn - shared.columnStart;

				for (int j = 0; j < area.seatingRows; j++) {
					int rowId = area.rowIds[j];
					if (shared.rowStart > rowId) {
						shared.rowStart = rowId;
					}
					if (maxRow < rowId) {
						maxRow = rowId;
					}
				}
				shared.totalRows = maxRow - shared.rowStart;

			}
		}

		shared.seatRegistry = new int[shared.totalRows + 1][shared.totalColumns + 1];

		boolean failed = false;

		loop: for (int i = 0; i < result.numAreas; i++) {
			BookingStep1Task.TheaterArea area = result.areas[i];

			for (int j = 0; j < area.rowIds.length; j++) {

				// Mirrors row ids so that rowStart maps to the last grid row; the same mirroring
				// is applied to columns below, and draw repeats both.
				int row = shared.totalRows
						- (area.rowIds[j] - shared.rowStart);

				for (int k = 0; k < area.gridSeatNum[j].length; k++) {

					int col = shared.totalColumns
							- (area.gridSeatNum[j][k] - shared.columnStart);

					// A column of -1 means a grid number lies one past the current width. The
					// width grows by one and the whole layout is redone, which repeats until every
					// seat fits.
					if (col == -1) {
						// failed. rearrange
						shared.totalColumns++;
						failed = true;
						break loop;
					}
					shared.seatRegistry[row][col] = 1;

				}
			}
		}

		if (failed) {
			// failed. rearrange again
			setSeats(result, shared.totalColumns);
		} else {

			int count = 0;
			// Counts the non-empty rows above each grid row, so empty rows share the next index.
			// Example: rows with seats, empty, with seats give 0, 1, 1.
			shared.rowToRowId = new int[shared.totalRows + 1];

			for (int i = 0; i < shared.seatRegistry.length; i++) {

				boolean valid = false;

				for (int j = 0; j < shared.seatRegistry[i].length; j++) {
					if (shared.seatRegistry[i][j] != 0) {
						valid = true;
						break;
					}
				}

				shared.rowToRowId[i] = count;

				if (valid)
					++count;
			}

			draw(getHolder());
		}

	}

	/**
	 * The overview caches its grey and red base layer in bgCache and only overlays blue picks and
	 * the circle on each draw. The zoomed view redraws everything, shifted by its window offset,
	 * and rebuilds shared.list for hit tests.
	 */
	public void draw(final SurfaceHolder holder) {
		long time0 = System.currentTimeMillis();
		Canvas canvas = holder.lockCanvas();

		// The surface is not ready yet, so drawing is retried a second later on the UI thread until
		// a canvas is available. Once the surface is gone, surfaceCreated draws again instead.
		if (canvas == null) {
			if (!surfaceGone) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						draw(getHolder());
					}
				}, 1000);
			}
			return;
		}

		int w = getWidth();
		int h = getHeight();

		if (p == null) {
			p = new Paint();
		}
		p.setFlags(Paint.ANTI_ALIAS_FLAG);

		// In the zoomed view these are the size of the whole enlarged map, not of the view.
		int fullW = zoomed ? (int) (w * shared.transSmallToBigW) : w;
		int fullH = zoomed ? (int) (h * shared.transSmallToBigH) : h;

		// setup parameters ***********************

		float tSize = zoomed ? (int) (textSize * shared.seatSizeTranslate * 0.75f)
				: textSize;
		int tPadding = zoomed ? (int) (textPadding * shared.seatSizeTranslate * 0.5f)
				: textPadding;

		// full background
		rect.top = rect.left = 0;
		rect.right = w;
		rect.bottom = h;
		p.setColor(bgColor);
		canvas.drawRect(rect, p);

		if (shared.result == null) {
			holder.unlockCanvasAndPost(canvas);
			return;
		}
		// The scale comes from setFullviewSize; until then only the background is shown.
		if (zoomed && shared.seatSizeTranslate == 0) {
			holder.unlockCanvasAndPost(canvas);
			return;
		}

		p.setTextSize(tSize);
		p.setTextAlign(Paint.Align.LEFT);
		// get text height
		textRect.right = textRect.left = textRect.top = textRect.bottom = 0;
		p.getTextBounds(STR_SCREEN, 0, STR_SCREEN.length(), textRect);

		int textAd;

		int totalColAd = shared.totalColumns + 1;
		int spaceW, spaceH;

		if (zoomed) {
			// Seat side is h/3.5, the same target setFullviewSize scales to, with gaps a quarter
			// of a seat.
			seatSizeH = seatSizeW = nominalSeatSize = (int) (h / 3.5);

			spaceW = spaceH = h / 14;
			textAd = 0;
		} else {
			// calculate seat dimension
			seatSizeW = fullW / (totalColAd + (totalColAd + 1) / 4);
			int totalRowAd = shared.totalRows + 2;
			int seatH = fullH - textRect.bottom - tPadding * 3;
			seatSizeH = seatH / (totalRowAd + (totalRowAd + 1) / 4);

			// make seat square
			if (seatSizeW < seatSizeH) {
				seatSizeH = seatSizeW;
			} else if (seatSizeH < seatSizeW) {
				seatSizeW = seatSizeH;
			}

			// calculate margins
			spaceW = (fullW - totalColAd * seatSizeW)
					/ (totalColAd + 1);
			spaceH = (seatH - totalRowAd * seatSizeH)
					/ (totalRowAd + 1);

			if (spaceW < spaceH) {
				spaceH = spaceW;
			} else if (spaceH < spaceW) {
				spaceW = spaceH;
			}
			
			nominalSeatSize = seatSizeW;

			textAd = (fullW - textRect.right) / 2;
		}

		// Centres the grid horizontally. Example: (1000 − 20·49 + 9) / 2 = 14.
		int startX = (fullW - totalColAd * (seatSizeW + spaceW) + spaceW) / 2;
		int startXmod = 0;

		// Puts the grid at the bottom, leaving room for its height and the label.
		int startY = fullH
				- ((seatSizeH + spaceH) * (shared.totalRows + 1) + spaceH / 3)
				- (textRect.bottom + tPadding);
		int startYmod = 0;
		if (zoomed) {
			startXmod = selCenterX - tempOffsetX;
			startYmod = selCenterY - tempOffsetY;

			startX -= startXmod;
			startY = startY - startYmod + spaceH;
		}

		boolean initStates = false;

		// In the overview this runs only while the cache is empty. initStates marks that build, so
		// seats already at status 5 in the data are collected into bookedList once.
		if (zoomed || bgCache == null) {
			Canvas bgCanvas = null;
			if (zoomed) {
				bgCanvas = canvas;
			} else {

				initStates = true;
				bgCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				bgCanvas = new Canvas(bgCache);
			}

			for (int i = 0; i < shared.result.numAreas; i++) {
				BookingStep1Task.TheaterArea area = shared.result.areas[i];

				for (int j = 0; j < area.rowIds.length; j++) {
					int row = shared.totalRows
							- (area.rowIds[j] - shared.rowStart);
					// calculate y position
					int y = spaceH + startY + row * (seatSizeH + spaceH);
					// Skips rows and seats wholly outside the view, which is most of the map in
					// the zoomed view.
					if (y + seatSizeH < 0 || y > h)
						continue;

					for (int k = 0; k < area.gridSeatNum[j].length; k++) {
						int col = shared.totalColumns
								- (area.gridSeatNum[j][k] - shared.columnStart);
						// calculate x position

						float x1 = startX + col * (seatSizeW + spaceW);
						if (x1 + seatSizeW < 0 || x1 > w)
							continue;

						int x = (int) x1;
						int seatStatus = area.seatStatus[j][k];

						rect.left = x;
						rect.right = x + seatSizeW;
						rect.top = y;
						rect.bottom = y + seatSizeH;

						// draw seats
						switch (seatStatus) {
						// Picked seats stay grey in the base layer and get their blue in the
						// second pass, so the overview cache stays valid when picks change.
						case 0:
						case 5:
							p.setColor(0xffcccccc);
							break;

						default:
							p.setColor(0xffff0000);
							break;
						}

						bgCanvas.drawRect(rect, p);

						if (zoomed)
							drawSeatId(spaceH, area, bgCanvas, j, k, true);

					}
				}
			}

			// Turns the text bounds into a height in bottom with a top of tPadding/4; the bar
			// spans the width minus padding.
			textRect.bottom -= textRect.top;
			textRect.top = tPadding / 4;
			textBgRect.left = tPadding;
			textBgRect.top = tPadding / 4;
			textBgRect.right = fullW - tPadding;
			textBgRect.bottom = textBgRect.top + textRect.bottom + tPadding * 2;

			// In the zoomed view the bar scrolls with the window offset.
			if (zoomed) {
				int smX = selCenterX - tempOffsetX;
				int smY = selCenterY - tempOffsetY;

				textBgRect.left -= smX;
				textBgRect.right -= smX;
				textBgRect.top -= smY;
				textBgRect.bottom -= smY;

				textRect.left -= smX;
				textRect.right -= smX;
				textRect.top -= smY;
				textRect.bottom -= smY;

				textAd = (textBgRect.right - textRect.right) / 2;
			}

			if (textBgRect.right + textAd >= 0 || textBgRect.left + textAd <= w
					|| textBgRect.bottom + tPadding >= 0
					|| textBgRect.top + tPadding <= h) {

				p.setColor(0xff999999);
				bgCanvas.drawRect(textBgRect, p);
				p.setColor(Color.WHITE);

				tSize = zoomed ? (int) (textSize * shared.seatSizeTranslate * 0.75f)
						: textSize;

				p.setTextSize(tSize);

				bgCanvas.drawText(STR_SCREEN, textRect.left + textAd,
						textRect.bottom + tPadding, p);
			}
		}

		if (zoomed) {
			// Refilled with only the seats drawn this frame, so taps can hit only visible seats.
			shared.list.clear();
		} else {
			canvas.drawBitmap(bgCache, 0, 0, p);
		}

		for (int i = 0; i < shared.result.numAreas; i++) {
			BookingStep1Task.TheaterArea area = shared.result.areas[i];

			for (int j = 0; j < area.rowIds.length; j++) {
				int row = shared.totalRows
						- (area.rowIds[j] - shared.rowStart);

				// calculate y position
				int y = spaceH + startY + row * (seatSizeH + spaceH);

				if (y + seatSizeH < 0 || y > h)
					continue;

				for (int k = 0; k < area.gridSeatNum[j].length; k++) {
					int col = shared.totalColumns
							- (area.gridSeatNum[j][k] - shared.columnStart);
					// calculate x position

					float x1 = startX + col * (seatSizeW + spaceW);
					if (x1 + seatSizeW < 0 || x1 > w)
						continue;

					int x = (int) x1;
					int seatStatus = area.seatStatus[j][k];

					rect.left = x;
					rect.right = x + seatSizeW;
					rect.top = y;
					rect.bottom = y + seatSizeH;

					if (zoomed) {
						// Adds the window offset back so the stored position is in enlarged-map
						// coordinates, as onTouch expects.
						shared.list.add(new Seat(rect.left + startXmod, rect.top
								+ startYmod, area, area.areaNumber, j, k));
					} else if (initStates) {
						if (seatStatus == 5)
							shared.bookedList.add(new Seat(rect.left + startXmod,
									rect.top + startYmod, area,
									area.areaNumber, j, k));
					}

					// draw seats
					switch (seatStatus) {
					case 5:
						p.setColor(0xff34a2ff);
						canvas.drawRect(rect, p);

						if (zoomed)
							drawSeatId(spaceH, area, canvas, j, k, true);

						if (!zoomed && !touched) {
							selCenterX = rect.left + seatSizeW / 2;
							selCenterY = rect.top + seatSizeH / 2;
							touched = true;
						}
						break;
					}

				}
			}
		}

		// draw current tag within fullview
		if (!zoomed) {
			p.setColor(0xa2006fc9);
			canvas.drawCircle(selCenterX, selCenterY, selBox, p);
		}

		holder.unlockCanvasAndPost(canvas);

		// firstDraw is shared, so only the first view to finish a draw after setSeats acts on it.
		// The zoomed view reports the picks; the overview sets the zoomed view's scale and centre.
		if (shared.firstDraw) {
			if (zoomed) {
				shared.owner.updateSelectedSeats(shared.bookedList);
			} else {
				shared.subView.setFullviewSize(nominalSeatSize, fullW, fullH);
				shared.subView.updateZoomCenter(shared.toBig(selCenterX),
						shared.toBig(selCenterY));
			}
			shared.firstDraw = false;
		}

		if (zoomed) {
			shared.subDrawTime += (System.currentTimeMillis() - time0);
			shared.subDrawCount++;
		} else {
			shared.fullDrawTime += (System.currentTimeMillis() - time0);
			shared.fullDrawCount++;
		}

	}

	/**
	 * Builds the label from the row string plus the seat number, a third of a seat high, centred
	 * across the seat in rect and pushed down by two thirds of spaceH; returns the seat number.
	 */
	private String drawSeatId(int spaceH, BookingStep1Task.TheaterArea area,
			Canvas bgCanvas, int j, int k, boolean draw) {
		StringBuilder sb = new StringBuilder();
		p.setTextSize(nominalSeatSize / 3);
		p.setColor(Color.WHITE);
		sb.setLength(0);
		sb.append(area.rowIdStrs[j]);

		String seatNumber = area.seatNumber[j][k];

		sb.append(seatNumber);
		if (draw) {
			String seatLabel = sb.toString();
			p.getTextBounds(seatLabel, 0, seatLabel.length(), seatRect);
			bgCanvas
					.drawText(seatLabel, rect.left + (seatSizeW - seatRect.right)
							/ 2,
							rect.top + (seatSizeH - seatRect.bottom) / 2
									+ ((spaceH * 2 / 3)), p);
		}
		return seatNumber;
	}

	public int getSelectedSeats() {
		return shared.bookedList.size();
	}

	/**
	 * Rejects a selection with fewer picks than tickets, or one that leaves a single empty seat
	 * between two picks or between a pick and a taken seat.
	 */
	public boolean checkValidity() {

		if (shared.bookedList.size() < shared.ticketCount)
			return false;

		Seat prevSeat = null;

		ArrayList<Seat> bookedlistCopy = new ArrayList<>(shared.bookedList);

		Collections.sort(bookedlistCopy, BookingSeatingFragment.seatComparator);

		// make sure no single seat

		for (int i = 0; i < bookedlistCopy.size(); i++) {
			Seat seat = bookedlistCopy.get(i);
			// The copy shares the Seat objects of bookedList, so this flag stays set on the picks
			// themselves.
			seat.shouldCheck = true;

			if (prevSeat == null) {
				prevSeat = seat;
			} else {
				// Two picks next to each other in the comparator's order, in the same area and row
				// and two indexes apart, leave one seat free. Example: columns 3 and 5 leave 4.
				if (prevSeat.areaId == seat.areaId
						&& prevSeat.seatRow == seat.seatRow) {
					if (prevSeat.seatColumn == seat.seatColumn - 2
							|| prevSeat.seatColumn == seat.seatColumn + 2) {
						return false;
					}
				}
				prevSeat = seat;
			}
		}

		// merge occupied seats with booked seats

		// sort again

		List<Seat> mergedlist = new ArrayList<>();
		// Collects the seats taken by others (status neither 0 nor 5) so picks can be compared
		// with them.
		for (int i = 0; i < shared.result.numAreas; i++) {
			BookingStep1Task.TheaterArea area = shared.result.areas[i];

			for (int j = 0; j < area.rowIds.length; j++) {

				for (int k = 0; k < area.gridSeatNum[j].length; k++) {
					int seatStatus = area.seatStatus[j][k];

					switch (seatStatus) {
					case 0:
					case 5:
						break;

					default:
						mergedlist.add(new Seat(0, 0, area, area.areaNumber, j,
								k));
						break;
					}

				}
			}
		}

		mergedlist.addAll(bookedlistCopy);
		Collections.sort(mergedlist, BookingSeatingFragment.seatComparator);

		// For each pick, nextSeat is the element before it and prevSeat2 the one after. A lone gap
		// needs both the index gap and the grid-number gap to be 2, so a jump in grid numbers
		// between two seats does not count as a gap.
		for (int i = 0; i < mergedlist.size(); i++) {
			Seat seat = mergedlist.get(i);

			if (seat.shouldCheck) {

				Seat nextSeat = null;
				Seat prevSeat2 = null;

				if (i > 0) {
					nextSeat = mergedlist.get(i - 1);
				}
				if (i < mergedlist.size() - 1) {
					prevSeat2 = mergedlist.get(i + 1);
				}

				BookingStep1Task.TheaterArea area = seat.area;
				int colnum = area.gridSeatNum[seat.seatRow][seat.seatColumn];

				if (prevSeat2 != null) {
					Log.e("SeatSurfaceView", "checkValidity: PREV "
							+ (prevSeat2.areaId == seat.areaId) + ", "
							+ (prevSeat2.seatRow == seat.seatRow) + ", "
							+ colnum + "(" + seat.seatColumn + ")"
							+ "/"
							+ prevSeat2.area.gridSeatNum[prevSeat2.seatRow][prevSeat2.seatColumn]
							+ "(" + prevSeat2.seatColumn + ")");
				}
				if (nextSeat != null) {
					Log.e("SeatSurfaceView", "checkValidity: NEXT "
							+ (nextSeat.areaId == seat.areaId) + ", "
							+ (nextSeat.seatRow == seat.seatRow) + ", "
							+ colnum + "(" + seat.seatColumn + ")"
							+ "/"
							+ nextSeat.area.gridSeatNum[nextSeat.seatRow][nextSeat.seatColumn]
							+ "(" + nextSeat.seatColumn + ")");
				}

				if (prevSeat2 != null && prevSeat2.areaId == seat.areaId
						&& prevSeat2.seatRow == seat.seatRow) {
					if (seat.seatColumn - 2 == prevSeat2.seatColumn) {

						if (colnum
								- 2 == area.gridSeatNum[prevSeat2.seatRow][prevSeat2.seatColumn])
							return false;
					}
				}

				if (nextSeat != null && nextSeat.areaId == seat.areaId
						&& nextSeat.seatRow == seat.seatRow) {
					if (seat.seatColumn + 2 == nextSeat.seatColumn) {

						if (colnum
								+ 2 == area.gridSeatNum[nextSeat.seatRow][nextSeat.seatColumn])
							return false;
					}
				}

			}
		}

		return true;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Seat> getSeats() {
		return shared.bookedList;
	}

	/**
	 * One instance links the overview (fullView) and the zoomed view (subView), holding the
	 * layout, the picks and the scale between them.
	 */
	public static class SharedStates {
		public BookingStep1Task.TheaterArrangement result;
		public SeatSurfaceView subView;
		private int totalColumns;
		private int columnStart;
		private int rowStart;
		private boolean drawn;
		private int totalRows;
		private float transSmallToBigW;
		private float transSmallToBigH;
		private int subDrawTime;
		private int subDrawCount;
		private int fullDrawTime;
		private int fullDrawCount;

		public boolean firstDraw = true;
		public SeatSurfaceView fullView;
		final ArrayList<Seat> list = new ArrayList<>();
		final LinkedList<Seat> bookedList = new LinkedList<>();
		private float seatSizeTranslate;
		private int[][] seatRegistry;
		public int ticketCount;
		public BookingSeatingFragment owner;
		public int[] rowToRowId;
		final ArrayList<Integer> isles = new ArrayList<>();

		/**
		 * Overview pixels to enlarged-map pixels. Example: scale 4 turns 125 into 500; toSmall is
		 * the inverse.
		 */
		int toBig(int val) {
			return (int) (val * seatSizeTranslate);
		}

		int toSmall(int val) {
			return (int) (val / seatSizeTranslate);
		}
	}

	/**
	 * x and y are the top-left corner in enlarged-map coordinates, or 0 for taken seats in
	 * checkValidity; seatRow and seatColumn are indexes into the area arrays, not grid numbers.
	 */
	public static class Seat {

		public boolean shouldCheck;
		public int x;
		public int y;
		public BookingStep1Task.TheaterArea area;
		public int areaId;
		public int seatRow;
		public int seatColumn;

		Seat(int x, int y, BookingStep1Task.TheaterArea area, int areaId,
				int seatRow, int seatColumn) {
			this.x = x;
			this.y = y;
			this.area = area;
			this.areaId = areaId;
			this.seatRow = seatRow;
			this.seatColumn = seatColumn;
		}

	}

	/**
	 * Takes a centre in enlarged-map pixels and stores the window's top-left offset before
	 * redrawing.
	 */
	public void updateZoomCenter(int selCenterX, int selCenterY) {

		this.selCenterX = selCenterX - getWidth() / 2;
		this.selCenterY = selCenterY - getHeight() / 2;
		draw(getHolder());
	}

	/**
	 * Takes a centre in overview pixels and stores it as the circle centre directly.
	 */
	public void updateZoomCenter2(int selCenterX, int selCenterY) {

		this.selCenterX = selCenterX;
		this.selCenterY = selCenterY;
		draw(getHolder());
	}

	/**
	 * Scales overview seats to h/3.5. Example: height 700 gives 200; an overview seat of 40 gives
	 * a scale of 5, and draw then multiplies its width by transSmallToBigW to get fullWidth·5 as
	 * the enlarged map width.
	 */
	public void setFullviewSize(int seatSize, int fullWidth, int fullHeight) {

		int seatSizeTarget = (int) (getHeight() / 3.5);

		shared.seatSizeTranslate = (float) seatSizeTarget / seatSize;
		shared.transSmallToBigW = fullWidth * shared.seatSizeTranslate
				/ getWidth();
		shared.transSmallToBigH = fullHeight * shared.seatSizeTranslate
				/ getHeight();

	}

}
