/*
 * Callback that receives the result of an API call; the status is null when the request failed.
 */
package de.calvania.specialpro.utils.updates;

public interface ApiSecureResponse {
	void onResponse(ModuleStatus moduleStatus);
}
