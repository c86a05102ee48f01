/*
 * Runs one server request per DataspinRequestContainer off the main thread and hands the same
 * container, now filled in, to DataspinAdsManager.OnRequestExecuted. DOWNLOAD_ARTWORK requests
 * decode the body straight into a Bitmap in adArtwork. Every other type goes through HttpClient
 * and stores the body as text in response. Failures are logged and leave those fields unset
 * instead of propagating.
 */
package io.fennotia.dataspinads;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DataspinAsyncTask extends AsyncTask<String, String, DataspinRequestContainer> {

	/**
	 * Filled in by doInBackground and returned as its result, so the caller's own container object
	 * is the one delivered.
	 */
	private DataspinRequestContainer container;
	
	public DataspinAsyncTask(DataspinRequestContainer d) {
		this.container = d;
	}
	
	@Override
	protected DataspinRequestContainer doInBackground(String... params) {
		
		if (container.type != DataspinRequestContainer.RequestType.DOWNLOAD_ARTWORK) {
		
			Log.d("DataspinAsyncTask", "Executing url: "+container.url);
		
			HttpClient httpclient = new DefaultHttpClient();
		    HttpResponse response;
		    try {
		        response = httpclient.execute(new HttpGet(container.url));
		        StatusLine statusLine = response.getStatusLine();
		        // Only status 200 stores the body; any other status throws IOException with the
		        // reason phrase, which the catch below handles.
		        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
		            ByteArrayOutputStream out = new ByteArrayOutputStream();
		            response.getEntity().writeTo(out);
		            out.close();
		            
		            // toString decodes the bytes with the platform default charset.
		            container.response = out.toString();
		            
		        } else{
		            //Closes the connection.
		            response.getEntity().getContent().close();
		            throw new IOException(statusLine.getReasonPhrase());
		        }
		    } catch (ClientProtocolException e) {
		        //Failed request leaves the response empty
		        Log.w("DataspinAsyncTask", "Request failed! " + e.getMessage());
		    } catch (IOException e) {
		        //Failed request leaves the response empty
		        Log.w("DataspinAsyncTask", "Request failed! " + e.getMessage());
		    } finally {
		        // A new client is made for each request, so shutting down its connection manager
		        // here releases all of its connections.
		        httpclient.getConnectionManager().shutdown();
		    }
		} else {

			HttpURLConnection connection = null;
			try {
			    Log.d("DataspinAsyncTask", "Downloading ad artwork from url " + container.url);
			    URL url = new URL(container.url); 
			    connection = (HttpURLConnection) url.openConnection();
			    connection.setDoInput(true);
			    connection.connect();
			    InputStream input = connection.getInputStream();
			    // decodeStream returns null when the bytes aren't an image, so adArtwork can end
			    // up null without an exception.
			    container.adArtwork = BitmapFactory.decodeStream(input);
			    Log.d("DataspinAsyncTask", "Downloaded!");
			} catch (Exception e) {
				Log.w("DataspinAsyncTask", e.getMessage());
				e.printStackTrace();
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}
		
		return container;
	}

	@Override
	protected void onPostExecute(DataspinRequestContainer result) {
		super.onPostExecute(result);
		// Runs on the main thread and delivers the result to whichever instance getInstance
		// returns at that moment.
		DataspinAdsManager.getInstance().OnRequestExecuted(result);
		
	}
	

}
