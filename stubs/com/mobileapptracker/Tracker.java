//Stand-in for the install receiver of the ad-attribution SDK, which no registry serves: it only logs the referrer it was handed.
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Tracker extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("Tracker", "Referrer handed over: " + intent.getStringExtra("referrer"));
	}
}
