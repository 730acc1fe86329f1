/*
 * Starts the Daemon service through an explicit component whenever this receiver gets a broadcast,
 * whatever the intent's action.
 */
package com.prilaren.cvc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.prilaren.daemon.Daemon;
import com.prilaren.utility.Log;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.i("onReceiver()");
		Intent in = new Intent();
		in.setComponent(new ComponentName(context, Daemon.class));
		context.startService(in);
	}
}
