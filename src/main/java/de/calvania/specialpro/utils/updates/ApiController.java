/*
 * Bundles one API path, its request data and its callback; handle() starts an ApiCallerTask, which
 * reads them back through the getters.
 */
package de.calvania.specialpro.utils.updates;

import java.util.Map;

final class ApiController {
	
	private static final String BASE_URL = "api-server.example";
	private final ApiSecureInfo mParams;
	private final String mUrl;
	private final ApiSecureResponse mCallback;
	
	ApiController(final String path, final ApiSecureInfo extras, final ApiSecureResponse callback) {
		this.mParams = extras;
		// The URL uses https with the fixed host, the /api/v1/ prefix, and then the given path
		// appended unchanged.
		this.mUrl = String.format("https://%1$s/api/v1/%2$s", BASE_URL, path);
		this.mCallback = callback;
	}
	
	public String getUrl() {
		return this.mUrl;
	}
	
	public Map<String, String> getParameters() {
		// Encrypts the values afresh on every call and returns a new map.
		return this.mParams.getEncrypted();
	}
	
	public ApiSecureResponse callback() {
		return this.mCallback;
	}
	
	public void handle() {
		// A new task is created on each call because an AsyncTask instance can execute only once.
		new ApiCallerTask().execute(this);
	}
}
