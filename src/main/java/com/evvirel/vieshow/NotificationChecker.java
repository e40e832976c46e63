/*
 * Keeps a static list of reminder alarms that is mirrored to the private file "alarms.dat" and
 * registered with AlarmManager. Each alarm broadcasts to NotificationReceiver with its txnid. The
 * file holds an int count, then for each alarm a UTF txnid, a long time, a UTF movie name and a
 * UTF theater name; saveAlarms writes fields in the same order that loadAlarms reads them. add
 * sets each reminder for one hour before the given time.
 */
package com.evvirel.vieshow;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class NotificationChecker {

	static class Alarm {
		long time;
		String txnid;
		String movieName;
		String theaterName;
	}

	protected static final String LAST_NOTIF = "com.evvirel.vieshow.LAST_NOTIF";
	/**
	 * Shared by all callers in the process; a non-empty list stops loadAlarms from reading the
	 * file again.
	 */
	private static final ArrayList<Alarm> alarms = new ArrayList<Alarm>();

	public static void setupAlarm( Context ctx ) {
		loadAlarms( ctx );
	}

	private static void loadAlarms(Context ctx) {
		Context appCtx = ctx.getApplicationContext();
		if( alarms.size() > 0 )
			return;
		try {
			DataInputStream din = new DataInputStream( new BufferedInputStream( appCtx.openFileInput("alarms.dat") ) );
			int size = din.readInt();
			for( int i = 0; i < size; ++i ) {
				Alarm alarm = new Alarm();
				alarm.txnid = din.readUTF();
				alarm.time = din.readLong();
				alarm.movieName = din.readUTF();
				alarm.theaterName = din.readUTF();
				// Alarms whose time has already passed are not loaded, and they drop out of the
				// file at the next save.
				if( alarm.time > System.currentTimeMillis() )
					alarms.add( alarm );
			}
			din.close();
			for( int i = 0; i < alarms.size(); ++i )
				setupAlarm( appCtx, alarms.get( i ) );
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}

	@SuppressLint("SimpleDateFormat")
	private static void setupAlarm(Context ctx, Alarm alarm) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		
		// RTC uses wall-clock time. The intent built by cancelAlarm is cancelled first and then
		// set again, so this alarm replaces any earlier one with the same intent and request code.
		am.set( AlarmManager.RTC, alarm.time, cancelAlarm( ctx, alarm ) );
	}

	private static PendingIntent cancelAlarm(Context ctx, Alarm alarm) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ctx, NotificationReceiver.class);
        intent.putExtra("txnid", alarm.txnid);
        // The request code is the alarm time in whole seconds, so 1,700,000,123,456 ms gives
        // 1,700,000,123. FLAG_UPDATE_CURRENT lets a matching pending intent take the newest txnid
        // extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, (int) (alarm.time/1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel( pendingIntent );
        return pendingIntent;
	}

	public static void add( Context ctx, String txnid, long time, String movieNameZh, String theaterNameZh ) {
		Alarm alarm = new Alarm();
		alarm.txnid = txnid;
		// 1000*60*60 = 3,600,000 ms, so the reminder fires one hour before the given time.
		alarm.time = time - 1000*60*60;
		alarm.movieName = movieNameZh;
		alarm.theaterName = theaterNameZh;
		alarms.add( alarm );
		setupAlarm( ctx, alarm );
		saveAlarms( ctx );
	}

	private static void saveAlarms(Context ctx) {
		try {
			// Writes the whole list again each time, replacing the earlier file contents.
			DataOutputStream dout = new DataOutputStream( new BufferedOutputStream( ctx.openFileOutput("alarms.dat", Context.MODE_PRIVATE) ) );
			dout.writeInt( alarms.size() );
			for( int i = 0; i < alarms.size(); ++i ) {
				Alarm alarm = alarms.get( i );
				dout.writeUTF( alarm.txnid );
				dout.writeLong( alarm.time );
				dout.writeUTF( alarm.movieName );
				dout.writeUTF( alarm.theaterName );
			}
			dout.close();
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}
	
	public static void remove( Context ctx, Alarm alarm ) {
		// Removal matches the same Alarm object, because Alarm does not override equals.
		alarms.remove( alarm );
		cancelAlarm( ctx, alarm );
		saveAlarms( ctx );
	}

	public static void remove( Context ctx, String txnid ) {
		for( int i = 0; i < alarms.size(); ++i ) {
			// Removes only the first alarm whose txnid matches.
			if( alarms.get( i ).txnid.equals( txnid ) ) {
				alarms.remove( i );
				break;
			}
		}
		saveAlarms( ctx );
	}

	public static Alarm getAlarm( String txnid ) {
		for( int i = 0; i < alarms.size(); ++i ) {
			if( alarms.get( i ).txnid.equals( txnid ) ) {
				// Returns the object held in the shared list, so changes made to it show up in the
				// next save.
				return alarms.get( i );
			}
		}
		return null;
	}

}
