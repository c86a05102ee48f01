/*
 * Drives DataspinAdsManager and DataspinAdView under Robolectric against an in-process AdServer.
 * The tests check the requests the server decrypts and records, the intents the ad screen starts,
 * and the install-referrer path. setUp gives each test a fresh server, manager and host activity,
 * and tearDown stops the server so the next test can bind it again. Asynchronous results are
 * polled with await, which runs the main looper for up to two seconds. A negative check such as
 * assertFalse(await(...)) therefore waits the full two seconds.
 */
package io.fennotia.dataspinads;

import static io.fennotia.dataspinads.DataspinExample.await;
import static io.fennotia.dataspinads.DataspinExample.showAd;
import static io.fennotia.dataspinads.DataspinExample.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

@RunWith(DataspinExample.Runner.class)
public class DataspinAdsTest {
	/**
	 * These are the first four bytes of any PNG file, used to check that the picture extra holds
	 * the downloaded image.
	 */
	private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};
	
	private AdServer server;
	private DataspinAdsManager manager;
	private Activity app;
	
	@Before
	public void setUp() throws Exception {
		// With true, the server answers each get_ad with an ad whose impression id counts up from
		// 1 for this fresh server.
		server = new AdServer(true);
		manager = new DataspinAdsManager();
		app = Robolectric.buildActivity(Activity.class).setup().get();
	}
	
	@After
	public void tearDown() {
		server.stop();
	}
	
	@Test
	public void getAdLoadsTheAdOfTheUid() throws Exception {
		manager.GetAd(7);
		assertTrue(await(manager::IsAdReady));
		// received(action) filters the decrypted requests, so this proves the uid travelled inside
		// the encrypted query.
		assertEquals(7, server.received("get_ad").get(0).getInt("uid"));
		
		//The next ad isn't ready with this one's picture, only with its own
		manager.GetAd(7);
		assertTrue(await(() -> server.received("get_ad").size() == 2 && !manager.IsAdReady()));
		assertTrue(await(manager::IsAdReady));
	}
	
	@Test
	public void showAdStartsTheAdScreenAndRegistersTheImpression() throws Exception {
		Intent shown = showAd(manager, app, 7).getIntent();
		assertEquals(DataspinAdView.class.getName(), shown.getComponent().getClassName());
		assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(shown.getByteArrayExtra("picture"), 4));
		// The first impression is 1, so its target link ends in impression=1 and is handed to the
		// ad screen as redirectUri.
		assertEquals("http://landing.example/app?impression=1", shown.getStringExtra("redirectUri"));
		assertTrue(await(() -> server.received("register_ad_impression").size() == 1));
		assertEquals(1, server.received("register_ad_impression").get(0).getInt("impression_id"));
	}
	
	@Test
	public void tapOnTheAdRegistersTheTapAndOpensTheTarget() throws Exception {
		DataspinAdView adView = showAd(manager, app, 7);
		ImageButton image = adView.findViewById(adView.getResources().getIdentifier("adSpaceView", "id", adView.getPackageName()));
		// A bitmap on the button shows that the picture bytes from the intent were decoded into
		// its drawable.
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		
		tap(adView, "adSpaceView");
		// Impression 1 with closed 0 is a tap on the ad itself, as opposed to the close button.
		assertTap(1, 0);
		Intent opened = shadowOf(adView).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://landing.example/app?impression=1", opened.getDataString());
		assertTrue(adView.isFinishing());
		// After the tap the manager holds no ready ad, so showing another one needs a new GetAd.
		assertFalse(manager.IsAdReady());
	}
	
	@Test
	public void closeButtonRegistersTheTapAsClosed() throws Exception {
		DataspinAdView adView = showAd(manager, app, 7);
		tap(adView, "closeButton");
		assertTap(1, 1);
		// Closing starts no activity, unlike a tap on the ad.
		assertNull(shadowOf(adView).getNextStartedActivity());
		assertTrue(adView.isFinishing());
		assertFalse(manager.IsAdReady());
	}
	
	@Test
	public void installReferrerRegistersTheConversionAndReachesTheTracker() throws Exception {
		// The test expects this one broadcast to produce both the conversion request and the
		// Tracker log line.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
		assertTrue(await(() -> server.received("register_ad_conversion").size() == 1));
		assertEquals("utm_source=test", server.received("register_ad_conversion").get(0).getString("referrer"));
		assertEquals("Referrer handed over: utm_source=test", ShadowLog.getLogsForTag("Tracker").get(0).msg);
	}
	
	@Test
	public void debugModeLogsEachStepOfTheRequest() throws Exception {
		manager.SetDebug(true);
		manager.GetAd(7);
		manager.SetDebug(false);
		await(manager::IsAdReady);
		String log = ShadowLog.getLogsForTag("DataspinAdsManager").toString();
		// The request JSON is logged before encryption, with action ahead of uid.
		assertTrue(log.contains("GetAd JSON: {\"action\":\"get_ad\",\"uid\":7}"));
		assertTrue(log.contains("GetAd reverse: "));
		assertTrue(log.contains("GetAd DecryptedPKCS7: "));
		assertTrue(log.contains("GetAd URL: https://ads.example/entrypoint.php?data="));
	}
	
	@Test
	public void signatureIsTheEncryptionOfTheData() throws Exception {
		// The signature is the hex that MCrypt.decrypt reads back. "uid=7" is 5 bytes, padded with
		// 11 zero bytes to one block, which trim removes after decryption.
		String signature = DataspinAdsManager.getSignature("uid=7");
		// Different data give different hex, so the signature depends on the input and not only on
		// the fixed key.
		assertNotEquals(signature, DataspinAdsManager.getSignature("uid=8"));
		//Not a whole number of blocks: MCrypt pads it
		assertEquals("uid=7", new String(new MCrypt().decrypt(signature), "UTF-8").trim());
	}
	
	@Test
	public void noAdIsShownOrRegisteredWhenNoneIsReady() throws Exception {
		manager.ShowAd(app);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Waits the full two seconds to show that no request of any action was sent.
		assertFalse(await(() -> !server.received.isEmpty()));
	}
	
	@Test
	public void anotherResultOrNoServerLeavesNoAdReady() throws Exception {
		server.stop();
		// With false, get_ad is answered NO_AD, so the request is recorded but no ad becomes
		// ready.
		server = new AdServer(false);
		manager.GetAd(7);
		assertFalse(await(manager::IsAdReady));
		assertEquals(1, server.received("get_ad").size());
		
		// With the server stopped the request cannot complete, and the manager still ends with no
		// ready ad.
		server.stop();
		manager.GetAd(7);
		assertFalse(await(manager::IsAdReady));
	}
	
	@Test
	public void adScreenWithoutPictureStillCloses() throws Exception {
		// This screen is started without ShowAd's intent, so it has no picture or link. Closing
		// still registers a tap, with impression id 0.
		DataspinAdView adView = Robolectric.buildActivity(DataspinAdView.class).setup().get();
		tap(adView, "closeButton");
		assertTap(0, 1);
		assertTrue(adView.isFinishing());
	}
	
	@Test
	public void installReferrerWithoutExtrasOnlyReachesTheTracker() throws Exception {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		assertTrue(await(() -> !ShadowLog.getLogsForTag("Tracker").isEmpty()));
		assertTrue(ShadowLog.getLogsForTag("DataspinInstallReceiver").toString().contains("There is no referrer!"));
		// A broadcast without a referrer sends nothing to the server.
		assertFalse(await(() -> !server.received.isEmpty()));
	}
	
	/**
	 * Waits for exactly one register_ad_tap request and checks its impression id and its closed
	 * flag: 0 for the ad, 1 for the close button.
	 */
	private void assertTap(int impressionId, int closed) throws Exception {
		assertTrue(await(() -> server.received("register_ad_tap").size() == 1));
		JSONObject tap = server.received("register_ad_tap").get(0);
		assertEquals(impressionId, tap.getInt("impression_id"));
		assertEquals(closed, tap.getInt("closed"));
	}
}
