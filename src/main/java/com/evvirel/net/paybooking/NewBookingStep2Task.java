/*
 * Builds step 2's order data for the paybooking URL by overriding getUrl and setupPost of
 * BaseBookingStep2Task. setupPost appends one filled ticket template per booking line that has a
 * positive ticket count. Card-discount lines come first, using the special template with the card
 * hash in %1$s, followed by normal lines, and the joined text is sent as "orderdata".
 */
package com.evvirel.net.paybooking;

import com.evvirel.net.BaseBookingStep2Task;
import com.evvirel.net.BookingStep1Task;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.data.BookingMovie;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NewBookingStep2Task extends BaseBookingStep2Task {
	
	private final String cardHash;
	
	public NewBookingStep2Task(String cardHash, String theaterId, String sessionId,
			ArrayList<BookingMovie.BookingMovieDetail> bookingList, String seatCategoryCode, BookingStep1Task.TheaterArrangement arrangement) {
		super(theaterId, sessionId, bookingList, seatCategoryCode, arrangement);
		this.cardHash = cardHash;
	}

	@Override
	protected String getUrl() {
		return ApplicationSettings.getInstance().getUrlPaybooking();
	}

	@Override
	protected void setupPost(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		int i;
		// 先處理刷卡優惠
		for (i = 0; i < bookingList.size(); i++) {
			BookingMovie.BookingMovieDetail bmd = bookingList.get(i);
			if (bmd.ticketCounts > 0 && bmd.bankVisaTicket) {
				bmd.bankVisaTicket = true;
				String ticket = ApplicationSettings.getInstance().getOrderdataTicketSpecial();
				ticket = ticket.replace("%1$s", cardHash);
				appendTicketData(sb, bmd, ticket);
			}
		}

		// 一般票種
		for (i = 0; i < bookingList.size(); i++) {
			BookingMovie.BookingMovieDetail bmd = bookingList.get(i);
			if (bmd.ticketCounts > 0 && !bmd.bankVisaTicket) {
				String ticket = ApplicationSettings.getInstance().getOrderdataTicketNormal();
				appendTicketData(sb, bmd, ticket);
			}
		}
		params.add(new BasicNameValuePair("orderdata", sb.toString()));
	}

	// ticket: template of the card discount or the normal ticket
	private void appendTicketData(StringBuilder sb, BookingMovie.BookingMovieDetail bmd, String ticket) {
		// Placeholders: %2$s gets the count, %3$s a price times 100 and %4$s the ticket type; a
		// price of 280 becomes "28000".
		String s = ticket.replace("%2$s", Integer.toString(bmd.ticketCounts));
		
		// 先計算好 票值(%3$s)
		s = bmd.groupRedemption && bmd.groupSurcharge > 0 ? 
			s.replace("%3$s", Integer.toString(bmd.groupSurcharge * 100)) : 
			s.replace("%3$s", Integer.toString(bmd.ticketPrice * 100));
		s = s.replace("%4$s", bmd.ticketType);
		sb.append(s);
	}

}
