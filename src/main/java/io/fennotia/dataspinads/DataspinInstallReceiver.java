/*
 * Handles a broadcast whose extras carry a "referrer" string and reports it as a
 * register_ad_conversion action, using the same encrypt-and-append URL scheme as
 * DataspinAdsManager. The reply reaches OnRequestExecuted, which only logs it. The intent is then
 * passed on to Tracker.
 */
package io.fennotia.dataspinads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mobileapptracker.Tracker;

import org.json.JSONObject;

public class DataspinInstallReceiver extends BroadcastReceiver {
	public static String LOGTAG = "DataspinInstallReceiver";
	private String BaseURL = "https://ads.example/entrypoint.php?data=";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w("DataspinInstallReceiver","Installation detected!");
		
		try {
			Bundle bundle = intent.getExtras();
			// With no extras the bundle is null and the outer catch skips the report. A missing
			// key only yields null, and JSONObject.put with a null value leaves "referrer" out
			// while the request is still sent.
			String referrer = bundle.getString("referrer");
			Log.w("DataspinInstallReceiver", "Referrer is: " + referrer);
			
			JSONObject params = new JSONObject();
			try {
				params.put("action", "register_ad_conversion");
				params.put("referrer", referrer);
			} catch (Exception e) {
				Log.w("DataspinInstallReceiver", "Failed json creation!");
				e.printStackTrace();
			}
			
			String url = "";
			String encrypted = "";
			try {
				MCrypt mcrypt = new MCrypt();
				encrypted = MCrypt.bytesToHex(mcrypt.encrypt(params.toString()));
				url = BaseURL + encrypted;
			} catch (Exception e) {
				Log.d(LOGTAG, "Couldn't create URL! " + e.getMessage());
				e.printStackTrace();
			}
			
			Log.d(LOGTAG, "RegisterConversion JSON: " + params.toString());
			Log.d(LOGTAG, "RegisterConversion Decrypted: " + encrypted);
			Log.d(LOGTAG, "RegisterConversion URL: " + url);
			
			DataspinRequestContainer cContainer = new DataspinRequestContainer();
			cContainer.type = DataspinRequestContainer.RequestType.REGISTER_CONVERSION;
			cContainer.url = url;
			DataspinAsyncTask cRequest = new DataspinAsyncTask(cContainer);
			cRequest.execute("abc");
			
			} catch(Exception e) {
				Log.w("DataspinInstallReceiver", "There is no referrer!");
			}

			//Handing over referrer to MAT
			Tracker mTracker = new Tracker();
			mTracker.onReceive(context, intent);
  }
}
