package io.fennotia.dataspinads;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLog;

//The app's part, played under Robolectric against the ad server stand-in: mvn -q test -Dtest=DataspinExample
@RunWith(DataspinExample.Runner.class)
public class DataspinExample {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		AdServer server = new AdServer(true);
		try {
			Activity app = Robolectric.buildActivity(Activity.class).setup().get();
			DataspinAdsManager ads = DataspinAdsManager.getInstance();
			ads.SetDebug(true);
			
			tap(showAd(ads, app, 42), "adSpaceView");
			tap(showAd(ads, app, 42), "closeButton");
			
			app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=dataspin"));
			await(() -> server.received("register_ad_conversion").size() == 1);
			
			for (JSONObject request : server.received)
				System.out.println("Ad server received: " + request);
		} finally {
			server.stop();
		}
	}
	
	//Loads an ad, shows it from the app's activity and opens the ad screen that ShowAd started
	static DataspinAdView showAd(DataspinAdsManager ads, Activity app, int uid) throws InterruptedException {
		ads.GetAd(uid);
		await(ads::IsAdReady);
		ads.ShowAd(app);
		return Robolectric.buildActivity(DataspinAdView.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}
	
	static void tap(DataspinAdView adView, String button) {
		adView.findViewById(adView.getResources().getIdentifier(button, "id", adView.getPackageName())).performClick();
	}
	
	//Runs the main looper, for the requests' results, until the condition holds or two seconds have passed
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 2000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}
	
	//android-all holds a few of Android's own org.apache.http classes, whose SSLSocketFactory Apache's client can't use for https:
	//this runner loads org.apache.http from the class path, where httpclient comes first, as the legacy library is on a phone
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}
		
		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
		}
	}
}
