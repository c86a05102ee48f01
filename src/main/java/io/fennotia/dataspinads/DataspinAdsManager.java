/*
 * Singleton that fetches an ad, caches its artwork, shows it and reports impressions and taps.
 * Each server call builds a JSON object with an "action" field, passes its string through
 * MCrypt.encrypt and MCrypt.bytesToHex, appends the text to BaseURL and sends it on a
 * DataspinAsyncTask. The task's result comes back to OnRequestExecuted on the main thread. A
 * GET_AD reply stores the impression data and starts an artwork download, and the downloaded
 * Bitmap is then PNG-compressed on a background thread. IsAdReady holds only after all three
 * steps, so callers must run GetAd and wait before ShowAd.
 */
package io.fennotia.dataspinads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class DataspinAdsManager {
	/**
	 * Set by getInstance and overwritten by the constructor, so the most recently built manager is
	 * the one that async callbacks and DataspinAdView reach.
	 */
	private static DataspinAdsManager _instance;
	
	private String BaseURL = "https://ads.example/entrypoint.php?data=";
	private static String LOGTAG = "DataspinAdsManager";
	
	/**
	 * Static, so SetDebug on any instance changes logging for all; when true, request JSON and
	 * URLs are written to the log.
	 */
	public static boolean DebugMode = false;
	
	private Bitmap cachedAdArtwork;
	private String adArtworkUrl;
	
	/**
	 * Server id of the cached ad. 0 means no ad is pending, and both IsAdReady and RegisterAdTap
	 * rely on that.
	 */
	private int lastImpressionId;
	private int lastCid;
	private String redirectUrl;
	
	/**
	 * PNG bytes of cachedAdArtwork, handed to DataspinAdView as the "picture" extra instead of the
	 * Bitmap itself.
	 */
	private byte[] compressedAdArtwork;
	
	private final String iv = "IV_PLACEHOLDER";
	
	private final String key = "KEY_PLACEHOLDER";
	
	public DataspinAdsManager() {
		_instance = this;
	}
	
	public static DataspinAdsManager getInstance() {
		if (_instance == null)
			_instance = new DataspinAdsManager();
		
		return _instance;
	}
	
	public void SetDebug(boolean debug) {
		DebugMode = debug;
	}
	
	/**
	 * contextObject must be an Android Context, or the cast throws ClassCastException.
	 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen. The impression is
	 * reported right after launch, while lastImpressionId still holds this ad's id.
	 */
	public void ShowAd(Object contextObject) {
		if (this.IsAdReady()) {
			Context context = (Context) contextObject;
			Intent i = new Intent(context, DataspinAdView.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("redirectUri", redirectUrl);
			i.putExtra("picture", compressedAdArtwork);
			context.startActivity(i);
			this.RegisterImpression();
		} else {
			Log.w(LOGTAG, "Couldn't show ad, because there is no ad cached! Load ad first!");
		}
	}
	
	/**
	 * Returns nothing; the reply arrives later in OnRequestExecuted with type GET_AD.
	 */
	public void GetAd(int uid) {
		JSONObject params = new JSONObject();
		try {
			params.put("action", "get_ad");
			params.put("uid", uid);
		} catch (Exception e) {
			Log.w(LOGTAG, "Failed json creation!");
			e.printStackTrace();
		}
		
		String url = "";
		String encrypted = "";
		
		MCrypt mcrypt = new MCrypt();
		
		try {
			// bytesToHex turns the encrypted bytes into text so they can be appended to the data
			// query parameter.
			encrypted = MCrypt.bytesToHex(mcrypt.encrypt(params.toString()));
			url = BaseURL + encrypted;
		} catch (Exception e) {
			Log.d(LOGTAG, "Couldn't create URL! " + e.getMessage());
			e.printStackTrace();
		}
		
		if (DebugMode) {
			Log.d(LOGTAG, "GetAd JSON: " + params.toString());
			Log.d(LOGTAG, "GetAd Decrypted: " + encrypted);
			try {
				Log.d(LOGTAG, "GetAd reverse: " + MCrypt.bytesToHex(mcrypt.decrypt(encrypted)));
				MCrypt altMcrypt = new MCrypt("AES/CBC/PKCS7Padding");
				Log.d(LOGTAG, "GetAd DecryptedPKCS7: " + MCrypt.bytesToHex(altMcrypt.encrypt(params.toString())));
			} catch (Exception e) {
				Log.w(LOGTAG, "Unable to decrypt data " + e.getMessage());
			}
			Log.d(LOGTAG, "GetAd URL: " + url);
		}
		
		DataspinRequestContainer postRequestContainer = new DataspinRequestContainer();
		postRequestContainer.type = DataspinRequestContainer.RequestType.GET_AD;
		postRequestContainer.url = url;
		
		DataspinAsyncTask postRequest = new DataspinAsyncTask(postRequestContainer);
		// The string passed to execute is ignored, because doInBackground reads only the
		// container.
		postRequest.execute("abc");
	}
	
	/**
	 * Produces the same encrypt-then-bytesToHex form used in request URLs, returning the initial
	 * empty string if encryption throws.
	 */
	public static String getSignature(String data) {
		
		String signature = "";
        
        try {
        	MCrypt mcrypt = new MCrypt();
        	signature = MCrypt.bytesToHex(mcrypt.encrypt(data));
        	
        } catch (Exception e) {
        	Log.i(LOGTAG, "Exception in getSignature(): " + e.getMessage());
        }
        
        return signature;
	}
	
	/**
	 * Sends the current lastImpressionId, so it must run before RegisterAdTap clears it.
	 */
	public void RegisterImpression() {
		JSONObject params = new JSONObject();
		try {
			params.put("action", "register_ad_impression");
			params.put("impression_id", this.lastImpressionId);
		} catch (Exception e) {
			Log.w(LOGTAG, "Failed json creation!");
			e.printStackTrace();
		}
		
		String encrypted = "";
		String url = "";
		try {
			MCrypt mcrypt = new MCrypt();
			encrypted = MCrypt.bytesToHex(mcrypt.encrypt(params.toString()));
			url = BaseURL + encrypted;
		} catch (Exception e) {
			Log.d(LOGTAG, "Couldn't create URL! " + e.getMessage());
			e.printStackTrace();
		}
		
		if (DebugMode) {
			Log.d(LOGTAG, "RegisterImpression JSON: " + params.toString());
			Log.d(LOGTAG, "RegisterImpression Decrypted: " + encrypted);
			Log.d(LOGTAG, "RegisterImpression URL: " + url);
		}
		
		DataspinRequestContainer postRequestContainer = new DataspinRequestContainer();
		postRequestContainer.type = DataspinRequestContainer.RequestType.REGISTER_IMPRESSION;
		postRequestContainer.url = url;
		
		DataspinAsyncTask postRequest = new DataspinAsyncTask(postRequestContainer);
		postRequest.execute("abc");
	}
	
	public void RegisterAdTap(int isClosed) {
		JSONObject params = new JSONObject();
		try {
			params.put("action", "register_ad_tap");
			params.put("impression_id", this.lastImpressionId);
			params.put("closed", isClosed);
		} catch (Exception e) {
			Log.w(LOGTAG, "Failed json creation!");
			e.printStackTrace();
		}
		
		String encrypted = "";
		String url = "";
		try {
			MCrypt mcrypt = new MCrypt();
			encrypted = MCrypt.bytesToHex(mcrypt.encrypt(params.toString()));
			url = BaseURL + encrypted;
		} catch (Exception e) {
			Log.d(LOGTAG, "Couldn't create URL! " + e.getMessage());
			e.printStackTrace();
		}
		
		if (DebugMode) {
			Log.d(LOGTAG, "RegisterAdTap JSON: " + params.toString());
			Log.d(LOGTAG, "RegisterAdTap Decrypted: " + encrypted);
			Log.d(LOGTAG, "RegisterAdTap URL: " + url);
		}
		
		DataspinRequestContainer postRequestContainer = new DataspinRequestContainer();
		postRequestContainer.type = DataspinRequestContainer.RequestType.REGISTER_TAP;
		postRequestContainer.url = url;
		
		DataspinAsyncTask postRequest = new DataspinAsyncTask(postRequestContainer);
		postRequest.execute("abc");
		
		// The JSON above already holds the id, so clearing it here only makes IsAdReady false
		// until another GET_AD reply arrives.
		lastImpressionId = 0;
	}
	
	/**
	 * Synchronized with OnRequestExecuted and the compress thread's block, so the three fields are
	 * read together consistently.
	 */
	public synchronized boolean IsAdReady() {
		if (cachedAdArtwork != null && lastImpressionId != 0 && compressedAdArtwork != null)
			return true;
		else
			return false;
	}
	
	//Called when an async request has finished.
	public synchronized void OnRequestExecuted(DataspinRequestContainer c) {
		// A failed request leaves c.response null, so the JSONObject constructor throws and the
		// catch below logs the response text.
		try {
			
			Log.d(LOGTAG, "OnRequestExecuted");
			
			if (c.type == DataspinRequestContainer.RequestType.GET_AD) {
				Log.d(LOGTAG, "GetAd computing result...");
				JSONObject responseJson = new JSONObject(c.response);
				if(responseJson.getString("result").equals("OK")) {
					Log.d(LOGTAG, "Reponse OK!");
					//Marshall json response 
					JSONObject impression = responseJson.getJSONObject("impression");
					// For example, an impression of {"impression_id":42,"cid":7,...} sets
					// lastImpressionId to 42. A missing key throws JSONException after the earlier
					// fields have already been updated.
					lastImpressionId = impression.getInt("impression_id");
					lastCid = impression.getInt("cid");
					redirectUrl = impression.getString("target_link");
					adArtworkUrl = impression.getString("ad_link");
					//The previous ad's picture doesn't stand for this one
					cachedAdArtwork = null;
					compressedAdArtwork = null;
					
					//Asynchronously download artwork to Bitmap
					this.downloadAdArtwork(adArtworkUrl);
				} else {
					Log.w(LOGTAG, "Response error: " + responseJson.getString("result"));
				}
			} else if (c.type == DataspinRequestContainer.RequestType.DOWNLOAD_ARTWORK) {
				Log.d(LOGTAG, "Setting ad image...");
				// A failed download leaves c.adArtwork null; compressing it then throws inside the
				// thread and is caught, so compressedAdArtwork stays null and IsAdReady stays
				// false.
				cachedAdArtwork = c.adArtwork;
				compressPngInBackground();
			} else {
				// Impression, tap and conversion replies reach this branch and are only logged.
				Log.d(LOGTAG, "Unsupported case!");
			}
		} catch (Exception e) {
			Log.w(LOGTAG, "Failed to parse responseJson! ResponseText: "+c.response);
			e.printStackTrace();
		}
	}
	
	private void downloadAdArtwork(String url) {
		DataspinRequestContainer c = new DataspinRequestContainer();
		c.url = url;
		c.type = DataspinRequestContainer.RequestType.DOWNLOAD_ARTWORK;
		// DOWNLOAD_ARTWORK makes the task decode the body into a Bitmap instead of reading it as
		// text.
		new DataspinAsyncTask(c).execute("ABC");
	}
	
	private void compressPngInBackground() {
		Log.d(LOGTAG, "Compressing image to PNG format...");
		
		// The local reference fixes which Bitmap this thread compresses, so the identity check
		// below can tell whether a newer download replaced it in the meantime.
		final Bitmap artwork = cachedAdArtwork;
		Thread compressThread = new Thread() {
			@Override
			public void run() {
				long startCompress = System.currentTimeMillis();
				try {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 100 is ignored.
					artwork.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] byteArray = stream.toByteArray();
					//Only while this artwork is still the ad's: a newer ad's download replaces it
					synchronized (DataspinAdsManager.this) {
						if (artwork == cachedAdArtwork)
							compressedAdArtwork = byteArray;
					}
					long time = System.currentTimeMillis() - startCompress;
					Log.d(LOGTAG, "Compression finished in "+time);
				} catch(Exception e) {
					Log.w(LOGTAG, "Unable to compress image! "+ e.getMessage());
					e.printStackTrace();
				}
			}
		};
		
		//Low priority background work; Thread priorities only range from 1 to 10
		compressThread.setPriority(Thread.MIN_PRIORITY);
		compressThread.start();
		
	}
	
}
