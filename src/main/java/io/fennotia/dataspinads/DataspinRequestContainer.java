/*
 * Mutable carrier for one request: the caller sets type and url, and the async task fills in
 * response or adArtwork.
 */
package io.fennotia.dataspinads;

import android.graphics.Bitmap;

public class DataspinRequestContainer {
	public enum RequestType {
		GET_AD,
		REGISTER_IMPRESSION,
		REGISTER_TAP,
		REGISTER_CONVERSION,
		DOWNLOAD_ARTWORK;
	}

	public Bitmap adArtwork;
	
	public RequestType type;
	public String url;
	public String response;
}
