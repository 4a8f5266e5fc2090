/*
 * Sends a form-encoded POST of encrypted parameters to the update API on a background thread and
 * hands the resulting ModuleStatus to a callback. doInBackground reads the URL and encrypted
 * parameters from the controller. callApi performs the request and maps the HTTP status code to a
 * ModuleStatus. onPostExecute then delivers that result on the main thread. The callback field is
 * written in doInBackground and read in onPostExecute, which AsyncTask runs only after the
 * background step has finished.
 */
package de.calvania.specialpro.utils.updates;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Stream;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.IOUtils;

final class ApiCallerTask extends AsyncTask<ApiController, Void, ModuleStatus> {
	
	private static final Logger log = Logger.getLogger(ApiCallerTask.class);
	
	private ApiSecureResponse callback;
	
	@Override
	protected ModuleStatus doInBackground(final ApiController... controllers) {
		// Only the first controller is used; any further arguments are ignored.
		final ApiController controller = controllers[0];
		this.callback = controller.callback();
		try {
			final ModuleStatus status = this.callApi(controller.getUrl(), controller.getParameters());
			return status;
		} catch (final IOException e) {
			log.error(e, "error connecting to " + controller.getUrl());
		}
		// A connection or read failure yields null, and onPostExecute still passes that null to
		// the callback, so receivers must handle a null status.
		return null;
	}
	
	@Override
	protected void onPostExecute(final ModuleStatus moduleStatus) {
		if (this.callback != null) {
			this.callback.onResponse(moduleStatus);
		}
	}
	
	
	/**
	 * Returns a successful status parsed from the JSON body for codes 200 to 299, an empty failed
	 * status for 300 to 499, and null for any other code.
	 */
	private ModuleStatus callApi(final String baseUrl, final Map<String, String> params) throws IOException {
		final URL url = new URL(baseUrl);
		final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setConnectTimeout(10_000);
		urlConnection.setReadTimeout(10_000);
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=utf-8");
		urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
		urlConnection.setRequestProperty("Accept", "application/json");
		
		System.setProperty("http.keepAlive", "false");
		
		final String postContent = this.encodeParameters(params);
		// The declared length is the byte count of the encoded body, so the body can be streamed
		// without the connection buffering it first.
		urlConnection.setFixedLengthStreamingMode(postContent.getBytes().length);
		Log.i("PARAMS", "URL: " + url.toString());
		
		//send the POST out
		final PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
		out.print(postContent);
		out.close();
		
		
		//get the response from the server
		
		final int responseCode = urlConnection.getResponseCode();
		
		final String response = IOUtils.toString(urlConnection.getInputStream(), Charset.forName("UTF-8"));
		log.debug("response: %s", response);
		
		ModuleStatus response2 = null;
		
		// For example, 200 leads to JSON parsing, 404 to a blank failed status, and 500 leaves
		// response2 null.
		if (responseCode >= 200 && responseCode <= 299) {
			//success
			response2 = new Gson().fromJson(response, ModuleStatus.class);
			response2.setSuccessful(true);
		} else if (responseCode >= 300 && responseCode <= 499) {
			//error
			response2 = new ModuleStatus();

			response2.setSuccessful(false);
		}
		if (response2 != null) {
			// The raw body is kept for both success and failure, so callers can inspect what the
			// server sent.
			response2.setRawContent(response);
		}
		return response2;
	}
	
	/**
	 * Joins the entries as key=value pairs separated by & in the map's iteration order, without
	 * URL-escaping; for example {a=1, b=2} gives "a=1&b=2", and an empty map gives an empty
	 * string.
	 */
	private String encodeParameters(final Map<String, String> params) {
		return Stream.of(params.entrySet())
		             .map(new Stream.Function<Map.Entry<String, String>, String>() {
			             @Override
			             public String apply(final Map.Entry<String, String> item) {
				             return item.getKey() + "=" + item.getValue();
			             }
		             })
		             .unwrap(new Stream.UnWrapper<String, String>() {
			             @Override
			             public String apply(final Collection<? extends String> params) {
				             return TextUtils.join("&", params);
			             }
		             });
	}
}
