/*
 * Sends JSON requests to paths joined onto a base URL and parses each reply as a JSONObject.
 * syncRequest does the network work on the calling thread. asyncRequest hands its arguments to an
 * AsyncTask, which runs syncRequest in the background and reports the outcome through an
 * AsyncRequestCallback.
 */
package com.brarenor.uxlib;

import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnect {
	
	volatile private static HttpConnect uniqueInstance = null;
	String baseURL;
	public static final String RMETHOD_GET = "GET";
	public static final String RMETHOD_POST = "POST";
	public static final String RMETHOD_PUT = "PUT";
	public static final String RMETHOD_DELETE = "DELETE";
	/**
	 * Both timeouts are in seconds and are multiplied by 1000 for the connection, so 5 gives 5000
	 * ms.
	 */
	int connectTimeoutSec = 5;
	int readTimeoutSec = 5;
	
	public interface AsyncRequestCallback {
		void onError(String error);
		void onSuccess(JSONObject jsonObj);
	}

	public HttpConnect(String url) {
		baseURL = url;
	}
	
	/**
	 * Always returns null; the result only reaches the caller through the callback.
	 */
	public JSONObject asyncRequest(String endURL, String method, String json, final AsyncRequestCallback callback) throws Exception {
		AsyncRequestTask task = new AsyncRequestTask(callback);
		// Parameter order must match the indexes doInBackground reads: 0 path, 1 method, 2 JSON
		// text.
		task.execute(new String[] { endURL, method, json});
		return null;
	}

	public JSONObject syncRequest(String endURL, String method, JSONObject sendJson) throws Exception {
		
		
		// Lifting the thread policy keeps StrictMode from rejecting network access on the thread
		// that calls this.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder() 
				.permitAll().build(); 

		StrictMode.setThreadPolicy(policy);
		
		String url = baseURL + endURL;
		Log.d("GB", "url:"+url);
		URL connectUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
		JSONObject jsonData = null;

		conn.setRequestMethod(method);
		conn.setConnectTimeout(connectTimeoutSec * 1000);
		conn.setReadTimeout(readTimeoutSec * 1000);
		conn.setRequestProperty("Cache-Control", "no-cache");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Accept", "application/json");
		conn.setDoInput(true);
		
		// With a null body, no output stream is opened and only headers are sent.
		if (sendJson != null)
		{
			Log.d("GB", "JSON:"+sendJson.toString());
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(sendJson.toString().getBytes());
			os.flush();
		}

		int responseCode = conn.getResponseCode();


		// A status other than 200, such as 404, is only logged, and the method returns null
		// without throwing.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			Log.e("GB", "Connection Error:"+responseCode+"/"+conn.getResponseMessage());
		} else {
			InputStream is = conn.getInputStream();
			String response = null; // InputStream to String

			if (is != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] byteBuffer = new byte[1024];
				byte[] byteData = null;
				int nLength = 0;
				
				// Copies the body in 1024-byte chunks until read returns -1 at end of stream.
				while((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
					baos.write(byteBuffer, 0, nLength);
				}
				
				byteData = baos.toByteArray();
				
				// Decodes with the platform default charset, and the body must be a JSON object or
				// JSONObject throws.
				response=new String(byteData);  
				jsonData = new JSONObject(response);
			} else {
				Log.e("GB", "Error: InputStream.");
			}

		}

		return jsonData;
	}

	private class AsyncRequestTask extends AsyncTask<String, Void, JSONObject> {
		private  AsyncRequestCallback resultCallback;

		public AsyncRequestTask(final AsyncRequestCallback callback) {
			resultCallback = callback;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObj = null;
			JSONObject sendJson = null;
			try {
				// If parsing fails, sendJson stays null and the request goes out with no body.
				sendJson = new JSONObject(params[2]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				jsonObj = syncRequest(params[0], params[1], sendJson);
				// Both callbacks are invoked on the background thread, and a 200 reply or a null
				// result from a failed status both arrive through onSuccess.
				resultCallback.onSuccess(jsonObj);
			} catch (Exception e) {
				e.printStackTrace();
				resultCallback.onError(e.getMessage());
			}

			return jsonObj;
		}

		@Override
		protected void onPostExecute(JSONObject data) {

		}

	}
}
