/*
 * Full-screen Activity that DataspinAdsManager.ShowAd starts to show a cached ad. It decodes the
 * "picture" extra into the ad button. A tap on the ad or on the close button reports to the
 * manager through RegisterAdTap and then finishes. Layout and view ids are looked up by name at
 * runtime with Resources.getIdentifier, so the host app's package must contain resources with
 * these names.
 */
package io.fennotia.dataspinads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

public class DataspinAdView extends Activity {
	public static String LOGTAG = "DataspinAdView";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String pkgName = this.getPackageName();
		Resources r = this.getResources();
		
		setContentView(r.getIdentifier("activity_dataspin_ad_view", "layout", pkgName));
		 
		ImageButton image = findViewById(r.getIdentifier("adSpaceView", "id", pkgName));
		Bitmap bmp = null;
		try {
			// A missing extras bundle or a null array throws, and the catch below handles it,
			// leaving the button without an image; decodeByteArray returns null for bytes it can't
			// decode.
			byte[] blob = this.getIntent().getExtras().getByteArray("picture");
			bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			image.setImageBitmap(bmp);
			Log.d(LOGTAG, "Image set success!");
		} catch(Exception e) {
			Log.w(LOGTAG, "Couldn't load ad image! Details: " + e.getMessage());
			e.printStackTrace();
		}
		
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 marks a tap on the ad itself, and the close button sends 1. RegisterAdTap also
				// clears the manager's impression id, so the same ad no longer counts as ready.
				DataspinAdsManager.getInstance().RegisterAdTap(0);
				
				try {
					// A missing redirect makes Uri.parse throw, which ends in the outer catch; the
					// screen still finishes.
					String redirectUri = DataspinAdView.this.getIntent().getExtras().getString("redirectUri");
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUri)));
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUri)));
					}
				} catch(Exception e) {
					Log.w(LOGTAG, "Couldn't load ad redirect URI! Details: "+e.getMessage());
					e.printStackTrace();
				}
				// Runs whether or not the browser launch worked, so any tap closes the ad.
				finish();
			}
		});

		ImageButton closeButton = findViewById(r.getIdentifier("closeButton", "id", getPackageName()));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 1 is sent as the "closed" field, telling the server the ad was dismissed rather
				// than followed.
				DataspinAdsManager.getInstance().RegisterAdTap(1);
				finish();
			}
		});
	}
	
	

}
